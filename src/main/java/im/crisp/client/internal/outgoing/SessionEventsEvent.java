/*
 * Sends a batch of session events to the server under "events", keeping the caller's list as it
 * is.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.event.BasicEvent;

import java.util.List;

public final class SessionEventsEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:event";
  @SerializedName("events")
  private final List<SessionEvent> events;

  public SessionEventsEvent(@NonNull List<SessionEvent> events) {
    this.eventName = EVENT_NAME;
    // Stored by reference, so later edits to the list show up when the event is serialized.
    this.events = events;
  }
}
