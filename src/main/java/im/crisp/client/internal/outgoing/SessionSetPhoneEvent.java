/*
 * Sets the visitor's phone number by sending the given string under "phone", unchanged.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class SessionSetPhoneEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_phone";
  @SerializedName("phone")
  private final String phone;

  public SessionSetPhoneEvent(@NonNull String phone) {
    this.eventName = EVENT_NAME;
    // No format check is applied before the value is stored.
    this.phone = phone;
  }
}
