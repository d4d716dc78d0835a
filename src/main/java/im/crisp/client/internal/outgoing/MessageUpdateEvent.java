/*
 * Asks for the content of an existing message, identified by its fingerprint, to be replaced with
 * new content; it is a flat payload of fingerprint plus content under the update event name.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.event.BasicEvent;

public class MessageUpdateEvent extends BasicEvent {

  public static final String EVENT_NAME = "message:update";
  @SerializedName("fingerprint")
  private final long fingerprint;
  @SerializedName("content")
  private final ContentPayload content;

  /**
   * @param fingerprint Fingerprint
   * @param content     Message content to update
   */
  public MessageUpdateEvent(long fingerprint, @NonNull ContentPayload content) {
    this.eventName = EVENT_NAME;
    // The fingerprint selects which earlier message the new content applies to.
    this.fingerprint = fingerprint;
    this.content = content;
  }
}
