/*
 * Holder for the notification prompt row, built on the shared pick layout. On construction it
 * renders the main and ask texts from string resources through renderMarkdown, using the base
 * class's card, text colour and text views. bindPick installs a fresh MessagePickerAdapter with
 * this holder as its listener and keeps it as pickController. onChoiceSelected sends accept or
 * decline to CrispBus for the values ok and nothanks, ignores any other value, then refreshes that
 * controller.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.PickerInput.PickerChoice;

final class NotificationViewHolder extends BasePickViewHolder {

    NotificationViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusTexts(itemView.getContext());
    }

    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);
        renderMarkdown(
                super.card,
                super.textColor,
                super.textColor,
                super.mainText,
                context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main)
        );
        renderMarkdown(
                super.card,
                super.textColor,
                super.textColor,
                super.askText,
                context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask)
        );
    }

    @Override
    void bindPick(@NonNull PickerInput pickerContent, long messageId) {
        MessagePickerAdapter pickerAdapter = new MessagePickerAdapter(pickerContent.getChoices(), this);
        super.pickController = pickerAdapter;
        super.picker.setAdapter(pickerAdapter);
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickerChoice choice) {
        String value = choice.getValue();
        if ("ok".equals(value)) {
            CrispBus.getInstance().notifyAcceptNotifications();
        } else if ("nothanks".equals(value)) {
            CrispBus.getInstance().notifyDeclineNotifications();
        }

        super.pickController.refresh();
    }
}
