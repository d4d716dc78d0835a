/*
 * Marks a batch of messages as read by sending the caller's fingerprints together with a fixed
 * chat origin.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BasicEvent;

import java.util.List;

public final class MessageReadAcknowledge extends BasicEvent {

  public static final String EVENT_NAME = "message:acknowledge:read:received";
  @SerializedName("origin")
  private final String origin = ChatMessage.Origin.Type.CHAT.getValue();
  @SerializedName("fingerprints")
  private final List<Long> fingerprints;

  public MessageReadAcknowledge(@NonNull List<Long> fingerprints) {
    this.eventName = EVENT_NAME;
    // The caller's list is stored by reference, so later changes to it appear when the event is
    // serialized.
    this.fingerprints = fingerprints;
  }
}
