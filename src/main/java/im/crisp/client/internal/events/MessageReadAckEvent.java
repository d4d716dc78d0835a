/*
 * Marks messages as read under the outgoing acknowledgement event name; it carries the website id,
 * the message origin and the fingerprints of the acknowledged messages, and exposes only the
 * fingerprint list.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.ErrorEvent;

import java.util.List;

/**
 * Messages read acknowledgement event, for marking messages as read.
 */
public final class MessageReadAckEvent extends ErrorEvent {
    public static final String READ_ACK_SEND_EVENT = "message:acknowledge:read:send";

    @SuppressWarnings("unused")
    @SerializedName("website_id")
    private String websiteId;
    @SerializedName("origin")
    private ChatMessage.Origin origin;
    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    private MessageReadAckEvent() {
        eventName = READ_ACK_SEND_EVENT;
    }

    /**
     * Returns the list as held, which is null when no "fingerprints" key was present.
     */
    public final List<Long> getFingerprints() {
        return fingerprints;
    }
}
