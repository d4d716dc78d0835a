/*
 * Builds the request to join an existing session. Constant fields fix a five-minute expiry, an
 * empty capability list and storage plus sync flags. Locales, timezone offset and user agent are
 * captured from DateConstants when the event is constructed.
 */
package im.crisp.client.internal.outgoing;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.util.Collections;
import java.util.List;

public final class SessionJoinEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:join";
  @SerializedName("session_id")
  private final String sessionId;
  /**
   * 5 × 60 × 1000 = 300000 milliseconds, which still fits easily in an int.
   */
  @SerializedName("expire")
  private final int expire = 5 * 60 * 1000;  // 5min
  /**
   * Unlike session creation, joining declares no capabilities.
   */
  @SerializedName("capabilities")
  private final List<String> capabilities = Collections.emptyList();
  @SerializedName("locales")
  private final List<String> locales = DateConstants.getLocales();
  @SerializedName("storage")
  private final boolean storage = true;
  @SerializedName("sync")
  private final boolean sync = true;
  @SerializedName("timezone")
  private final int timezone = DateConstants.getTimezoneOffset();
  @SerializedName("useragent")
  private final String useragent = DateConstants.getUserAgent();

  public SessionJoinEvent(String sessionId) {
    this.eventName = EVENT_NAME;
    // Only the session id varies between instances.
    this.sessionId = sessionId;
  }
}
