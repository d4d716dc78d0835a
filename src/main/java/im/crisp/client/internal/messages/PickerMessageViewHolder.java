/*
 * Shows a picker message as a themed card with markdown text above a nested RecyclerView of choice
 * buttons. The constructor applies the theme colours once through bindStatusTexts. bind renders
 * the text and installs a new MessagePickerAdapter, so the buttons' state is read again from the
 * PickerInput on every bind.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.theme.ChatTheme;

final class PickerMessageViewHolder extends MessageViewHolder {
    private final CardView card;
    private final TextView text;
    private final RecyclerView choices;
    /**
     * Set in bindStatusTexts and used by bind for both the text and the link colour of the
     * markdown.
     */
    private @ColorInt int textColor;

    PickerMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_picker_card);
        text = itemView.findViewById(R.id.crisp_sdk_picker_text);
        choices = itemView.findViewById(R.id.crisp_sdk_picker_choices);
        // Must run after the three lookups, because the override writes to card and text.
        bindStatusTexts(itemView.getContext());
    }

    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);

        ChatTheme.ThemeColor theme = ChatTheme.ThemeColor.getThemeColor();
        final int bgColor = theme.getRegular(context);
        textColor = theme.getReverse(context);
        card.setCardBackgroundColor(bgColor);
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    void bind(@NonNull PickerInput picker, long messageId) {
        renderMarkdown(card, textColor, textColor, text, picker.getText());
        // A new adapter on each bind, so a reused holder never keeps choices from the previous
        // message.
        MessagePickerAdapter adapter = new MessagePickerAdapter(picker, messageId);
        choices.setAdapter(adapter);
    }
}
