package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.User;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.AudioPayload;
import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.content.FieldPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.LinkPreview;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.DateConstants;
import im.crisp.client.internal.theme.DateFormatter;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A message of the conversation, as received from or sent to the server, or shown locally.
 * <p>The serialized fields use the names of the socket protocol (message:sent, message:received).
 * The display state (pending, failed, grouping, read marker...) is local: Gson skips it, and only
 * Java serialization (the message cache) keeps it.</p>
 */
public final class ChatMessage implements Serializable {

    /**
     * writeObject and readObject give the stored form. Changing this id makes every cached message
     * fail to load with InvalidClassException.
     */
    static final long serialVersionUID = 1L;

    /**
     * Reserved fingerprints of the messages the SDK shows by itself, which the server never sees.
     */
    public static final long SESSION_START_ID = -10001L;
    /**
     * Each prompt keeps its fixed id, so building it again replaces the shown copy instead of
     * adding a second one. equals and hashCode use only the fingerprint.
     */
    public static final long CONTACT_REQUEST_ID = -10002L;
    public static final long COMPOSE_ID = -10003L;
    public static final long GAME_ID = -10004L;
    public static final long FEEDBACK_ID = -10005L;
    public static final long FEEDBACK_SUBMITTED_ID = -10006L;
    public static final long NOTIFICATION_PROMPT_ID = -10007L;

    /**
     * The protocol fields are not final because readObject fills them after Java serialization has
     * created the instance.
     */
    @SerializedName("content")
    @NonNull
    private ContentPayload content;

    @SerializedName("fingerprint")
    private long fingerprint;

    @SerializedName("from")
    @NonNull
    private AuthorType from;

    @SerializedName("is_me")
    private boolean isMe;

    @SerializedName("origin")
    @NonNull
    private Origin origin;

    @SerializedName("preview")
    @Nullable
    private List<LinkPreview> preview;

    @SerializedName("timestamp")
    @NonNull
    private Date timestamp;

    @SerializedName("type")
    @NonNull
    private ContentType type;

    @SerializedName("read")
    private boolean read;

    @SerializedName("user")
    @Nullable
    private Sender user;

    /**
     * Still waiting for the server to confirm the message.
     */
    private transient boolean pending;
    /**
     * transient keeps the local state out of Gson and out of the default Java form. writeObject
     * writes it by hand instead.
     */
    private transient boolean failed;
    /**
     * A message starts unseen, ending its group and showing its status, through either
     * constructor. normalizeList and mergeFrom change these later.
     */
    private transient boolean isNew = true;
    private transient boolean firstOfGroup;
    private transient boolean lastOfGroup = true;
    private transient boolean readMarker;
    private transient boolean statusVisible = true;
    private transient boolean removed;

    /**
     * Used by Gson, so that the local state gets its defaults.
     */
    private ChatMessage() {
    }

