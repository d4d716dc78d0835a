/*
 * Drives a chat message that asks the visitor how to be contacted: a choice list first, then a
 * single input form for either an email address or a phone number. bindPick stores the message's
 * PickerInput and id, rebuilds the choice adapter and goes back to the list; a chosen choice, or a
 * contact type passed to bindMessage, picks the step, and showAskForm swaps the list for the form.
 * Every selection change, edit, back press and rebind writes the PickerInput back through
 * CrispBus.updateMessageContent, and each switch to a panel also tells CrispBus which identity
 * type is being asked. Only a submitted address that passes StringUtils validation is sent on as
 * the user's email or phone.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.PickerInput.PickerChoice;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.data.WebsiteSettings.ContactType;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.theme.ViewTintHelper;

import java.util.List;

final class AskViewHolder extends BasePickViewHolder {
    @NonNull
    private final ViewGroup askContent;
    @NonNull
    private final CardView askCard;
    @NonNull
    private final MaterialButton backButton;
    @NonNull
    private final TextView askPromptText;
    @NonNull
    private final TextInputLayout askInputLayout;
    @NonNull
    private final AppCompatEditText askInputEditText;
    @NonNull
    private final MaterialButton askInputButton;

    /**
     * Selects the visible panel: PICK shows the inherited choice container; ASK_EMAIL and
     * ASK_PHONE show askContent configured for that kind of input.
     */
    private AskStep step;
    /**
     * Both are set in bindPick before any listener can run, and every bus update uses them as the
     * target message and its content.
     */
    private PickerInput pickerInput;
    private long messageId;

    /**
     * Constructs an AskViewHolder
     *
     * @param itemView Root view of the holder
     */
    AskViewHolder(@NonNull View itemView) {
        super(itemView);
        askContent = itemView.findViewById(R.id.crisp_sdk_ask_content);
        askCard = itemView.findViewById(R.id.crisp_sdk_ask_card);
        backButton = itemView.findViewById(R.id.crisp_sdk_ask_back);
        askPromptText = itemView.findViewById(R.id.crisp_sdk_ask_text);
        askInputLayout = itemView.findViewById(R.id.crisp_sdk_ask_input_layout);
        askInputEditText = itemView.findViewById(R.id.crisp_sdk_ask_input_edittext);
        askInputButton = itemView.findViewById(R.id.crisp_sdk_ask_input_button);
        bindStatusTexts(itemView.getContext());
        // The listeners are attached once here and read pickerInput and messageId, so they act on
        // whatever was bound last.
        setupListeners();
        step = AskStep.PICK;
    }

    @SuppressWarnings("Convert2Lambda")
    private void setupListeners() {
        backButton.setOnClickListener(v -> goBack());
        askInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Comparing with the stored excerpt avoids a bus update when the text is set to
                // what is already saved, as bindPick does when it restores the excerpt.
                String previousContent = pickerInput.getExcerpt();
                String currentContent = s.toString();
                if (!currentContent.equals(previousContent)) {
                    pickerInput.setExcerpt(currentContent);
                    CrispBus.getInstance().updateMessageContent(messageId, pickerInput, false);
                }
            }
        });
        // Only the keyboard's Send action submits; other actions return false so the default
        // handling still runs.
        askInputEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitAnswer();
                return true;
            }
            return false;
        });
        askInputButton.setOnClickListener(v -> submitAnswer());
    }

    /**
     * Builds the form from the current step; the defaults at the top stay in effect when the step
     * is PICK, leaving no prompt or hint and reporting UNDECIDED.
     */
    private void showAskForm() {
        container.setVisibility(View.GONE);
        String promptText = null;
        String textHint = null;
        int inputType = InputType.TYPE_CLASS_TEXT;
        Context context = itemView.getContext();
        WidgetState.Intent.IdentityType dispatchedStep = WidgetState.Intent.IdentityType.UNDECIDED;
        switch (step) {
            case ASK_EMAIL: {
                promptText = ChatTheme.ThemeStrings.getIdentityAskEmail(context);
                textHint = ChatTheme.ThemeStrings.getIdentityAskFieldEmail(context);
                // Email variation is combined with the text class so the keyboard offers an email
                // layout while still accepting general text.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                dispatchedStep = WidgetState.Intent.IdentityType.EMAIL;
                break;
            }
            case ASK_PHONE: {
                promptText = ChatTheme.ThemeStrings.getIdentityAskPhone(context);
                textHint = ChatTheme.ThemeStrings.getIdentityAskFieldPhone(context);
                inputType = InputType.TYPE_CLASS_PHONE;
                dispatchedStep = WidgetState.Intent.IdentityType.PHONE;
                break;
            }
        }
        this.askPromptText.setText(promptText);
        askInputEditText.setHint(textHint);
        askInputEditText.setInputType(inputType);
        askContent.setVisibility(View.VISIBLE);
        // Focuses the field and opens the keyboard as soon as the form appears.
        reset();
        CrispBus.getInstance().setIdentityType(dispatchedStep);
    }

    /**
     * Undoes a choice: clears the selection in the payload and on the bus, returns to PICK, shows
     * the list again and reports UNDECIDED.
     */
    private void goBack() {
        pickerInput.selectChoice(null);
        CrispBus.getInstance().updateMessageContent(messageId, pickerInput, false);
        step = AskStep.PICK;
        askContent.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        // Refreshed after the selection is cleared so the list no longer shows a chosen item.
        pickController.refresh();
        // Clearing the text also fires the watcher, which empties the excerpt and sends one more
        // update if a draft was stored.
        askInputEditText.setText("");
        CrispBus.getInstance().setIdentityType(WidgetState.Intent.IdentityType.UNDECIDED);
    }

    /**
     * Input that fails StringUtils.isEmail or isPhone is silently ignored and the form stays open;
     * in the PICK step nothing happens.
     */
    private void submitAnswer() {
        Editable inputText = askInputEditText.getText();
        if (inputText == null) {
            return;
        }
        String content = inputText.toString();
        switch (step) {
            case ASK_EMAIL: {
                if (StringUtils.isEmail(content)) {
                    // The scroll request is sent before the value, and only for input that passed
                    // validation.
                    CrispBus.getInstance().notifyScrollToBottom();
                    CrispBus.getInstance().setUserEmail(content);
                }
                break;
            }
            case ASK_PHONE: {
                if (StringUtils.isPhone(content)) {
                    CrispBus.getInstance().notifyScrollToBottom();
                    CrispBus.getInstance().setUserPhone(content);
                }
                break;
            }
        }
    }

    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);
        renderMarkdown(
                card,
                textColor,
                textColor,
                mainText,
                ChatTheme.ThemeStrings.getIdentityMain(context)
        );
        renderMarkdown(
                card,
                textColor,
                textColor,
                askText,
                ChatTheme.ThemeStrings.getIdentityAsk(context)
        );
        ChatTheme.ThemeColor themeColors = ChatTheme.ThemeColor.getThemeColor();
        int primaryColor = themeColors.getRegular(context);
        int selectionColor = themeColors.getShade100(context);
        int elementColor = themeColors.getShade900(context);
        int foregroundColor = themeColors.getReverse(context);
        int placeholderColor = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);
        ColorStateList iconColor = ColorUtils.singleColorStateList(foregroundColor);
        askCard.setCardBackgroundColor(primaryColor);
        backButton.setBackgroundTintList(ColorUtils.singleColorStateList(elementColor));
        backButton.setIconTint(iconColor);
        askPromptText.setTextColor(foregroundColor);
        askPromptText.setLinkTextColor(foregroundColor);
        ViewTintHelper.tintCursor(askInputLayout, primaryColor);
        ViewTintHelper.tintSelectHandles(askInputEditText, primaryColor);
        askInputEditText.setHighlightColor(selectionColor);
        askInputEditText.setHintTextColor(placeholderColor);
        askInputButton.setBackgroundTintList(ColorUtils.singleColorStateList(primaryColor));
        askInputButton.setIconTint(iconColor);
    }

    @Override
    void bindPick(@NonNull PickerInput pick, long messageId) {
        Context context = itemView.getContext();
        pickerInput = pick;
        this.messageId = messageId;
        List<PickerChoice> choices = pick.getChoices();
        // A new adapter per bind, with this holder as its listener, so a recycled holder never
        // shows the previous message's choices.
        pickController = new MessagePickerAdapter(
                choices,
                this
        );
        picker.setAdapter(pickController);
        // A recycled holder starts from the choice list, as a new one does.
        step = AskStep.PICK;
        askContent.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        // Must run after pickerInput is assigned, because the text watcher reads pickerInput on
        // this change.
        askInputEditText.setText(pickerInput.getExcerpt());
        // A single choice needs no picking: with choices of size 1 the form for that choice opens
        // at once.
        if (choices.size() == 1) {
            onChoiceSelected(context, choices.get(0));
        } else {
            // Otherwise a previously stored selection is restored by reopening its form; only the
            // first selected choice counts.
            for (PickerChoice choice : choices) {
                if (choice.isSelected()) {
                    onChoiceSelected(context, choice);
                    break;
                }
            }
        }
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickerChoice choice) {
        // The selection is saved on the bus before the form opens so the choice survives a rebind.
        pickerInput.selectChoice(choice);
        CrispBus.getInstance().updateMessageContent(messageId, pickerInput, false);
        // Matching is by label against ContactType labels; a choice matching neither keeps the
        // current step, so showAskForm then uses that step.
        if (ContactType.EMAIL.getLabel().equals(choice.getLabel())) {
            step = AskStep.ASK_EMAIL;
        } else if (ContactType.PHONE.getLabel().equals(choice.getLabel())) {
            step = AskStep.ASK_PHONE;
        }
        showAskForm();
    }

    /**
     * Opens the form for the given contact type without a tap, selecting the matching choice in
     * the payload first.
     */
    void bindMessage(@NonNull ContactType type) {
        pickerInput.selectByContactType(type);
        CrispBus.getInstance().updateMessageContent(messageId, pickerInput, false);
        AskStep previousStep = step;
        switch (type) {
            case EMAIL:
                step = AskStep.ASK_EMAIL;
                break;
            case PHONE:
                step = AskStep.ASK_PHONE;
                break;
        }
        // The typed text is kept when the step stays the same and cleared when it changes, so a
        // phone number never lands in the email form.
        if (previousStep != step) {
            askInputEditText.setText("");
        }
        showAskForm();
    }

    @Override
    void reset() {
        // When the field already has focus the keyboard is shown directly; otherwise a one-time
        // focus listener shows it once focus arrives.
        if (askInputEditText.isFocused()) {
            KeyboardUtils.showKeyboard(askInputEditText);
        } else {
            askInputEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // The listener removes itself so later focus changes do not reopen the
                    // keyboard.
                    askInputEditText.setOnFocusChangeListener(null);
                    KeyboardUtils.showKeyboard(askInputEditText);
                }
            });
            askInputEditText.requestFocus();
        }
    }

    /**
     * PICK is the state after construction, after every bindPick and after goBack.
     */
    enum AskStep {
        PICK,
        ASK_EMAIL,
        ASK_PHONE
    }
}
