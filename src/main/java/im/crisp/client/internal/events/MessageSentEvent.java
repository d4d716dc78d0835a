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
 * Message sent by the session managed by us.
 * The object class describes a message sent in a session.
 */
public final class MessageSentEvent extends MessageEvent {
    public static final String MESSAGE_SENT_EVENT = "message:sent";

    /**
     * Constructor for a {@link MessageSentEvent} object creation.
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
    public MessageSentEvent(@NonNull ContentPayload content, long fingerprint, @NonNull ChatMessage.AuthorType from, boolean isMe, @NonNull ChatMessage.Origin origin, @Nullable List<LinkPreview> preview, @NonNull Date timestamp, @NonNull ChatMessage.ContentType type, boolean read, @Nullable Sender user) {
        // The subclass fixes the name; the base constructor leaves it unset.
        super(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user);
        eventName = MESSAGE_SENT_EVENT;
    }

    /**
     * Used by Gson, which fills the fields, so that the event name is set.
     */
    private MessageSentEvent() {
        this(null, 0, null, false, null, null, null, null, false, null);
    }

    /**
     * Gets the {@link MessageSentEvent} representation of a {@link ChatMessage}.
     *
     * @return The event corresponding to the given message
     */
    public static MessageSentEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
        // Argument order must mirror the constructor, because the two booleans can be swapped
        // unnoticed.
        return new MessageSentEvent(chatMessage.getContent(), chatMessage.getFingerprint(), chatMessage.getFrom(), chatMessage.isMe(), chatMessage.getOrigin(), chatMessage.getPreview(), chatMessage.getTimestamp(), chatMessage.getType(), chatMessage.isRead(), chatMessage.getUser());

    }
}