    public ChatMessage(@NonNull ContentPayload content, long fingerprint, @NonNull AuthorType from, boolean isMe, @NonNull Origin origin, @Nullable List<LinkPreview> preview, @NonNull Date timestamp, @NonNull ContentType type, boolean read, @Nullable Sender user) {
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

    //region Factories

    /**
     * A message written by the visitor, pending until the server confirms it.
     *
     * @return The message, or null when the payload is invalid or of no known type.
     */
    @Nullable
    public static ChatMessage create(@NonNull ContentPayload content) {
        // The lookup is on the exact class, so a subclass of a payload class has no type and gets
        // no message.
        ContentType type = ContentType.CLASS_TO_TYPE.get(content.getClass());
        if (type == null || content.isInvalid()) {
            return null;
        }
        Date now = new Date();
        ChatMessage message = new ChatMessage(content, DateConstants.toFingerprint(now), AuthorType.USER, true, new Origin(Origin.Type.CHAT), null, now, type, false, getVisitor());
        // The message stays undelivered (isDelivered is false) until setPending(false) is called
        // or setFailed marks it.
        message.pending = true;
        return message;
    }

    /**
     * @return A visitor message with the animation, or null when the animation has no URL.
     */
    @Nullable
    public static ChatMessage fromAnimation(@NonNull AnimationPayload animation) {
        return animation.getUrl() != null ? create(animation) : null;
    }

    /**
     * A message of the website, with no operator attached.
     */
    @NonNull
    public static ChatMessage createOperatorMessage(@NonNull ContentPayload content, boolean read) {
        return createOperatorMessage(content, read, null);
    }

    /**
     * A message of the website, written by the given operator if any.
     */
    @NonNull
    public static ChatMessage createOperatorMessage(@NonNull ContentPayload content, boolean read, @Nullable Operator operator) {
        Date now = new Date();
        return new ChatMessage(content, DateConstants.toFingerprint(now), AuthorType.OPERATOR, false, new Origin(Origin.Type.CHAT), null, now, ContentType.CLASS_TO_TYPE.get(content.getClass()), read, operator != null ? Sender.fromOperator(operator) : null);
    }

    /**
     * A local message shown by the app (Crisp.showMessage).
     *
     * @return The message, or null when the content cannot be converted.
     */
    @Nullable
    public static ChatMessage fromContent(@NonNull Content content, @Nullable Sender sender) {
        ContentPayload payload;
        try {
            // Content that cannot be converted is logged and dropped rather than thrown to the
            // app.
            payload = ContentPayload.fromContent(content);
        } catch (IllegalArgumentException e) {
            Crisp.logError("Crisp", e);
            return null;
        }
        ContentType type = payload != null ? ContentType.CLASS_TO_TYPE.get(payload.getClass()) : null;
        if (type == null) {
            return null;
        }
        Date now = new Date();
        return new ChatMessage(payload, DateConstants.toFingerprint(now), AuthorType.OPERATOR, false, new Origin(Origin.Type.LOCAL), null, now, type, false, sender);
    }

    /**
     * The welcome message, pinned first with no date header.
     */
    @Nullable
    public static ChatMessage createSessionStartMessage() {
        Context context = Crisp.getAppContext();
        if (context == null) {
            return null;
        }
        return createLocalMessage(SESSION_START_ID, new TextInput(ChatTheme.ThemeStrings.getWelcomeMessage(context)), DateConstants.HEADERLESS_DATE);
    }

    /**
     * The identity prompt, unless the identity is already provided or not required.
     */
    @Nullable
    public static ChatMessage createEmailRequestMessage() {
        return createContactRequestMessage(false);
    }

    /**
     * The identity prompt (email or phone).
     *
     * @param force Build it even when the identity is already provided or not required.
     * @return The prompt, or null when it should not be shown or no contact channel is enabled.
     */
    @Nullable
    public static ChatMessage createContactRequestMessage(boolean force) {
        CacheStore cacheStore = CacheStore.getInstance();
        SessionJoinedEvent session = cacheStore != null ? cacheStore.getSession() : null;
        // Without a cache or a session the identity counts as already provided, so only a forced
        // call builds the prompt then.
        WidgetState.Intent.IdentityType identity = session != null ? session.getSessionData().getIdentity() : WidgetState.Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
        if (!force && identity == WidgetState.Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED) {
            return null;
        }
        PickerInput picker = PickerInput.fromSettings(identity);
        return picker != null ? createLocalMessage(CONTACT_REQUEST_ID, picker, new Date()) : null;
    }

    /**
     * The typing placeholder, pinned last with no date header.
     */
    @NonNull
    public static ChatMessage createComposeMessage() {
        return createLocalMessage(COMPOSE_ID, new TextInput(""), DateConstants.HEADERLESS_DATE_LAST);
    }

    @Nullable
    public static ChatMessage createGameMessage() {
        Context context = Crisp.getAppContext();
        return context != null ? createLocalMessage(GAME_ID, PickerInput.createInvitePicker(context), new Date()) : null;
    }

    @Nullable
    public static ChatMessage createFeedbackMessage() {
        Context context = Crisp.getAppContext();
        return context != null ? createLocalMessage(FEEDBACK_ID, PickerInput.createRatingPicker(context), new Date()) : null;
    }

    @Nullable
    public static ChatMessage createFeedbackSubmittedMessage() {
        Context context = Crisp.getAppContext();
        return context != null ? createLocalMessage(FEEDBACK_SUBMITTED_ID, new TextInput(ChatTheme.ThemeStrings.getFeedbackSubmitted(context)), new Date()) : null;
    }

    /**
     * The prompt asking to enable notifications.
     *
     * @return The prompt, or null when notifications are not enabled for this website or the
     * visitor already answered.
     */
    @Nullable
    public static ChatMessage createNotificationPromptMessage() {
        Context context = Crisp.getAppContext();
        CacheStore cacheStore = CacheStore.getInstance();
        // NONE and ASKED both still build the prompt; only REPLIED stops it.
        if (context == null || cacheStore == null || !cacheStore.isNotificationEnabled()
                || cacheStore.getNotificationStatus() == CrispNotificationClient.NotificationStatus.REPLIED) {
            return null;
        }
        return createLocalMessage(NOTIFICATION_PROMPT_ID, PickerInput.createNotificationPicker(context), new Date());
    }

    @NonNull
    private static ChatMessage createLocalMessage(long fingerprint, @NonNull ContentPayload content, @NonNull Date timestamp) {
        // Local prompts are written by the website: they have the operator as author and are never
        // read. isUnread also skips them by their reserved fingerprints.
        return new ChatMessage(content, fingerprint, AuthorType.OPERATOR, false, new Origin(Origin.Type.LOCAL), null, timestamp, ContentType.CLASS_TO_TYPE.get(content.getClass()), false, Sender.createWebsite());
    }

    /**
     * The visitor of the current session, or null without a session.
     */
    @Nullable
    private static Sender getVisitor() {
        CacheStore cacheStore = CacheStore.getInstance();
        SessionJoinedEvent session = cacheStore != null ? cacheStore.getSession() : null;
        // The visitor's id is the session id. No session, or a session without an id, gives null,
        // and getSender then falls back to the website.
        return session != null && session.getSessionId() != null ? new Sender(session.getSessionId(), session.getNickname(), session.getAvatar()) : null;
    }

    /**
     * Drops messages that could not be parsed, orders the others by date and marks where each
     * group of consecutive messages from one sender starts and ends; a new day starts a new group.
     */
    @NonNull
    public static List<ChatMessage> normalizeList(@NonNull List<ChatMessage> messages) {
        List<ChatMessage> normalized = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) {
            // Messages whose JSON lacked content, type or date are dropped here, whatever their
            // annotations claim.
            if (message != null && message.content != null && message.type != null && message.timestamp != null) {
                normalized.add(message);
            }
        }
        // The sort is stable, so messages with the same timestamp keep their input order.
        Collections.sort(normalized, (previous, next) -> previous.timestamp.compareTo(next.timestamp));

        for (int i = 0; i < normalized.size(); i++) {
            ChatMessage message = normalized.get(i);
            // Example: A (visitor, 10:00), B (visitor, 10:01) and C (operator, 10:02) make A first
            // of its group, B last of it, and C both first and last. The flags are written on the
            // given objects, so every holder of them sees the change.
            message.firstOfGroup = i == 0 || !message.isSameGroup(normalized.get(i - 1));
            message.lastOfGroup = i == normalized.size() - 1 || !message.isSameGroup(normalized.get(i + 1));
        }
        return normalized;
    }

