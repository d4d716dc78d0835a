package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.theme.ChatTheme;

/**
 * Handles display and interaction with a
 * {@link im.crisp.client.internal.content.FilePayload} file
 * bundled as message.
 * <p>
 * Responsible for binding the data to the UI:
 * <ul>
 *     <li>Displays the name of the file</li>
 *     <li>Offers a download button to open the file</li>
 * </ul>
 */
final class FileMessageViewHolder extends MessageViewHolder {

    @NonNull
    private final MaterialCardView messageCard;
    @NonNull
    private final AppCompatTextView messageText;
    @NonNull
    private final MaterialButton downloadButton;

    /**
     * Constructs a FileMessageViewHolder
     *
     * @param itemView Root view of the holder
     */
    FileMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        messageCard = itemView.findViewById(R.id.crisp_sdk_message_content);
        messageText = itemView.findViewById(R.id.crisp_sdk_text_message);
        downloadButton = itemView.findViewById(R.id.crisp_sdk_download_message);
    }

    /**
     * Bubble colors depend on the sender. Messages marked mine use the fixed bubble resources,
     * with the theme primary color for the button. Other messages use the theme primary color for
     * the card and shade 900 for the button.
     */
    private void applyColors(@NonNull Context context, boolean mine) {
        bindStatusTexts(context);
        ChatTheme.ThemeColor themeColors = ChatTheme.ThemeColor.getThemeColor();
        int primaryColor = themeColors.getRegular(context);
        int elementColor = themeColors.getShade900(context);
        int foregroundColor = themeColors.getReverse(context);
        Resources resources = context.getResources();
        // Colors when the message is mine
        int mineBackgroundColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        int mineForegroundColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);
        // Set colors
        int backgroundColor = mine ? mineBackgroundColor : primaryColor;
        elementColor = mine ? primaryColor : elementColor;
        int contentColor = mine ? mineForegroundColor : foregroundColor;
        messageCard.setCardBackgroundColor(backgroundColor);
        downloadButton.setBackgroundColor(elementColor);
        // The icon tint is always the theme reverse color, whichever sender the message belongs
        // to.
        downloadButton.setIconTint(ColorUtils.singleColorStateList(foregroundColor));
        messageText.setTextColor(contentColor);
        messageText.setLinkTextColor(contentColor);
    }

    @Override
    void setMessageGravity(boolean mine) {
        // Colors are applied here rather than in the constructor because the mine flag is only
        // known once gravity is set.
        super.setMessageGravity(mine);
        applyColors(itemView.getContext(), mine);
    }

    /**
     * Binds a {@link im.crisp.client.internal.content.FilePayload} to the view.
     *
     * @param filePayload {@link im.crisp.client.internal.content.FilePayload} to bind
     */
    void bind(@NonNull im.crisp.client.internal.content.FilePayload filePayload) {
        // Render message
        messageText.setText(filePayload.getName());
        // The listener is replaced on each bind, so a recycled holder opens the file it currently
        // shows.
        downloadButton.setOnClickListener(v -> filePayload.open(itemView.getContext()));
    }
}
