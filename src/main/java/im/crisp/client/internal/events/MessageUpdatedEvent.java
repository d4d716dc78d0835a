package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.ErrorEvent;

/**
 * An event in which a message has been updated.
 * <p>The updated message is identified by its fingerprint id.</p>
 *
 */
public final class MessageUpdatedEvent extends ErrorEvent {
    /**
     * Message updated event name
     */
    public static final String MESSAGE_UPDATED_EVENT = "message:updated";
    /**
     * Key of the updated message content
     */
    public static final String CONTENT_KEY = "content";
    /**
     * Key of the updated message fingerprint id
     */
    public static final String FINGERPRINT_KEY = "fingerprint";

    @NonNull
    @SerializedName("content")
    private ContentPayload content;
    @SerializedName("fingerprint")
    private long fingerprint;

    /**
     * Constructor for {@link MessageUpdatedEvent}.
     */
    public MessageUpdatedEvent() {
        // Gson uses this constructor, so content may still be null after deserialization even
        // though it is marked @NonNull.
        super();
        eventName = MESSAGE_UPDATED_EVENT;
    }

    /**
     * Constructor for constructing a {@link MessageUpdatedEvent} object.
     *
     * @param fingerprint The message fingerprint id
     * @param content         The deserialized content of the updated message
     */
    public MessageUpdatedEvent(long fingerprint, @NonNull ContentPayload content) {
        // Delegates here so the event name is always set before the fields.
        this();
        this.content = content;
        this.fingerprint = fingerprint;
    }

    /**
     * Builds a {@link MessageUpdatedEvent} object from an existing {@link ChatMessage} object.
     *
     * @return The built {@link MessageUpdatedEvent} instance
     */
    public static MessageUpdatedEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
        // Only the fingerprint and content are carried over; all other message data is dropped.
        return new MessageUpdatedEvent(chatMessage.getFingerprint(), chatMessage.getContent());
    }

    /**
     * Gets the updated content of the message.
     *
     * @return The message updated content
     */
    @NonNull
    public ContentPayload getContent() {
        // Can be null if Gson found no "content" key.
        return content;
    }

    /**
     * Gets the fingerprint id of the message.
     *
     * @return The message fingerprint id
     */
    public long getFingerprint() {
        return fingerprint;
    }
}
