package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

import java.util.Date;

/**
 * ComposeEvent is an event dispatched when the operator of the chatbox, or us typing
 * <p>A started compose event expires after 3 minutes.</p>
 *
 */
public final class ComposeEvent extends ErrorEvent {
    public static final String COMPOSE_EVENT = "message:compose:received";
    /**
     * 180000 ms is 3 minutes.
     */
    public static final int COMPOSE_TIMEOUT_MS = 180000;

    /**
     * Compose event types:
     * <ul>
     * <li><strong>start</strong> - Composing started</li>
     * <li><strong>stop</strong> - Composing stopped</li>
     * </ul>
     */
    public enum ComposeType {
        @SerializedName("start")
        START,
        @SerializedName("stop")
        STOP
    }

    @Nullable
    @SerializedName("type")
    private ComposeType type;
    @Nullable
    @SerializedName("timestamp")
    private Date timestamp;

    private ComposeEvent() {
        eventName = COMPOSE_EVENT;
    }

    /**
     * Returns a {@link ComposeEvent} instance for a start state.
     *
     * @return The new ComposeEvent with start state
     */
    public static ComposeEvent createStart() {
        final ComposeEvent event = new ComposeEvent();
        event.timestamp = new Date();
        event.type = ComposeType.START;
        return event;
    }

    /**
     * Returns a {@link ComposeEvent} instance for a stop state.
     *
     * @return The new ComposeEvent with stop state
     */
    public static ComposeEvent createStop() {
        final ComposeEvent event = new ComposeEvent();
        event.timestamp = new Date();
        event.type = ComposeType.STOP;
        return event;
    }

    @NonNull
    public ComposeType getType() {
        // A missing or unknown type reads as STOP, so callers never see null.
        return type == null ? ComposeType.STOP : type;
    }

    /**
     * A ComposeEvent is considered expired if was ongoing for an allowed duration.
     *
     * @return True if Compose event is expired, false otherwise
     */
    public boolean isExpired() {
        final Date now = new Date();
        // Only a START with a timestamp can expire. For example, a start at t and now at t +
        // 180000 gives a difference of 180000, which is >= the timeout, so it is expired.
        return type == ComposeType.START && timestamp != null && now.getTime() - timestamp.getTime() >= COMPOSE_TIMEOUT_MS;
    }

    /**
     * Gets the remaining duration of the compose event.
     *
     * @return The remaining time of the compose event in millis
     */
    public long getRemainingMillis() {
        final Date now = new Date();
        // Goes negative once expired. For example, a start at t and now at t + 200000 gives
        // -20000. Gives 0 for STOP or when there is no timestamp.
        return type == ComposeType.START && timestamp != null ? timestamp.getTime() + COMPOSE_TIMEOUT_MS - now.getTime() : 0;
    }
}
