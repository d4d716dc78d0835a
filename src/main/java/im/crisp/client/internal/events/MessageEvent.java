package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.model.LinkPreview;

import java.util.Date;
import java.util.List;

/**
 * Base MessageEvent for message events and messages (implementers).
 * <p>This object class describes a base message that can be received in a session.</p>
 */
public abstract class MessageEvent extends ErrorEvent {
    public static final String ORIGIN_KEY = "origin";
    public static final String FROM_KEY = "from";
    public static final String USER_KEY = "user";
    public static final String PREVIEW_KEY = "preview";
    public static final String READ_KEY = "read";
    public static final String CONTENT_KEY = "content";
    public static final String TYPE_KEY = "type";
    public static final String IS_ME_KEY = "is_me";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String FINGERPRINT_KEY = "fingerprint";

    @NonNull
    @SerializedName("content")
    private final ContentPayload content;
    /**
     * A primitive, so it is 0 when the key is absent.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;
    @NonNull
    @SerializedName("from")
    private final ChatMessage.AuthorType from;
    /**
     * Primitives default to false when the key is absent.
     */
    @SerializedName("is_me")
    private final boolean isMe;
    @NonNull
    @SerializedName("origin")
    private final ChatMessage.Origin origin;
    @Nullable
    @SerializedName("preview")
    private final List<LinkPreview> preview;
    @NonNull
    @SerializedName("timestamp")
    private final Date timestamp;
    @NonNull
    @SerializedName("type")
    private final ChatMessage.ContentType type;
    @SerializedName("read")
    private final boolean read;
    @Nullable
    @SerializedName("user")
    private final Sender user;

    /**
     * Constructor for constructing a generic event with all required data.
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
    protected MessageEvent(@NonNull ContentPayload content, long fingerprint, @NonNull ChatMessage.AuthorType from, boolean isMe, @NonNull ChatMessage.Origin origin, @Nullable List<LinkPreview> preview, @NonNull Date timestamp, @NonNull ChatMessage.ContentType type, boolean read, @Nullable Sender user) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
    }

    /**
     * Builds a {@link ChatMessage} object from the base {@link MessageEvent} data.
     *
     * @return The resulting {@link ChatMessage} prototype
     */
    public final ChatMessage toChatMessage() {
        // Passes fields in constructor order. The ChatMessage parameter order must match, or
        // values of the same type, such as isMe and read, get silently swapped.
        return new ChatMessage(this.content, this.fingerprint, this.from, this.isMe, this.origin, this.preview, this.timestamp, this.type, this.read, this.user);
    }
}
