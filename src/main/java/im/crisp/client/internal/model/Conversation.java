package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.ComposeEvent;

import java.util.Collections;
import java.util.List;

/**
 * An internal wrapper holding decoded conversation data: the messages and the compose state.
 */
public final class Conversation {

    /**
     * A list of previous messages in the current context of the support session.
     */
    @SerializedName("messages")
    @Nullable
    private List<ChatMessage> messages;

    /**
     * The compose state of the conversation.
     */
    @SerializedName("compose")
    @NonNull
    private ComposeEvent compose;

    /**
     * Retrieves the list of previous messages in the current context of the support session.
     *
     * @return The list of messages.
     */
    @NonNull
    public List<ChatMessage> getMessages() {
        // The stored list is normalised on every call but not written back; normalizeMessages does
        // that.
        return this.messages != null ? ChatMessage.normalizeList(this.messages) : Collections.emptyList();
    }

    /**
     * Retrieves the compose state of the conversation.
     *
     * @return An instance of the ComposeEvent class.
     */
    @NonNull
    public ComposeEvent getCompose() {
        return this.compose;
    }

    /**
     * Replaces the stored messages with their normalized list, if any.
     */
    public void normalizeMessages() {
        if (this.messages != null) {
            // Null is kept as null, so getMessages still returns an empty list afterwards.
            this.messages = ChatMessage.normalizeList(this.messages);
        }
    }

    /**
     * Reset the compose event.
     */
    public void resetCompose() {
        // The compose state is replaced with a fresh start event instead of cleared, so it never
        // becomes null.
        this.compose = ComposeEvent.createStart();
    }
}
