/*
 * Builds the periodic session heartbeat payload. Construction stamps the current time as the last
 * activity and attaches a fixed "online" availability, which has a nested five-minute span; Gson
 * writes these under the annotated keys.
 */
package im.crisp.client.internal.outgoing;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

import java.util.Date;

public final class HeartbeatEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:heartbeat";
  @SerializedName("availability")
  private final Availability availability = new Availability();
  @SerializedName("last_active")
  private final Date lastActive = new Date();

  public HeartbeatEvent() {
    this.eventName = EVENT_NAME;
  }

  private static final class Availability {

    @SerializedName("type")
    private final String type = "online";
    @SerializedName("time")
    private final Time time = new Time();

    private static final class Time {

      /**
       * 5 × 60 × 1000 = 300000 milliseconds.
       */
      @SerializedName("for")
      private final long timeout = 5 * 60 * 1000L;  // 5min
    }
  }
}
