/*
 * Sets the visitor's avatar by sending the given URL as the single "avatar" field.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

import java.net.URL;

public final class SessionSetAvatarEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_avatar";
  @SerializedName("avatar")
  private final URL avatar;

  public SessionSetAvatarEvent(@NonNull URL avatar) {
    this.eventName = EVENT_NAME;
    // Stored as a URL object; Gson converts it when it serializes.
    this.avatar = avatar;
  }
}
