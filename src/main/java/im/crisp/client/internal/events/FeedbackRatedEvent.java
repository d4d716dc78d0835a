/*
 * Confirms a session rating: Gson fills the rating from the "rating" key, and the public
 * constructor fixes the event name and also lets callers build an instance directly.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.model.Rating;

/**
 * Rating feedback confirmation sent to the client.
 *
 */
public final class FeedbackRatedEvent extends ErrorEvent {
    public static final String SESSION_FEEDBACK_RATED_EVENT = "session:feedback:rated";

    @SuppressWarnings("unused")
    @SerializedName("rating")
    private Rating rating;

    public FeedbackRatedEvent() {
        eventName = SESSION_FEEDBACK_RATED_EVENT;
    }
}
