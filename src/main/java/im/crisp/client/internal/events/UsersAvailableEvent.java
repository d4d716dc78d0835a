package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

/**
 * An event dispatched when availability of website users changes.
 * <p>If <code>true</code>, some users of the website is available for chatting.
 * Otherwise, none of the users of the website are available.</p>
 *
 */
public final class UsersAvailableEvent extends ErrorEvent {
    public static final String USERS_AVAILABLE_EVENT = "website:users:available";

    /**
     * Final and set only by the constructor; Gson can still overwrite it through reflection.
     */
    @SerializedName("available")
    private final boolean available;

    /**
     * Constructor for constructing a new {@link UsersAvailableEvent} object.
     *
     * @param available The availability state of users of the website (true = available)
     */
    public UsersAvailableEvent(boolean available) {
        // Set before the field, but order does not matter, since the two are independent.
        eventName = USERS_AVAILABLE_EVENT;
        this.available = available;
    }

    /**
     * Gets the users availability state of the website.
     *
     * @return The users availability state of the website
     */
    public boolean isAvailable() {
        return available;
    }
}
