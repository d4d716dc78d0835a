/*
 * Base for message rows that show a themed card with a main text, a question text and a
 * RecyclerView of picker choices. bindStatusTexts paints the card and both texts in the theme
 * colors and keeps the text color in textColor, which subclasses use to render their texts.
 * Subclasses build the picker adapter in bindPick, store it in pickController and receive taps as
 * the ChoiceListener.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.theme.ChatTheme.ThemeColor;

abstract class BasePickViewHolder extends MessageViewHolder
        implements PickerButtonViewHolder.ChoiceListener {

    protected final ViewGroup container;
    protected final CardView card;
    protected final TextView mainText, askText;
    protected final RecyclerView picker;

    /**
     * Zero until bindStatusTexts runs, so subclasses must call it before rendering text in this
     * color.
     */
    @ColorInt
    protected int textColor;

    /**
     * Set by subclasses in bindPick and null before that.
     */
    protected MessagePickerAdapter pickController;

    protected BasePickViewHolder(@NonNull final View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.crisp_sdk_pick_content);
        card = itemView.findViewById(R.id.crisp_sdk_pick_card);
        mainText = itemView.findViewById(R.id.crisp_sdk_pick_text_main);
        askText = itemView.findViewById(R.id.crisp_sdk_pick_text_ask);
        picker = itemView.findViewById(R.id.crisp_sdk_pick_picker);
    }

    @Override
    protected void bindStatusTexts(@NonNull final Context context) {
        super.bindStatusTexts(context);

        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final int backgroundColor = themeColor.getRegular(context);
        textColor = themeColor.getReverse(context);

        card.setCardBackgroundColor(backgroundColor);
        mainText.setTextColor(textColor);
        mainText.setLinkTextColor(textColor);
        askText.setTextColor(textColor);
        askText.setLinkTextColor(textColor);
    }

    /**
     * messageId is handed to subclasses; this class does not read it.
     */
    abstract void bindPick(@NonNull final PickerInput input, final long messageId);
}
