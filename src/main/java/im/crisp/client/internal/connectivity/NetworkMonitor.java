package im.crisp.client.internal.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's network through {@link ConnectivityManager} and tells its listeners when
 * the device goes online or offline. The system callback is registered while there is at least one
 * listener; it needs the SDK's application context ({@link Crisp#getAppContext()}).
 */
public final class NetworkMonitor {

    /**
     * Told of each change of the device's network state, on a system thread.
     */
    public interface ConnectivityListener {
        void onOnline();

        void onOffline();
    }

    /**
     * The list is copy-on-write so onNetworkChanged can tell the listeners outside the lock while
     * others are added or removed. Each loop walks the list as it was when the loop started.
     */
    private static final CopyOnWriteArrayList<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    @Nullable
    private static ConnectivityManager.NetworkCallback networkCallback;
    @Nullable
    private static ConnectivityManager registeredManager;
    @Nullable
    private static Boolean lastOnline;

    /**
     * @return whether the device has a network connected to the internet.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static boolean isOnline(@NonNull Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // Below Android 6 getActiveNetwork does not exist, hence the NetworkInfo path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With no active network there are no capabilities, and the device counts as offline.
            final NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static synchronized void addConnectivityListener(@NonNull ConnectivityListener listener) {
        // addIfAbsent makes a second add of the same listener do nothing, so the callback is
        // registered only when the first listener arrives.
        if (listeners.addIfAbsent(listener) && listeners.size() == 1) {
            register();
        }
    }

    public static synchronized void removeConnectivityListener(@NonNull ConnectivityListener listener) {
        // The callback is unregistered only when the last listener leaves.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            unregister();
        }
    }

    @SuppressLint("MissingPermission")
    private static void register() {
        final Context context = Crisp.getAppContext();
        // Without the app context or the service nothing is registered. No later add retries until
        // the listener count drops to zero and rises again.
        if (context == null) return;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return;
        // The state at registration is the reference: only later changes are told.
        lastOnline = isOnline(context);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                onNetworkChanged(context);
            }

            @Override
            public void onLost(@NonNull Network network) {
                onNetworkChanged(context);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                onNetworkChanged(context);
            }
        };
        // Only networks with the internet capability are watched. The system calls back per
        // network, so one change can arrive several times, and onNetworkChanged filters out the
        // repeats.
        final NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        manager.registerNetworkCallback(request, networkCallback);
        registeredManager = manager;
    }

    private static void unregister() {
        if (registeredManager != null && networkCallback != null) {
            registeredManager.unregisterNetworkCallback(networkCallback);
        }
        // The last state is cleared so the next registration reads it afresh.
        registeredManager = null;
        networkCallback = null;
        lastOnline = null;
    }

    /**
     * Re-reads the state after any network event and tells the listeners only when it changed.
     */
    private static void onNetworkChanged(@NonNull Context context) {
        // The system is queried outside the lock; only the comparison with the last state needs
        // the lock.
        final boolean online = isOnline(context);
        synchronized (NetworkMonitor.class) {
            // For example, if the last state was online and the new one is too, nothing is told. A
            // null last state lets the change through.
            if (lastOnline != null && lastOnline == online) return;
            lastOnline = online;
        }
        // Listeners are called outside the lock, on the system's callback thread, so they may add
        // or remove listeners themselves.
        for (ConnectivityListener listener : listeners) {
            if (online) {
                listener.onOnline();
            } else {
                listener.onOffline();
            }
        }
    }
}
