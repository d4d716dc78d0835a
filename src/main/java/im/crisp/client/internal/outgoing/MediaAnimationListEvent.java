/*
 * Builds a request for the first page of animations that match a search text. The public
 * constructor chains to the private one for the event name, records the creation time and wraps
 * the query in a nested "list" object.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

import java.util.Date;

public final class MediaAnimationListEvent extends BasicEvent {

  public static final String EVENT_NAME = "media:animation:list";
  @SerializedName("from")
  private final String from = "visitor";
  @SerializedName("id")
  private Date timestamp;
  @SerializedName("list")
  private AnimationListQuery list;

  private MediaAnimationListEvent() {
    this.eventName = EVENT_NAME;
  }

  /**
   * @param query Search query value
   */
  public MediaAnimationListEvent(@NonNull String query) {
    this();
    this.timestamp = new Date();
    // An empty query is passed on as null rather than "", so an empty search carries no query
    // text.
    if (query.length() <= 0) query = null;
    this.list = new AnimationListQuery(query);
  }

  private static final class AnimationListQuery {

    @SerializedName("query")
    private final String query;
    /**
     * Only page 1 is ever requested; no constructor takes a page number.
     */
    @SerializedName("page")
    private final int page = 1;

    private AnimationListQuery(@Nullable String query) {
      this.query = query;
    }
  }
}
