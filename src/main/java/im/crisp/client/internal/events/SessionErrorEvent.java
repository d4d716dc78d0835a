package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * Events emitted when a session error is received.
 *
 */
public final class SessionErrorEvent extends ErrorEvent {
    public static final String SESSION_ERROR_EVENT = "session:error";

    @SerializedName("type")
    private String type;
    @SuppressWarnings("unused")
    @SerializedName("value")
    private String value;

    public SessionErrorEvent() {
        eventName = SESSION_ERROR_EVENT;
    }

    // The error type becomes the reported error.
    @Override
    public String getError() {
        // Also overwrites the inherited error field with type, so a separate "error" value is
        // replaced and gets lost.
        return error = type;
    }
}
