/*
 * Shared base for events that mirror a complete chat message. Subclasses pass origin, author,
 * timestamp, content type, content and fingerprint once through the protected constructor, and the
 * fields are final after that. The public key constants match the serialized names so other code
 * can read these fields by key.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BasicEvent;

import java.util.Date;

public abstract class MessageEvent extends BasicEvent {

  public static final String ORIGIN_KEY = "origin";
  public static final String FROM_KEY = "from";
  public static final String TIMESTAMP_KEY = "timestamp";
  public static final String TYPE_KEY = "type";
  public static final String CONTENT_KEY = "content";
  public static final String FINGERPRINT_KEY = "fingerprint";
  /**
   * Kept as a plain String: subclasses pass either a message's origin value or a fixed identifier.
   */
  @SerializedName(ORIGIN_KEY)
  @NonNull private final String origin;
  @SerializedName(FROM_KEY)
  @NonNull
  private final ChatMessage.AuthorType from;
  @SerializedName(TIMESTAMP_KEY)
  @NonNull private final Date timestamp;
  @SerializedName(TYPE_KEY)
  @NonNull private final ChatMessage.ContentType type;
  @SerializedName(CONTENT_KEY)
  @NonNull private final ContentPayload content;
  /**
   * A primitive long, so it can never be null; it is always serialized, even when it is 0.
   */
  @SerializedName(FINGERPRINT_KEY)
  private final long fingerprint;

  /**
   * Subclasses set eventName themselves after calling this constructor.
   */
  protected MessageEvent(@NonNull ContentPayload content, long fingerprint,
                         @NonNull ChatMessage.AuthorType from,
                         @NonNull String origin, @NonNull Date timestamp,
                         @NonNull ChatMessage.ContentType type) {
    this.content = content;
    this.fingerprint = fingerprint;
    this.from = from;
    this.origin = origin;
    this.timestamp = timestamp;
    this.type = type;
  }
}
