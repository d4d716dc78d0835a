/*
 * Sends custom session data as a Gson JsonObject placed under "data".
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class SessionSetDataEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_data";
  @SerializedName("data")
  private final JsonObject data;

  public SessionSetDataEvent(@NonNull JsonObject data) {
    this.eventName = EVENT_NAME;
    // Kept by reference, so later changes to the object appear in the payload.
    this.data = data;
  }
}
