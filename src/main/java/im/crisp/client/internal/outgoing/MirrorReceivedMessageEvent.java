/*
 * Turns an existing ChatMessage into a mirror "received" event. Unlike the local variant, it
 * carries no sender, and its origin is a fixed identifier in place of the message's own origin.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Date;

public final class MirrorReceivedMessageEvent extends MessageEvent {

  public static final String EVENT_NAME = "message:received:mirror";

  private MirrorReceivedMessageEvent(@NonNull ContentPayload content, long fingerprint,
                                     @NonNull ChatMessage.AuthorType from,
                                     @NonNull Date timestamp, @NonNull ChatMessage.ContentType type) {
    // The message's own origin is ignored; every mirror event carries this constant.
    super(content, fingerprint, from, "urn:crisp.im:triggers:0", timestamp, type);
    this.eventName = EVENT_NAME;
  }

  /**
   * Copies content, fingerprint, author, timestamp and type from the message.
   */
  public static MirrorReceivedMessageEvent fromChatMessage(@NonNull ChatMessage chatMessage) {
    return new MirrorReceivedMessageEvent(chatMessage.getContent(), chatMessage.getFingerprint(),
      chatMessage.getFrom(), chatMessage.getTimestamp(), chatMessage.getType());
  }
}
