/*
 * Sends session segments together with a flag that decides whether they replace the current ones.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

import java.util.List;

public final class SessionSetSegmentsEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_segments";
  @SerializedName("segments")
  private final List<String> segments;
  @SerializedName("overwrite")
  private final boolean overwrite;

  public SessionSetSegmentsEvent(@NonNull List<String> segments, boolean replaceSegments) {
    this.eventName = EVENT_NAME;
    this.segments = segments;
    // The caller's replaceSegments argument is serialized under the key "overwrite".
    this.overwrite = replaceSegments;
  }
}
