/*
 * Feedback prompt row. The main and question texts come from the theme strings and are rendered as
 * markdown in the card's text color, and the choices come from the PickerInput. Tapping a choice
 * whose value matches the RATE or IGNORE pick value sends rateFeedback or ignoreFeedback on the
 * CrispBus, and the picker is then refreshed.
 */
package im.crisp.client.internal.messages;

import static im.crisp.client.internal.data.WidgetState.Intent.FeedbackType.IGNORE;
import static im.crisp.client.internal.data.WidgetState.Intent.FeedbackType.RATE;
import static im.crisp.client.internal.data.WidgetState.Intent.FeedbackType.getPickValue;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.theme.ChatTheme.ThemeStrings;

final class PickFeedbackViewHolder extends BasePickViewHolder {

    PickFeedbackViewHolder(@NonNull final View itemView) {
        super(itemView);
        // This runs after the base constructor has looked up the card and the texts, which this
        // override needs.
        bindStatusTexts(itemView.getContext());
    }

    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);
        renderMarkdown(card, textColor, textColor, mainText, ThemeStrings.getFeedbackMain(context));
        renderMarkdown(card, textColor, textColor, askText, ThemeStrings.getFeedbackAsk(context));
    }

    @Override
    void bindPick(@NonNull PickerInput input, long messageId) {
        final MessagePickerAdapter adapter =
                new MessagePickerAdapter(input.getChoices(), this);
        pickController = adapter;
        picker.setAdapter(adapter);
    }

    @Override
    public void onChoiceSelected(
            @NonNull Context context,
            @NonNull PickerInput.PickerChoice choice) {
        final String value = choice.getValue();

        if (getPickValue(RATE).equals(value)) {
            CrispBus.getInstance().rateFeedback();
        } else if (getPickValue(IGNORE).equals(value)) {
            CrispBus.getInstance().ignoreFeedback();
        }

        // The refresh runs for every choice, including values that match neither feedback type.
        pickController.refresh();
    }
}
