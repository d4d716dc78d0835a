package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * An event in which a message is being removed.
 * <p>The removed message is identified by its fingerprint.</p>
 *
 */
public final class MessageRemovedEvent extends ErrorEvent {
    public static final String MESSAGE_REMOVED_EVENT = "message:removed";

    /**
     * A primitive, so it stays 0 if the payload lacks "fingerprint".
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    public MessageRemovedEvent() {
        eventName = MESSAGE_REMOVED_EVENT;
    }

    /**
     * Gets the fingerprint id of the removed message.
     *
     * @return The message fingerprint id to be removed
     */
    public long getFingerprint() {
        return fingerprint;
    }
}
