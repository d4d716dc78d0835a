package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import im.crisp.client.external.data.message.content.Content;

/**
 * A chat message as handed to {@link im.crisp.client.external.EventsCallback#onMessageSent(Message)}
 * and {@link im.crisp.client.external.EventsCallback#onMessageReceived(Message)}.
 */
public final class Message {

    // Members

    /**
     * Message content; its class follows {@link #type}.
     */
    @SerializedName("content")
    @NonNull
    private final Content content;

    /**
     * Unique identifier of the message.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    /**
     * Who wrote the message.
     */
    @SerializedName("from")
    @NonNull
    private final From from;

    /**
     * Whether the message was written from this device.
     */
    @SerializedName("is_me")
    private final boolean isMe;

    /**
     * Where the message comes from. (Example: chat)
     */
    @SerializedName("origin")
    @Nullable
    private final String origin;

    /**
     * Link unfurls of the message.
     */
    @SerializedName("preview")
    @Nullable
    private final List<Preview> preview;

    /**
     * When the message was sent.
     */
    @SerializedName("timestamp")
    @NonNull
    private final Date timestamp;

    /**
     * Type of the content.
     */
    @SerializedName("type")
    @NonNull
    private final Type type;

    /**
     * Whether the message was read.
     */
    @SerializedName("read")
    private final boolean read;

    /**
     * Sender of the message.
     */
    @SerializedName("user")
    @Nullable
    private final User user;

    // Lifecycle

    public Message(@NonNull final Content content, final long fingerprint, @NonNull final From from,
                    final boolean isMe, @Nullable final String origin, @Nullable final List<Preview> preview,
                    @NonNull final Date timestamp, @NonNull final Type type, final boolean read,
                    @Nullable final User user) {
        // Every value is kept as given. The preview list and the date are the caller's own
        // objects, so changing them later shows through the getters.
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

    // Accessors

    @NonNull
    public Content getContent() {
        return this.content;
    }

    public long getFingerprint() {
        return this.fingerprint;
    }

    @NonNull
    public From getFrom() {
        return this.from;
    }

    /**
     * This differs from getFrom: isMe tells whether the message was sent from this session, while
     * getFrom tells who wrote it.
     */
    public boolean isMe() {
        return this.isMe;
    }

    @Nullable
    public String getOrigin() {
        return this.origin;
    }

    /**
     * This is null when the message has no link unfurls. The list returned is the one held, not a
     * copy.
     */
    @Nullable
    public List<Preview> getPreview() {
        return this.preview;
    }

    @NonNull
    public Date getTimestamp() {
        return this.timestamp;
    }

    @NonNull
    public Type getType() {
        return this.type;
    }

    public boolean isRead() {
        return this.read;
    }

    @Nullable
    public User getUser() {
        return this.user;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // Only the fingerprint, author, date and content are logged. Origin, previews, type, read
        // state and user are left out.
        return "[" + this.fingerprint + ", " + this.from + ", " + this.timestamp + ", " + this.content + "]";
    }

    // Enumerations

    /**
     * Who wrote the message.
     */
    public enum From {
        /**
         * The user of this app.
         */
        @SerializedName("user")
        USER,
        /**
         * An operator of the website.
         */
        @SerializedName("operator")
        OPERATOR
    }

    /**
     * Type of the message content.
     */
    public enum Type {
        /**
         * These names must stay those of ChatMessage.ContentType, just as From's must stay those
         * of ChatMessage.AuthorType. ChatMessage.toExternalMessage maps both with valueOf on the
         * name, which throws IllegalArgumentException for a name missing here.
         */
        @SerializedName("text")
        TEXT,
        @SerializedName("file")
        FILE,
        @SerializedName("animation")
        ANIMATION,
        @SerializedName("audio")
        AUDIO,
        @SerializedName("picker")
        PICKER,
        @SerializedName("field")
        FIELD,
        @SerializedName("carousel")
        CAROUSEL
    }

}
