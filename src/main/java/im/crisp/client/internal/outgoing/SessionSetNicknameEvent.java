/*
 * Sets the visitor's nickname by sending the given string under "nickname", unchanged.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class SessionSetNicknameEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_nickname";
  @SerializedName("nickname")
  private final String nickname;

  public SessionSetNicknameEvent(@NonNull String nickname) {
    this.eventName = EVENT_NAME;
    // No trimming or length check is applied before the value is stored.
    this.nickname = nickname;
  }
}