    private boolean isSameGroup(@NonNull ChatMessage other) {
        // A group needs the same author, the same sender id (null ids match each other) and the
        // same day. A visitor message with no session compares with the website's id.
        return from == other.from
                && Objects.equals(getSender().getUserId(), other.getSender().getUserId())
                && DateFormatter.isSameDay(timestamp, other.timestamp);
    }

    //endregion

    //region Serialization

    /**
     * Stored as the protocol JSON, followed by the local state.
     */
    private void writeObject(@NonNull ObjectOutputStream out) throws IOException {
        // writeUTF takes at most 65535 bytes of encoded text. A longer JSON form throws
        // UTFDataFormatException, and the message cannot be stored.
        out.writeUTF(GsonProvider.getGson().toJson(this));
        // The flags follow in a fixed order that readObject reads back one for one. A new flag has
        // to be appended in both, and entries stored without it then fail to load.
        out.writeBoolean(pending);
        out.writeBoolean(failed);
        out.writeBoolean(isNew);
        out.writeBoolean(firstOfGroup);
        out.writeBoolean(lastOfGroup);
        out.writeBoolean(readMarker);
        out.writeBoolean(statusVisible);
        out.writeBoolean(removed);
    }

    private void readObject(@NonNull ObjectInputStream in) throws IOException, JsonParseException {
        // A null parse result is rejected, so the entry fails to load rather than giving a message
        // with no content.
        ChatMessage instance = GsonProvider.getGson().fromJson(in.readUTF(), ChatMessage.class);
        if (instance == null) {
            throw new InvalidObjectException("Message of an unknown type");
        }
        // The fields are copied one by one because Java serialization has already created this
        // instance; the Gson result only carries the values.
        this.content = instance.content;
        this.fingerprint = instance.fingerprint;
        this.from = instance.from;
        this.isMe = instance.isMe;
        this.origin = instance.origin;
        this.preview = instance.preview;
        this.timestamp = instance.timestamp;
        this.type = instance.type;
        this.read = instance.read;
        this.user = instance.user;
        this.pending = in.readBoolean();
        this.failed = in.readBoolean();
        this.isNew = in.readBoolean();
        this.firstOfGroup = in.readBoolean();
        this.lastOfGroup = in.readBoolean();
        this.readMarker = in.readBoolean();
        this.statusVisible = in.readBoolean();
        this.removed = in.readBoolean();
    }

