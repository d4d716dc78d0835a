package im.crisp.client.internal.events;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * Event dispatched when the session feedback is requested.
 *
 */
public final class FeedbackRequestEvent extends ErrorEvent {
    public static final String SESSION_FEEDBACK_REQUEST_EVENT = "session:request:feedback";

    /**
     * Carries no body beyond the error field.
     */
    public FeedbackRequestEvent() {
        eventName = SESSION_FEEDBACK_REQUEST_EVENT;
    }
}
