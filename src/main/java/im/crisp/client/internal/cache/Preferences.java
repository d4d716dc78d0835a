package im.crisp.client.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.config.Config;

/**
 * Preferences cache mechanism of the SDK.
 */
public final class Preferences {

    /**
     * The unique file name to store the simple key-value pairs of preferences.
     */
    private static final String PREFERENCES_NAME = Config.BASE_PACKAGE
            + ".internal.cache.Preferences";

    /**
     * Key constant for storing the notification-channel version preference.
     */
    private static final String NOTIFICATION_CHANNEL_VERSION_PREFIX = Config.BASE_PACKAGE
            + ".internal.cache.Preferences.NOTIFICATION_CHANNEL_VERSION_PREFERENCE_";
    
    /**
     * Single class instance reference.
     */
    @Nullable
    private static Preferences instance;

    /**
     * Reference to the shared-preferences file for later transactions.
     */
    @NonNull
    private final SharedPreferences preferences;

    /**
     * Hidden constructor of the Preferences class.
     *
     * @param applicationContext Android context for accessing files app-wide.
     */
    private Preferences(@NonNull Context applicationContext) {
        // The file name is derived from the base package, so every instance in the process shares
        // one preferences file; MODE_PRIVATE keeps it readable only by this app.
        preferences = applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lazy-loading singleton for the Preferences class.
     *
     * @param applicationContext Android context for accessing files app-wide.
     *
     * @return The unique instance of this class.
     */
    @NonNull
    public static Preferences getInstance(@NonNull Context applicationContext) {
        // The check and assignment are not synchronized, so two threads entering at once can each
        // build an instance; both wrap the same named file, so reads still agree.
        if (instance == null) {
            instance = new Preferences(applicationContext);
        }

        return instance;
    }

    /**
     * Retrieves the stored notification-channel version value.
     *
     * @param channelId Identifier for specific notification-channel.
     *
     * @return Version of the notification channel.
     */
    public int getNotificationChannelVersion(@NonNull String channelId) {
        // A channel that was never stored reads as version 0, so callers can treat 0 as "not yet
        // created".
        return preferences.getInt(NOTIFICATION_CHANNEL_VERSION_PREFIX + channelId, 0);
    }

    /**
     * Stores the specified notification-channel version.
     *
     * @param channelId Identifier for specific notification-channel.
     * @param version   The notification-channel version to store.
     */
    public void setNotificationChannelVersion(@NonNull String channelId, int version) {
        // Each channel gets its own key, e.g. channel "chat" becomes the prefix followed by
        // "chat".
        String key = NOTIFICATION_CHANNEL_VERSION_PREFIX + channelId;
        // apply() writes to disk asynchronously, so a crash right after this call may lose the new
        // version.
        preferences.edit().putInt(key, version).apply();
    }
}
