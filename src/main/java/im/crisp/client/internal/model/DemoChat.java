package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.theme.MessageKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a curated list of messages used to demonstrate the chatbox rendering style.
 */
public final class DemoChat {

    /**
     * State of the widget.
     */
    @SerializedName("state")
    @NonNull
    private WidgetState state;

    /**
     * Contains the predefined sequence of chat messages that can be selectively enabled for a
     * brief demonstration of the widget functions.
     */
    @SerializedName("message")
    @Nullable
    private List<ChatMessage> messages;

    /**
     * Creates a demo conversation with a simple "help-me" plea for assistance.
     */
    private void fillHelloConversation() {
        // Each fill call replaces any existing message list instead of appending to it.
        this.messages = new ArrayList<>(2);

        ChatMessage text = ChatMessage.create(new TextInput("Oh, hello! I need help"));
        // Demo messages are marked as not new and not pending, so they display as settled history
        // rather than triggering unread or sending states.
        text.setNew(false);
        text.setPending(false);
        text.setRead(true);
        // The two user bubbles form one group: the first opens it and the second closes it, and
        // only the last one shows a delivery status.
        text.setFirstOfGroup(true);
        text.setLastOfGroup(false);
        text.setStatusVisible(false);
        this.messages.add(text);

        ChatMessage error = ChatMessage
                .create(new TextInput("I am having some trouble setting up the product."));
        error.setNew(false);
        error.setPending(false);
        error.setRead(true);
        error.setFirstOfGroup(false);
        error.setLastOfGroup(true);
        error.setStatusVisible(true);
        this.messages.add(error);
    }

    /**
     * Creates a demo conversation with a refund request.
     *
     * @param operator An instance of the Operator who may offer to engage in the conversation.
     */
    private void fillRefundConversation(@Nullable Operator operator) {
        this.messages = new ArrayList<>(3);

        ChatMessage text = ChatMessage.create(new TextInput(
                "Hi, the current plan is not working for me. I'd like to get a refund."));
        text.setNew(false);
        text.setPending(false);
        text.setRead(true);
        text.setFirstOfGroup(true);
        text.setLastOfGroup(true);
        text.setStatusVisible(true);
        this.messages.add(text);

        // The true argument is passed to every operator message in these demos; with no operator
        // given, the message has no operator attached.
        ChatMessage picker = ChatMessage.createOperatorMessage(PickerInput.createDepartmentPicker(), true);
        picker.setNew(false);
        picker.setPending(false);
        picker.setFirstOfGroup(true);
        picker.setLastOfGroup(true);
        this.messages.add(picker);

        // Only this offer carries the operator, so it can show who is offering help; the operator
        // may be null.
        ChatMessage offer =
                ChatMessage.createOperatorMessage(new TextInput("May I help you?"), true, operator);
        offer.setNew(false);
        offer.setPending(false);
        offer.setFirstOfGroup(true);
        offer.setLastOfGroup(true);
        this.messages.add(offer);
    }

    /**
     * Creates a demo conversation with examples of customer feedback.
     */
    private void fillExamplesConversation() {
        this.messages = new ArrayList<>(3);

        ChatMessage offer = ChatMessage.createOperatorMessage(new TextInput(
                "Hey, do you want to see 3 examples of customers already using this feature?"),
                true);
        offer.setNew(false);
        offer.setPending(false);
        offer.setFirstOfGroup(true);
        offer.setLastOfGroup(true);
        this.messages.add(offer);

        ChatMessage text = ChatMessage.create(new TextInput("Yes, please!"));
        text.setNew(false);
        text.setPending(false);
        text.setFirstOfGroup(true);
        text.setLastOfGroup(true);
        this.messages.add(text);

        ChatMessage carousel = ChatMessage.createOperatorMessage(CarouselPayload.sample(), true);
        carousel.setNew(false);
        carousel.setPending(false);
        carousel.setFirstOfGroup(true);
        carousel.setLastOfGroup(true);
        this.messages.add(carousel);
    }

    /**
     * Retrieves the state of the widget.
     *
     * @return A WidgetState object.
     */
    @NonNull
    public WidgetState getState() {
        return state;
    }

    /**
     * Retrieves the predefined sequence of chat messages that can be selectively enabled for a
     * brief demonstration of the widget functions.
     *
     * @return A list of ChatMessage objects.
     */
    @NonNull
    public List<ChatMessage> getMessages() {
        // The stored list is normalised on each call; a missing list gives an immutable empty
        // list.
        return messages != null ? ChatMessage.normalizeList(this.messages) : Collections.emptyList();
    }

    /**
     * Fills the demo conversation matching the given message sub-kind.
     *
     * @param subKind  The subtype of default content to show to the user.
     * @param operator An instance of the Operator who may offer to engage in the conversation.
     */
    public void fillDemoConversation(
            @NonNull MessageKind.MessageSubKind subKind,
            @Nullable Operator operator
    ) {
        // Sub-kinds other than these three leave the messages unchanged.
        switch (subKind) {
            case DEFAULT -> this.fillHelloConversation();
            case PICKER -> this.fillRefundConversation(operator);
            case CAROUSEL -> this.fillExamplesConversation();
        }
    }
}
