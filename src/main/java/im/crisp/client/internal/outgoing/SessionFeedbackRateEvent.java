/*
 * Submits a session rating by wrapping the star count and comment into a Rating sent under
 * "rating".
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.model.Rating;

public final class SessionFeedbackRateEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:feedback:rate";
  @SerializedName("rating")
  private final Rating rating;

  /**
   * @param stars Count of stars
   * @param text  Comment
   */
  public SessionFeedbackRateEvent(int stars, @NonNull String text) {
    this.eventName = EVENT_NAME;
    // The star count is passed on unchecked, so any value the caller gives reaches Rating.
    this.rating = new Rating(stars, text);
  }
}
