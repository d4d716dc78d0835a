/*
 * Displays a text message bubble with an optional link preview below it. setMessageGravity aligns
 * the content and picks the bubble colours, using the "mine" colours for end-aligned messages and
 * the theme colours otherwise. bindText renders markdown in the colour chosen there.
 * bind(LinkPreview) shows, fills or hides the title button and the image card. Each part resets
 * the views it owns, because holders are reused across messages.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.model.LinkPreview;
import im.crisp.client.internal.theme.ChatTheme;

final class TextMessageViewHolder extends MessageViewHolder {
    private final MaterialTextView text;
    private final CardView bubbleCard;
    private final CardView previewCard;
    private final AppCompatImageView previewImage;
    private final AppCompatImageView playButton;
    private final MaterialButton titleButton;
    /**
     * Foreground colour chosen by applyBubbleStyle; bindText uses it for the text and its links.
     */
    private int textColor;

    TextMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        bubbleCard = itemView.findViewById(R.id.crisp_sdk_message_text_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text_text);
        previewCard = itemView.findViewById(R.id.crisp_sdk_message_text_preview);
        previewImage = itemView.findViewById(R.id.crisp_sdk_message_text_preview_img);
        playButton = itemView.findViewById(R.id.crisp_sdk_message_text_preview_play);
        titleButton = itemView.findViewById(R.id.crisp_sdk_message_text_preview_title);
    }

    /**
     * isMineMessage is the gravityEnd flag, so any end-aligned message gets the "mine" bubble
     * colours.
     */
    private void applyBubbleStyle(@NonNull Context context, boolean isMineMessage) {
        bindStatusTexts(context);

        ChatTheme.ThemeColor theme = ChatTheme.ThemeColor.getThemeColor();
        final int regular = theme.getRegular(context);
        final int reverse = theme.getReverse(context);

        Resources res = context.getResources();
        final int minePrimaryColor = res.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        final int mineSecondaryColor = res.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

        // For example, with gravityEnd true the bubble uses the mine background and foreground
        // resources; with false it uses the theme's regular background and reverse text.
        final int bgColor = isMineMessage ? minePrimaryColor : regular;
        final int fgColor = isMineMessage ? mineSecondaryColor : reverse;
        // Kept for bindText, so setMessageGravity has to run before bindText or markdown gets the
        // old colour.
        textColor = fgColor;
        bubbleCard.setCardBackgroundColor(bgColor);
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    @Override
    void setMessageGravity(boolean gravityEnd) {
        super.setMessageGravity(gravityEnd);
        int gravity = gravityEnd ? Gravity.END : Gravity.START;
        ((LinearLayoutCompat) contentView).setGravity(gravity);
        applyBubbleStyle(itemView.getContext(), gravityEnd);
    }

    void bindText(@NonNull String message) {
        renderMarkdown(bubbleCard, textColor, textColor, text, message);
    }

    /**
     * Null hides and clears every preview view. Otherwise the title button is shown only for
     * non-video links, and the image card only when an image exists. Every branch sets every view,
     * so nothing carries over from an earlier binding.
     */
    void bind(@Nullable LinkPreview linkPreview) {
        RequestManager glide = Glide.with(itemView);
        if (linkPreview == null) {
            titleButton.setOnClickListener(null);
            titleButton.setVisibility(View.GONE);
            titleButton.setText(null);
            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);

            glide.clear(itemView);
            previewImage.setImageDrawable(null);
            playButton.setVisibility(View.GONE);
        } else {
            final Context context = itemView.getContext();

            final boolean isVideo = linkPreview.isVideo();
            // For a video the title is hidden and the image card, with its play overlay, is the
            // click target.
            if (isVideo) {
                titleButton.setOnClickListener(null);
                titleButton.setVisibility(View.GONE);
                titleButton.setText(null);
            } else {
                titleButton.setText(linkPreview.getTitle());
                titleButton.setOnClickListener((view) -> linkPreview.open(context));
                titleButton.setVisibility(View.VISIBLE);
            }

            final boolean hasImage = linkPreview.hasImage();
            if (hasImage) {
                glide.clear(itemView);
                // getImageUrl is dereferenced only here, where hasImage has already been checked.
                glide.load(linkPreview.getImageUrl().toString()).into(previewImage);
                playButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);

                previewCard.setOnClickListener((view) -> linkPreview.open(context));
                previewCard.setVisibility(View.VISIBLE);
            } else {
                glide.clear(itemView);
                previewImage.setImageDrawable(null);
                playButton.setVisibility(View.GONE);

                previewCard.setOnClickListener(null);
                previewCard.setVisibility(View.GONE);
            }
        }
    }
}
