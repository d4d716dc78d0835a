/*
 * Acknowledges delivery of a single chat message by sending its fingerprint in a one-element list,
 * with a fixed chat origin.
 */
package im.crisp.client.internal.outgoing;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BasicEvent;

import java.util.Collections;
import java.util.List;

public final class MessageDeliveredAcknowledge extends BasicEvent {

  public static final String EVENT_NAME = "message:acknowledge:delivered";
  @SerializedName("origin")
  private final String origin = ChatMessage.Origin.Type.CHAT.getValue();
  @SerializedName("fingerprints")
  private final List<Long> fingerprints;

  public MessageDeliveredAcknowledge(ChatMessage chatMessage) {
    this.eventName = EVENT_NAME;
    // The list is immutable and always holds exactly this message's fingerprint.
    this.fingerprints = Collections.singletonList(chatMessage.getFingerprint());
  }
}
