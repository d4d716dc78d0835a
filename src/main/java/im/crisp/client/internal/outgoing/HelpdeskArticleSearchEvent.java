/*
 * Builds a visitor's helpdesk article search request. The public constructor first chains to the
 * private one, which sets the event name, then stamps the creation time and wraps the query with
 * the device's first locale in a nested "search" object.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.util.Date;
import java.util.List;

public final class HelpdeskArticleSearchEvent extends BasicEvent {

  public static final String EVENT_NAME = "helpdesk:article:search";
  @SerializedName("from")
  private final String from = "visitor";
  /**
   * The creation time is serialized under the "id" key, so each instance is identified by when it
   * was built.
   */
  @SerializedName("id")
  private Date timestamp;
  @SerializedName("search")
  private SearchQuery search;

  private HelpdeskArticleSearchEvent() {
    this.eventName = EVENT_NAME;
  }

  /**
   * @param query Search query value
   */
  public HelpdeskArticleSearchEvent(@NonNull String query) {
    // Must run first so the event name is set before the payload fields are filled.
    this();
    this.timestamp = new Date();
    this.search = new SearchQuery(query);
  }

  private static final class SearchQuery {

    @SerializedName("query")
    private final String query;
    @SerializedName("locale")
    private final String locale;

    private SearchQuery(@Nullable String query) {
      this.query = query;
      // Only the first locale is sent; an empty locale list gives a null locale instead of an
      // index failure.
      List<String> locales = DateConstants.getLocales();
      this.locale = locales.isEmpty() ? null : locales.get(0);
    }
  }
}
