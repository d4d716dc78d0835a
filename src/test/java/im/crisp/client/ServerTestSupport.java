package im.crisp.client;

import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.SessionResetTask;
import im.crisp.client.internal.attachment.LoadingDialog;
import im.crisp.client.internal.bus.ChatSocket;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.settings.SettingsLoader;
import im.crisp.stubs.ChatServer;

import static org.junit.Assert.assertTrue;

/**
 * Shared set-up for tests that run the library against the replacement chat server in stubs/:
 * {@link #startServer()} resets the library's singletons, starts a {@link ChatServer} on port 80
 * and points SettingsLoader at it; {@link #stopServer} undoes all of it. {@link #configure} calls
 * the public Crisp.configure with the test application, {@link #openChat} opens ChatActivity once
 * the session has joined, and {@link #await} idles the main looper until a condition holds or a
 * deadline passes (socket events arrive on other threads).
 */
public final class ServerTestSupport {

    /**
     * Generous, because joining waits on the server, the socket threads and the main looper in
     * turn.
     */
    public static final long TIMEOUT_MS = 20000;

    private ServerTestSupport() {
    }

    public static ChatServer startServer() throws Exception {
        // Cleared before starting, so nothing left by an earlier test talks to the new server.
        resetSingletons();
        ChatServer server = new ChatServer();
        server.start();
        // Set after start, once the server's base URL is known.
        SettingsLoader.setApiUrl(server.getBaseUrl());
        return server;
    }

    public static void stopServer(ChatServer server) throws Exception {
        // The socket is disconnected while the server is still up, and the URL is cleared before
        // the server stops.
        resetSingletons();
        SettingsLoader.setApiUrl(null);
        if (server != null) {
            server.stop();
        }
    }

    /** Destroys the chat opened by the test, if any, then stops the server as above. */
    public static void stopServer(ChatServer server, ActivityController<?> controller) throws Exception {
        if (controller != null) {
            // Destroyed before the reset, so the screen closes against the singletons it used.
            controller.pause().stop().destroy();
        }
        stopServer(server);
    }

    public static Context configure(String websiteId) throws Exception {
        // A debounced task of an earlier test's screen that ran while CacheStore was forgotten
        // leaves ChatSocket's initialisation flag set: this is where the app starts afresh
        set(ChatSocket.class, "initializing", false);
        ((List<?>) get(ChatSocket.class, "pendingCallbacks")).clear();
        Context context = RuntimeEnvironment.getApplication();
        Crisp.configure(context, websiteId);
        return context;
    }

    /** Configures Crisp for the website, then opens the chat as {@link #openChat()} does. */
    public static ActivityController<ChatActivity> openChat(String websiteId) throws Exception {
        configure(websiteId);
        return openChat();
    }

    /**
     * Opens the chat as the app does and waits until the session joined has reached the screen:
     * the session has loaded and ContentFragment has dismissed its loading dialog (it goes after the
     * cached calls are replayed on the socket's thread, which later calls from the test's thread
     * would otherwise race).
     */
    public static ActivityController<ChatActivity> openChat() throws InterruptedException {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        assertTrue(await(() -> Crisp.getSessionIdentifier(activity) != null
                && !(activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog") instanceof LoadingDialog)));
        return controller;
    }

    /** Idles the main looper until the condition holds; false when TIMEOUT_MS passed first. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Robolectric does not run posted main-thread work by itself. Each pass runs what the
            // socket threads have posted so far.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Polls every 20 ms, so there are at most about 1000 passes before TIMEOUT_MS runs
            // out.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Disconnects the shared socket and forgets the singletons (ChatSocket, CrispBus, CacheStore,
     * the running SessionResetTask) and Crisp's connection flags, so that each test starts afresh.
     */
    public static void resetSingletons() throws Exception {
        Object socket = get(ChatSocket.class, "instance");
        if (socket != null) {
            // disconnect is not public, hence the reflection. It runs before the instance is
            // dropped, so no connected socket is left without a reference.
            Method disconnect = ChatSocket.class.getDeclaredMethod("disconnect");
            disconnect.setAccessible(true);
            disconnect.invoke(socket);
        }
        set(ChatSocket.class, "instance", null);
        set(ChatSocket.class, "initializing", false);
        ((List<?>) get(ChatSocket.class, "pendingCallbacks")).clear();
        set(CrispBus.class, "instance", null);
        set(CacheStore.class, "instance", null);
        set(SessionResetTask.class, "running", null);
        set(Crisp.class, "socketConnected", false);
        set(Crisp.class, "sessionLoaded", false);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only: the null receiver fails for instance fields.
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
