package im.crisp.client.internal.events;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * Confirmation of a storage sync update sent to the client.
 *
 */
public final class StorageSyncEvent extends ErrorEvent {
    public static final String STORAGE_SYNC_UPDATED_EVENT = "storage:sync:updated";

    /**
     * Only sets the name; the body is not read.
     */
    public StorageSyncEvent() {
        // The name is the only field set; a received body fills nothing.
        eventName = STORAGE_SYNC_UPDATED_EVENT;
    }
}
