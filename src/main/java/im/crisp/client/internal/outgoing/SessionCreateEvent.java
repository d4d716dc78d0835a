/*
 * Builds the session creation request. Field initializers run at construction, so locales,
 * timezone offset and user agent come from DateConstants and the website id from the CacheStore
 * singleton at that moment. The constructor adds the event name and a token that may be null.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.util.Collections;
import java.util.List;

public final class SessionCreateEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:create";
  @SerializedName("token_id")
  private final String tokenId;
  @SerializedName("website_domain")
  private final String websiteDomain = "android";
  /**
   * An immutable list with the single capability "call".
   */
  @SerializedName("capabilities")
  private final List<String> capabilities = Collections.singletonList("call");
  @SerializedName("locales")
  private final List<String> locales = DateConstants.getLocales();
  @SerializedName("timezone")
  private final int timezone = DateConstants.getTimezoneOffset();
  @SerializedName("useragent")
  private final String useragent = DateConstants.getUserAgent();
  /**
   * Read once, when the event is constructed; a later change in the cache does not alter an event
   * that already exists.
   */
  @SerializedName("website_id")
  private final String websiteId = CacheStore.getInstance().getWebsite();

  /**
   * @param tokenId Token identifier
   */
  public SessionCreateEvent(@Nullable String tokenId) {
    this.eventName = EVENT_NAME;
    // A null token is stored as null rather than replaced.
    this.tokenId = tokenId;
  }
}
