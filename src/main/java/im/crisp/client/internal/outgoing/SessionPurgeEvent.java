package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class SessionPurgeEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:purge";
  /**
   * Gson writes this field under "website_id" next to the event name "session:purge".
   */
  @SerializedName("website_id")
  private final String websiteId;

  /**
   * @param websiteId Website identifier
   */
  public SessionPurgeEvent(@NonNull String websiteId) {
    this.eventName = EVENT_NAME;
    this.websiteId = websiteId;
  }
}
