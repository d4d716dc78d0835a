package im.crisp.client.external;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.ChatSocket;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.outgoing.NotificationUnregisterEvent;

/**
 * Remote session reset: joins the cached session over the socket, unregisters the push token from
 * it, then resets the cache. When the socket cannot be had or fails, the cache is reset locally
 * only.
 */
public final class SessionResetTask implements ChatSocket.InstanceCallback, ChatSocket.Listener {

    private static final String TAG = "Crisp";

    /**
     * The socket holds its listeners weakly, so the running task is held here until it ends.
     */
    private static SessionResetTask running;

    @NonNull
    private final String pushTokenId;
    @NonNull
    private final CacheStore cache;
    private ChatSocket socket;

    public SessionResetTask(@NonNull String pushTokenId, @NonNull CacheStore cache) {
        this.pushTokenId = pushTokenId;
        this.cache = cache;
    }

    @Override
    public void onReady(@NonNull ChatSocket instance) {
        socket = instance;
        // Both fields are set before addListener, since the joined session may be replayed during
        // that call and reach onAction and finish at once. finish then clears running instead of
        // being overwritten afterwards.
        running = this;
        // Connects if no one else holds the socket; the cached session is then joined, or replayed
        // at once when it already is.
        instance.addListener(this);
    }

    @Override
    public void onUnavailable(@NonNull Throwable throwable) {
        // Without a socket the push token stays registered, and only the local cache is reset.
        Crisp.logError(TAG, throwable);
        finish();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onError(@NonNull Throwable throwable) {
        Crisp.logError(TAG, throwable);
        finish();
    }

    @Override
    public void onAction(@NonNull ErrorEvent action) {
        if (action instanceof SessionJoinedEvent) {
            // The unregister is sent before finish, which resets the cached session. Other actions
            // are ignored until the session is joined.
            socket.emitAction(new NotificationUnregisterEvent(pushTokenId));
            finish();
        }
    }

    private void finish() {
        cache.resetSession();
        // socket is null when it was never had, that is when onUnavailable came before onReady.
        if (socket != null) {
            socket.removeListener(this);
        }
        running = null;
    }
}
