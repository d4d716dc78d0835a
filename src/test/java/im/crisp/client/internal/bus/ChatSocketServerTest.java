/*
 * Runs ChatSocket against a local ChatServer stub, started before each test and stopped after it.
 * The nested Recorder obtains the socket through ChatSocket.getInstance and waits until it is
 * either ready or unavailable. It then registers as listener and waits for a SessionJoinedEvent.
 * The tests check three things: that settings are loaded and cached for the configured website and
 * a session is created and joined; that an unknown website id fails with SdkException unless
 * settings from an earlier load are cached; and that resetting a session with a stored push token
 * sends notification:provider:unregister before the cached session is cleared.
 */
package im.crisp.client.internal.bus;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.exception.SdkException;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.settings.SettingsLoader;
import im.crisp.stubs.ChatServer;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatSocketServerTest {

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server);
    }

    /** Held by the test: the socket holds its listeners weakly. */
    static final class Recorder implements ChatSocket.InstanceCallback, ChatSocket.Listener {
        /**
         * Written from the socket's callbacks and read by the test thread while it polls through
         * await.
         */
        volatile ChatSocket socket;
        volatile Throwable unavailable;
        volatile SessionJoinedEvent joined;

        @Override
        public void onReady(@NonNull ChatSocket instance) {
            socket = instance;
        }

        @Override
        public void onUnavailable(@NonNull Throwable throwable) {
            unavailable = throwable;
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
        }

        @Override
        public void onAction(@NonNull ErrorEvent action) {
            // Only the session join is kept; other actions are ignored.
            if (action instanceof SessionJoinedEvent) {
                joined = (SessionJoinedEvent) action;
            }
        }

        Recorder start() throws InterruptedException {
            ChatSocket.getInstance(this);
            // Either outcome ends the wait; callers then check which one happened.
            assertTrue(await(() -> socket != null || unavailable != null));
            return this;
        }

        void join() throws InterruptedException {
            // join presumes start succeeded; a recorded failure fails this assertion rather than a
            // null socket failing the next line.
            assertNull(unavailable);
            socket.addListener(this);
            assertTrue(await(() -> joined != null));
        }
    }

    @Test
    public void loadsSettingsAndJoinsSessionOfWebsite() throws Exception {
        String website = server.getDefaultWebsiteId();
        ServerTestSupport.configure(website);
        Recorder recorder = new Recorder().start();

        SettingsEvent cached = CacheStore.getInstance().getSettings();
        assertEquals(website, cached.getWebsiteId());
        // The socket URL comes from the loaded settings, so it must be the stub's own URL.
        assertEquals(server.getSocketUrl(), cached.getSocketUrl().toString());

        recorder.join();
        String sessionId = recorder.joined.getSessionId();
        // The server confirms the same session: it belongs to the website, and the session:create
        // and session:join events carry the website id and the joined session id.
        assertEquals(website, server.getSession(sessionId).getWebsiteId());
        assertEquals(website, server.awaitEvent("session:create", 0).payload.get("website_id").getAsString());
        assertEquals(sessionId, server.awaitEvent("session:join", 0).payload.get("session_id").getAsString());
        assertEquals(sessionId, CacheStore.getInstance().getSession().getSessionId());

        // Settings of a website with the helpdesk link on but no channels set up: no helpdesk
        SettingsEvent noChannels = BaseEvent.fromJsonObject(new JSONObject("{\"websiteID\":\"w1\",\"website\":\"Shop\","
                + "\"socketURL\":\"http://127.0.0.1\",\"settings\":{\"helpdesk_link\":true}}"), SettingsEvent.class);
        // Parsed directly with no server involved: helpdesk_link alone turns on neither helpdesk
        // mode.
        assertFalse(noChannels.isHelpdeskEnabled() || noChannels.isHelpdeskOnly());
    }

    @Test
    public void unknownWebsiteFailsUnlessSettingsAreCached() throws Exception {
        ServerTestSupport.configure("unknown-website");
        Recorder refused = new Recorder().start();
        // An id the stub doesn't know ends in onUnavailable with the INVALID_WEBSITE_ID message.
        assertTrue(refused.unavailable instanceof SdkException);
        assertEquals(SdkException.INVALID_WEBSITE_ID, refused.unavailable.getMessage());

        // Settings cached by an earlier load start the chat when the server refuses the website.
        ServerTestSupport.resetSingletons();
        String website = server.getDefaultWebsiteId();
        ServerTestSupport.configure(website);
        // A successful start with the real website fills the settings cache, which outlives
        // resetSingletons.
        new Recorder().start();
        ServerTestSupport.resetSingletons();
        // With the settings API pointed at a failing path, the next start can only use the cached
        // settings.
        SettingsLoader.setApiUrl(server.getBaseUrl() + "/gone");
        ServerTestSupport.configure(website);
        Recorder offline = new Recorder().start();
        // The join still works, and the session it joins belongs to the website.
        offline.join();
        assertEquals(website, server.getSession(offline.joined.getSessionId()).getWebsiteId());
    }

    @Test
    public void resetWithPushTokenAndCachedSessionGoesThroughSocket() throws Exception {
        Context context = ServerTestSupport.configure(server.getDefaultWebsiteId());
        Recorder recorder = new Recorder().start();
        recorder.join();
        // The push service hands its token in, and the app is started again later.
        CrispNotificationClient.sendTokenToCrisp(context, "push-token-1");
        // Singletons are dropped before the reset, so the unregister must come from a new socket
        // built from what is cached.
        ServerTestSupport.resetSingletons();

        Crisp.resetSession(context, false);
        // The event arrives asynchronously, so the test waits for it before awaitEvent fetches it.
        assertTrue(await(() -> server.getReceivedEvents().stream().anyMatch(e -> e.name.equals("notification:provider:unregister"))));
        ChatServer.ReceivedEvent unregister = server.awaitEvent("notification:provider:unregister", 0);
        // The unregister carries the old session id and the token handed in above.
        assertEquals(recorder.joined.getSessionId(), unregister.sessionId);
        assertEquals("push-token-1", unregister.payload.get("notification_id").getAsString());
        assertTrue(await(() -> CacheStore.getInstance().getSession() == null));
    }
}
