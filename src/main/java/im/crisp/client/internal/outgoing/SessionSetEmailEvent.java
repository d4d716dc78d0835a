/*
 * Sets the visitor's email by sending the given string under "email", with no validation.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class SessionSetEmailEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_email";
  @SerializedName("email")
  private final String email;

  public SessionSetEmailEvent(@NonNull String email) {
    this.eventName = EVENT_NAME;
    // The string is passed through exactly as the caller supplied it.
    this.email = email;
  }
}
