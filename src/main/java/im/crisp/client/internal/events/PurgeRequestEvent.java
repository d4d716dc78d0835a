/*
 * Signals a session purge request; it carries no data beyond the fixed event name and an inherited
 * error.
 */
package im.crisp.client.internal.events;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * Purge request event.
 *
 */
public final class PurgeRequestEvent extends ErrorEvent {
    public static final String SESSION_PURGE_REQUEST_EVENT = "session:request:purge";

    public PurgeRequestEvent() {
        eventName = SESSION_PURGE_REQUEST_EVENT;
    }
}
