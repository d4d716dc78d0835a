/*
 * Feeds picker choices into a RecyclerView of buttons, taken either from one picker message or
 * from a plain list of system choices. Every row is a PickerButtonViewHolder bound with the shared
 * answered flag. In picker mode the adapter is its own click listener: a click records the
 * selection on the message, redraws all rows as answered, sends the updated message through
 * CrispBus, and then opens a link or web view if the choice has an action. In system mode clicks
 * go to the caller's listener, and refresh() redraws the rows.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.util.UrlLauncher;

import java.util.Collections;
import java.util.List;

public class MessagePickerAdapter extends RecyclerView.Adapter<PickerButtonViewHolder> implements PickerButtonViewHolder.ChoiceListener {
    enum PickerMode {
        PICKER_MESSAGE,
        SYSTEM_MESSAGE
    }

    private final PickerButtonViewHolder.ChoiceListener listener;
    private final PickerMode mode;
    private final long messageId;
    private PickerInput message;
    private final List<PickerInput.PickerChoice> systemItems;
    /**
     * True once any choice of the message is selected; rows then bind in the locked state, where
     * only the selected choice stays enabled.
     */
    private boolean answered;

    public MessagePickerAdapter(@NonNull PickerInput input, long messageId) {
        mode = PickerMode.PICKER_MESSAGE;
        listener = this;
        this.messageId = messageId;
        message = input;
        // A message that already carries a selection starts as answered, so its buttons are locked
        // from the first bind.
        for (PickerInput.PickerChoice choice : input.getChoices()) {
            if (choice.isSelected()) {
                answered = true;
                break;
            }
        }
        systemItems = Collections.emptyList();
    }

    public MessagePickerAdapter(@NonNull List<PickerInput.PickerChoice> systemItems,
                                PickerButtonViewHolder.ChoiceListener listener) {
        mode = PickerMode.SYSTEM_MESSAGE;
        this.listener = listener;
        this.systemItems = systemItems;
        // System mode has no message id or message; onChoiceSelected reads message, so the supplied
        // listener must handle clicks in this mode.
        messageId = -1;
        message = null;
        answered = false;
    }

    @NonNull
    @Override
    public PickerButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.crisp_sdk_row_message_content_picker,
                parent, false);
        return new PickerButtonViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull PickerButtonViewHolder holder, int position) {
        switch (mode) {
            case PICKER_MESSAGE:
                holder.bind(message.getChoices().get(position), answered);
                break;
            case SYSTEM_MESSAGE:
                holder.bind(systemItems.get(position), answered);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (mode) {
            case PICKER_MESSAGE:
                return message.getChoices().size();
            case SYSTEM_MESSAGE:
                return systemItems.size();
        }
        // Reached only if mode were neither constant; the switch statement over the enum does not
        // count as exhaustive for the compiler.
        return 0;
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickerInput.PickerChoice choice) {
        // A repeat click on the already selected choice skips the update and bus notification but
        // still runs the action below, so a selected link choice can reopen its target.
        if (!message.isSelected(choice)) {
            message.selectChoice(choice);
            answered = true;
            // Every row must be rebound, not just the clicked one, because answered changes how
            // each button binds.
            notifyDataSetChanged();
            CrispBus.getInstance().updateMessage(messageId, message);
        }
        PickerInput.PickerChoice.ChoiceAction action = choice.getAction();
        if (action != null) {
            String target = action.getTarget();
            switch (action.getType()) {
                case LINK:
                    UrlLauncher.open(context, target);
                    break;
                case FRAME:
                    CrispBus.getInstance().notifyOpenWebView(message.getText(), target);
                    break;
            }
        }
    }

    /**
     * Only system mode needs this; picker mode redraws itself in onChoiceSelected.
     */
    public final void refresh() {
        if (mode == PickerMode.SYSTEM_MESSAGE) {
            notifyDataSetChanged();
        }
    }
}
