package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * Events emitted when a session ID is successfully created.
 *
 */
public final class SessionCreatedEvent extends ErrorEvent {
    public static final String SESSION_CREATED_EVENT = "session:created";

    /**
     * Null when the payload has no "session_id".
     */
    @SerializedName("session_id")
    private String sessionId;

    public SessionCreatedEvent() {
        eventName = SESSION_CREATED_EVENT;
    }

    /**
     * Gets the session ID created.
     *
     * @return The session ID
     */
    public final String getSessionId() {
        return sessionId;
    }
}
