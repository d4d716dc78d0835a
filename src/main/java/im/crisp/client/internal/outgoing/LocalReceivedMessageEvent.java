/*
 * Turns an existing ChatMessage into a local "received" event. The static factory reads content,
 * fingerprint, author, origin, timestamp, type and sender from the message and passes them to the
 * shared MessageEvent fields. The sender is kept as an extra "user" field.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;

import java.util.Date;

public final class LocalReceivedMessageEvent extends MessageEvent {

  public static final String EVENT_NAME = "message:received:local";
  /**
   * Public so other code can refer to the serialized sender key by name.
   */
  public static final String USER_KEY = "user";
  @SerializedName(USER_KEY)
  @Nullable
  private final Sender user;

  private LocalReceivedMessageEvent(@NonNull ContentPayload content, long fingerprint,
                                    @NonNull ChatMessage.AuthorType from,
                                    @NonNull ChatMessage.Origin origin,
                                    @NonNull Date timestamp,
                                    @NonNull ChatMessage.ContentType type,
                                    @Nullable Sender user) {
    // The superclass constructor has to run first; the origin object is reduced to its string
    // value here because MessageEvent stores origin as a String.
    super(content, fingerprint, from, origin.getValue(), timestamp, type);
    this.user = user;
    this.eventName = EVENT_NAME;
  }

  /**
   * Use this instead of the private constructor; each field is copied from the message, and a
   * message without a sender yields a null user.
   */
  public static LocalReceivedMessageEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
    return new LocalReceivedMessageEvent(chatMessage.getContent(), chatMessage.getFingerprint(),
      chatMessage.getFrom(), chatMessage.getOrigin(),
      chatMessage.getTimestamp(), chatMessage.getType(), chatMessage.getUser());
  }
}
