package im.crisp.client.external.notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;

/**
 * Push notifications of the chat.
 * <p>
 * STAND-IN: the platform's push service, which would issue this device's push token, is not part
 * of this build. {@link #requestToken(TokenCallback)} therefore has no token to fetch and always
 * answers null; the host app obtains its token itself and hands it in with
 * {@link Crisp#setPushToken(Context, String)}. The rest (the notification settings check, the
 * notification channel, sending a token to the chat server) is real.
 */
public final class CrispNotificationClient {

    /**
     * Each website gets its own channel, whose id is this prefix plus the website id. Changing the
     * prefix creates new channels and leaves the old ones on the device.
     */
    private static final String CHANNEL_ID_PREFIX = "crisp_sdk_";

    /**
     * Whether notifications are enabled for the configured website, as set with
     * {@link Crisp#enableNotifications(Context, boolean)}.
     */
    public static boolean isEnabled() {
        // Before the cache has been created with a context there is no instance, and notifications
        // count as disabled.
        final CacheStore cache = CacheStore.getInstance();
        return cache != null && cache.isNotificationEnabled();
    }

    /**
     * Whether the user lets this app post notifications (the system settings, and on Android 13
     * and later the POST_NOTIFICATIONS permission).
     */
    public static boolean areNotificationsEnabled(@NonNull final Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Creates the notification channel of the website, or renames it after the website.
     */
    public static void updateChannel(@NonNull final Context context, @NonNull final String websiteId,
                                      @Nullable final String website) {
        // On Android 8 and later a channel's importance is fixed once created. Calling again with
        // the same id only renames it, and the user's own channel settings stay. Below Android 8
        // there are no channels, and the call does nothing.
        final NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
                CHANNEL_ID_PREFIX + websiteId, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(website)
                .build();
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    /**
     * Asks the push service for this device's token. Stand-in: no push service is available, so
     * the callback gets null (see the class comment).
     */
    public static void requestToken(@NonNull final TokenCallback callback) {
        Crisp.log(Logger.Level.INFO, "Crisp", "No push service available, use Crisp.setPushToken to hand in a push token");
        // The callback runs at once, on the calling thread, with a null token. Callers have to
        // handle null.
        callback.onToken(null);
    }

    /**
     * Stores the push token and registers it with the chat server for the current session.
     */
    public static void sendTokenToCrisp(@NonNull final Context context, @NonNull final String token) {
        CacheStore.getInstance(context.getApplicationContext()).setNotificationToken(token);
        CrispBus.getInstance().sendNotificationToken(context, token);
    }

    /**
     * Receives the token {@link #requestToken(TokenCallback)} asked for.
     */
    public interface TokenCallback {
        void onToken(@Nullable String token);
    }

    /**
     * Where the notification prompt of the session stands.
     */
    public enum NotificationStatus {
        /**
         * The prompt moves from NONE to ASKED to REPLIED. Only REPLIED keeps ChatMessage from
         * building the notification prompt again.
         */
        NONE,
        ASKED,
        REPLIED
    }
}
