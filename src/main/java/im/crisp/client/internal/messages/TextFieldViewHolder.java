/*
 * Shows a message carrying a FieldPayload: its markdown text in a card and a one-line input below
 * it. While the payload has no value the field is editable, and each edit is saved as the
 * payload's excerpt through CrispBus.updateMessageContent, so a draft survives rebinding. Sending
 * non-empty text stores it as the value, rebinds the holder and publishes the message with
 * CrispBus.updateMessage. Once a value exists, bind shows it read-only with a check icon, bold
 * text and no send button. Padding sizes are static and shared by all instances.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.util.ResourceUtils;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.ViewTintHelper;

/**
 * Handles display and interaction with a
 * {@link im.crisp.client.internal.content.FieldPayload} text input.
 * <p>
 * Responsible for binding the data to the UI:
 * <ul>
 *     <li>Renders the markdown-formatted message text</li>
 *     <li>Displays editable text field for user input</li>
 * </ul>
 */
final class TextFieldViewHolder extends MessageViewHolder {

    @NonNull
    private final MaterialCardView textCard;
    @NonNull
    private final TextView messageText;
    @NonNull
    private final TextInputLayout inputLayout;
    @NonNull
    private final TextInputEditText inputEditText;
    @NonNull
    private final MaterialButton inputButton;
    /**
     * Foreground color from the theme, stored by bindStatusTexts and used by bind to render the
     * message markdown; the constructor sets it before any bind.
     */
    @ColorInt
    private int textColor;
    /**
     * Set by bind and read by the watcher, saveDraft and submitText, so these always act on the
     * last bound message.
     */
    private im.crisp.client.internal.content.FieldPayload formField;
    private long messageId;