    /**
     * The form given to the app's EventsCallback.
     *
     * @return The external message, or null when its content has no external form.
     */
    @Nullable
    public Message toExternalMessage() {
        // Without an external form, the app's callback gets nothing for this message.
        Content externalContent = content.toContent();
        if (externalContent == null) {
            return null;
        }
        User externalUser = user != null ? user.toUser() : null;
        // The enum names must match Message.From and Message.Type, since valueOf throws
        // IllegalArgumentException for a name missing there.
        return new Message(externalContent, fingerprint, Message.From.valueOf(from.name()), isMe, origin.getValue(), LinkPreview.toPreviews(preview), timestamp, Message.Type.valueOf(type.name()), read, externalUser);
    }

    //endregion

    //region Accessors

    @NonNull
    public ContentPayload getContent() {
        return content;
    }

    public void setContent(@NonNull ContentPayload content) {
        this.content = content;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    /**
     * The identifier of the message in the cache, which is its fingerprint.
     */
    public long getMessageId() {
        return fingerprint;
    }

    @NonNull
    public AuthorType getFrom() {
        return from;
    }

    public boolean isMe() {
        return isMe;
    }

    @NonNull
    public Origin getOrigin() {
        return origin;
    }

    @Nullable
    public List<LinkPreview> getPreview() {
        return preview;
    }

    /**
     * @return The first link preview, shown under a text message.
     */
    @Nullable
    public LinkPreview getLinkPreview() {
        // Only the first preview is shown, and an empty list counts as none.
        return preview != null && !preview.isEmpty() ? preview.get(0) : null;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.timestamp = timestamp;
    }

    @NonNull
    public ContentType getType() {
        return type;
    }

    @Nullable
    public Sender getUser() {
        return user;
    }

    /**
     * @return The user sent along the message; without one, the visitor for the visitor's
     * messages and the website for the others.
     */
    @NonNull
    public Sender getSender() {
        if (user != null) {
            return user;
        }
        // The visitor is read from the cache on each call, so it follows the current session.
        Sender visitor = isFromUser() ? getVisitor() : null;
        return visitor != null ? visitor : Sender.createWebsite();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Sent from this session, as opposed to received.
     */
    public boolean isSent() {
        return isMe;
    }

    public boolean isReceived() {
        return !isMe;
    }

    public boolean isFromUser() {
        return from == AuthorType.USER;
    }

    public boolean isFromOperator() {
        return from == AuthorType.OPERATOR;
    }

    /**
     * Neither waiting for the server nor failed.
     */
    public boolean isDelivered() {
        return !pending && !failed;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * A received message not read yet; the SDK's own prompts are never reported as read.
     */
    public boolean isUnread() {
        return isReceived() && !read && !DateConstants.hasReservedFingerprint(this);
    }

    /**
     * Not seen yet: new since it was added. The read marker goes on the last message marked read
     * while unseen.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean hasReadMarker() {
        return readMarker;
    }

    public void setReadMarker(boolean readMarker) {
        this.readMarker = readMarker;
    }

    /**
     * Operator messages show their sender; the visitor's show their status instead.
     */
    public boolean isSenderShown() {
        // This is the same test as isFromOperator, so local prompts show their sender too.
        return from == AuthorType.OPERATOR;
    }

    public boolean hasFileContent() {
        return content instanceof FilePayload;
    }

    public void setFirstOfGroup(boolean firstOfGroup) {
        this.firstOfGroup = firstOfGroup;
    }

    public void setLastOfGroup(boolean lastOfGroup) {
        this.lastOfGroup = lastOfGroup;
    }

    public void setStatusVisible(boolean statusVisible) {
        this.statusVisible = statusVisible;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * Keeps what only this device knows of the message (read state, markers, grouping, content
     * excerpt) when a new copy of it replaces the cached one.
     *
     * @param previous The cached copy, if any.
     */
    public void mergeFrom(@Nullable ChatMessage previous) {
        if (previous == null) {
            return;
        }
        content.mergeFrom(previous.content);
        // Once read, a message stays read whatever the new copy says.
        read = read || previous.read;
        // The display state is taken from the cached copy, while pending, failed and removed keep
        // the new copy's values.
        isNew = previous.isNew;
        readMarker = previous.readMarker;
        statusVisible = previous.statusVisible;
        firstOfGroup = previous.firstOfGroup;
        lastOfGroup = previous.lastOfGroup;
    }

    /**
     * Two messages are equal when they have the same fingerprint.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // Only the fingerprint counts: a server copy and a local copy with the same fingerprint
        // are equal, whatever their content.
        return obj instanceof ChatMessage && fingerprint == ((ChatMessage) obj).fingerprint;
    }

    @Override
    public int hashCode() {
        // This matches equals. For example, -10001L hashes to 10000, its low and high halves
        // XORed.
        return Long.valueOf(fingerprint).hashCode();
    }

    //endregion

    /**
     * Who wrote the message ("from").
     */
    public enum AuthorType {
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    /**
     * The type of the message ("type"), naming the class of its content.
     */
    public enum ContentType {
        /**
         * The serialized name and the key must stay the same string, since Gson writes one and
         * getKey returns the other.
         */
        @SerializedName("text")
        TEXT("text", TextInput.class),
        @SerializedName("file")
        FILE("file", FilePayload.class),
        @SerializedName("animation")
        ANIMATION("animation", AnimationPayload.class),
        @SerializedName("audio")
        AUDIO("audio", AudioPayload.class),
        @SerializedName("picker")
        PICKER("picker", PickerInput.class),
        @SerializedName("field")
        FIELD("field", FieldPayload.class),
        @SerializedName("carousel")
        CAROUSEL("carousel", CarouselPayload.class);

        public static final Map<Class<? extends ContentPayload>, ContentType> CLASS_TO_TYPE;

        static {
            Map<Class<? extends ContentPayload>, ContentType> classToType = new HashMap<>();
            for (ContentType type : values()) {
                // Each payload class maps to one type; a class listed twice would map to the last
                // one.
                classToType.put(type.payloadClass, type);
            }
            CLASS_TO_TYPE = Collections.unmodifiableMap(classToType);
        }

        private final String key;
        private final Class<? extends ContentPayload> payloadClass;

        ContentType(@NonNull String key, @NonNull Class<? extends ContentPayload> payloadClass) {
            this.key = key;
            this.payloadClass = payloadClass;
        }

        @NonNull
        public String getKey() {
            return key;
        }
    }

    /**
     * Where the message comes from ("origin"): "chat", "local", or any other origin the server
     * names (for example an integration URN), kept as is.
     */
    @JsonAdapter(Origin.Adapter.class)
    public static final class Origin {

        @NonNull
        private final String value;

        public Origin(@NonNull Type type) {
            this(type.getValue());
        }

        private Origin(@NonNull String value) {
            this.value = value;
        }

        /**
         * @return The known origin, or null for another origin.
         */
        @Nullable
        public Type getType() {
            // The match is exact and case-sensitive: "Chat" or an integration origin returns null
            // but keeps its value.
            for (Type type : Type.values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return null;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        public enum Type {
            CHAT("chat"),
            LOCAL("local");

            private final String value;

            Type(@NonNull String value) {
                this.value = value;
            }

            @NonNull
            public String getValue() {
                return value;
            }
        }

        /**
         * Written and read as the plain origin string.
         */
        static final class Adapter extends TypeAdapter<Origin> {
            @Override
            public void write(JsonWriter out, Origin origin) throws IOException {
                if (origin == null) {
                    out.nullValue();
                } else {
                    out.value(origin.value);
                }
            }

            @Override
            public Origin read(JsonReader in) throws IOException {
                // A null origin in the JSON gives a null field.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // A JSON number is also read as its text; any other token makes nextString throw
                // IllegalStateException.
                return new Origin(in.nextString());
            }
        }
    }
}
