package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

/**
 * Base ErrorEvent for errored events allowing for an error attribute.
 */
public abstract class ErrorEvent extends BaseEvent {
    /**
     * Set only when the payload carries an "error" key; null otherwise.
     */
    @SerializedName("error")
    protected String error;

    /**
     * Gets the error that was reported for that event.
     *
     * @return The error string
     */
    public String getError() {
        return error;
    }
}
