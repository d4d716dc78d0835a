/*
 * Builds a visitor's helpdesk autocomplete request. The public constructor chains to the private
 * one for the event name, then records the creation time and wraps the partial text with the
 * device's first locale in a nested "suggest" object.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.util.Date;
import java.util.List;

public final class HelpdeskArticleSuggestEvent extends BasicEvent {

  public static final String EVENT_NAME = "helpdesk:article:suggest";
  @SerializedName("from")
  private final String from = "visitor";
  /**
   * The creation time is what gets sent as "id".
   */
  @SerializedName("id")
  private Date timestamp;
  @SerializedName("suggest")
  private SuggestQuery suggest;

  private HelpdeskArticleSuggestEvent() {
    this.eventName = EVENT_NAME;
  }

  /**
   * @param part Autocomplete value
   */
  public HelpdeskArticleSuggestEvent(@NonNull String part) {
    // Sets the event name before the payload is filled in.
    this();
    this.timestamp = new Date();
    this.suggest = new SuggestQuery(part);
  }

  private static final class SuggestQuery {

    @SerializedName("part")
    private final String part;
    @SerializedName("locale")
    private final String locale;

    private SuggestQuery(@Nullable String part) {
      this.part = part;
      // With no locales the locale field is null; otherwise, for example, ["fr", "en"] sends "fr".
      List<String> locales = DateConstants.getLocales();
      this.locale = locales.isEmpty() ? null : locales.get(0);
    }
  }
}
