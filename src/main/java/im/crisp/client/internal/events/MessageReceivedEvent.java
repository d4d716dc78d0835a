package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.model.LinkPreview;

import java.util.Date;
import java.util.List;

/**
 * Generic message received by the session managed.
 * <p>This event class describes a message received in a session.</p>
 */
public final class MessageReceivedEvent extends MessageEvent {
    public static final String MESSAGE_RECEIVED_EVENT = "message:received";

    /**
     * Constructor for constructing a {@link MessageReceivedEvent} object.
     *
     * @param content   The deserialized content of the message
     * @param fingerprint The message fingerprint id
     * @param from      The message author type
     * @param isMe      Whether this message is sent or received
     * @param origin    The message origin
     * @param preview   The link previews of the message
     * @param timestamp The message timestamp as {@link Date}
     * @param type      The message type
     * @param read      The message read state
     * @param user      The user information supplied along the message
     */
    public MessageReceivedEvent(@NonNull ContentPayload content, long fingerprint, @NonNull ChatMessage.AuthorType from, boolean isMe, @NonNull ChatMessage.Origin origin, @Nullable List<LinkPreview> preview, @NonNull Date timestamp, @NonNull ChatMessage.ContentType type, boolean read, @Nullable Sender user) {
        // eventName must be set after super, since the base constructor does not assign it.
        super(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user);
        eventName = MESSAGE_RECEIVED_EVENT;
    }

    /**
     * Used by Gson, which fills the fields, so that the event name is set.
     */
    private MessageReceivedEvent() {
        this(null, 0, null, false, null, null, null, null, false, null);
    }

    /**
     * Builds a {@link MessageReceivedEvent} object from an existing {@link ChatMessage} object.
     *
     * @return The built {@link MessageReceivedEvent} instance
     */
    public static MessageReceivedEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
        // The argument order must match the constructor. The boolean isMe and read values would
        // swap without a compile error.
        return new MessageReceivedEvent(chatMessage.getContent(), chatMessage.getFingerprint(), chatMessage.getFrom(), chatMessage.isMe(), chatMessage.getOrigin(), chatMessage.getPreview(), chatMessage.getTimestamp(), chatMessage.getType(), chatMessage.isRead(), chatMessage.getUser());
    }
}