    /**
     * Computed once from 44dp and 14dp on the first construction; a zero value is treated as not
     * yet computed.
     */
    private static int largePadding;
    private static int smallPadding;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only real changes are saved, so restoring the same text on bind sends no bus update.
            String previousContent = formField.getExcerpt();
            String currentContent = s.toString();
            if (!currentContent.equals(previousContent)) {
                saveDraft(currentContent);
            }
        }
    };

    /**
     * Constructs a TextFieldViewHolder
     *
     * @param itemView Root view of the holder
     */
    TextFieldViewHolder(@NonNull View itemView) {
        super(itemView);
        if (largePadding == 0 || smallPadding == 0) {
            Context context = itemView.getContext();
            largePadding = ResourceUtils.dpToPx(context, 44);
            smallPadding = ResourceUtils.dpToPx(context, 14);
        }
        textCard = itemView.findViewById(R.id.crisp_sdk_text_card);
        messageText = itemView.findViewById(R.id.crisp_sdk_text_message);
        inputLayout = itemView.findViewById(R.id.crisp_sdk_input_layout);
        inputEditText = itemView.findViewById(R.id.crisp_sdk_input_edittext);
        inputButton = itemView.findViewById(R.id.crisp_sdk_input_button);
        bindStatusTexts(itemView.getContext());
    }

    /**
     * Enabled state uses the large padding on the end side of the field and shows the send button;
     * disabled uses the small padding, a check start icon and bold text.
     */
    private void updateEditState(boolean isEnabled) {
        Resources res = itemView.getContext().getResources();
        int paddingPixels = largePadding;
        Drawable startIcon = null;
        int textStyle = Typeface.NORMAL;
        if (!isEnabled) {
            paddingPixels = smallPadding;
            startIcon = ResourcesCompat.getDrawable(res, R.drawable.crisp_sdk_textfield_starticon_check, null);
            textStyle = Typeface.BOLD;
        }
        inputLayout.setStartIconDrawable(startIcon);
        // The end side is the left in right-to-left layouts and the right otherwise; the opposite
        // side keeps its current padding.
        boolean rtl = ResourceUtils.isRtl(itemView.getContext());
        inputEditText.setPadding(
                rtl ? paddingPixels : inputEditText.getPaddingLeft(),
                inputEditText.getPaddingTop(),
                !rtl ? paddingPixels : inputEditText.getPaddingRight(),
                inputEditText.getPaddingBottom()
        );
        // Passing the current typeface keeps the font family and changes only its style.
        inputEditText.setTypeface(inputEditText.getTypeface(), textStyle);
        inputButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Enabled attaches the draft watcher and the two send triggers; disabled removes all of them
     * so a submitted field can neither save drafts nor resend.
     */
    private void setEditingEnabled(boolean isEnabled) {
        inputEditText.setEnabled(isEnabled);
        if (isEnabled) {
            // Removed first, as a recycled holder may still have it from its last bind.
            inputEditText.removeTextChangedListener(textWatcher);
            inputEditText.addTextChangedListener(textWatcher);
        } else {
            inputEditText.removeTextChangedListener(textWatcher);
        }
        inputEditText.setOnEditorActionListener(isEnabled ? (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitText();
                return true;
            }
            return false;
        } : null);
        inputButton.setEnabled(isEnabled);
        inputButton.setOnClickListener(isEnabled ? v -> submitText() : null);
    }

    private void saveDraft(@NonNull String content) {
        formField.setExcerpt(content);
        CrispBus.getInstance().updateMessageContent(messageId, formField, false);
    }

    private void submitText() {
        Editable inputText = inputEditText.getText();
        String content = inputText != null ? inputText.toString() : null;
        // Null or empty text is ignored, so an empty answer is never sent.
        if (content != null && !content.isEmpty()) {
            formField.setValue(content);
            CrispBus.getInstance().notifyScrollToBottom();
            // Rebinding before the update locks the field and drops its listeners, because the
            // value is now non-null.
            bind(formField, messageId);
            CrispBus.getInstance().updateMessage(messageId, formField);
        }
    }

    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);
        ChatTheme.ThemeColor themeColors = ChatTheme.ThemeColor.getThemeColor();
        int primaryColor = themeColors.getRegular(context);
        int selectionColor = themeColors.getShade100(context);
        int foregroundColor = themeColors.getReverse(context);
        int placeholderColor = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);
        textCard.setCardBackgroundColor(primaryColor);
        messageText.setTextColor(foregroundColor);
        messageText.setLinkTextColor(foregroundColor);
        ViewTintHelper.tintCursor(inputLayout, primaryColor);
        ViewTintHelper.tintSelectHandles(inputEditText, primaryColor);
        inputEditText.setHighlightColor(selectionColor);
        inputEditText.setHintTextColor(placeholderColor);
        inputButton.setBackgroundTintList(ColorUtils.singleColorStateList(primaryColor));
        inputButton.setIconTint(ColorUtils.singleColorStateList(foregroundColor));
        this.textColor = foregroundColor;
    }

    @Override
    void reset() {
        // Same focus rule as elsewhere: show the keyboard now if focused, otherwise show it once
        // when focus arrives.
        if (inputEditText.isFocused()) {
            KeyboardUtils.showKeyboard(inputEditText);
        } else {
            inputEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    inputEditText.setOnFocusChangeListener(null);
                    KeyboardUtils.showKeyboard(inputEditText);
                }
            });
            inputEditText.requestFocus();
        }
    }

    /**
     * Binds a {@link im.crisp.client.internal.content.FieldPayload} to the view.
     *
     * @param formField {@link im.crisp.client.internal.content.FieldPayload} to bind
     */
    void bind(@NonNull im.crisp.client.internal.content.FieldPayload formField, long messageId) {
        this.formField = formField;
        this.messageId = messageId;
        // Render message
        renderMarkdown(
                textCard,
                textColor,
                textColor,
                messageText,
                this.formField.getText()
        );
        // Set input texts
        inputEditText.setHint(this.formField.getExplain());
        // A submitted value wins over a draft: value "abc" shows "abc" locked, while a null value
        // shows the excerpt for further editing.
        String inputContent = this.formField.getValue();
        inputContent = inputContent != null ? inputContent : this.formField.getExcerpt();
        inputEditText.setText(inputContent);
        // Set input layout states for text input and send button
        boolean enabled = this.formField.getValue() == null;
        updateEditState(enabled);
        setEditingEnabled(enabled);
    }
}
