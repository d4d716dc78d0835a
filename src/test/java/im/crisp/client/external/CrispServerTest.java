/*
 * Drives the public Crisp calls against the stub chat server and reads their effect back through
 * the operator desk and the server's session records. Each test starts the server with fresh
 * singletons, configures Crisp, often makes calls before any session exists, then opens
 * ChatActivity through ServerTestSupport and waits with await for the replayed or live calls to
 * land, since socket traffic arrives on other threads. The controller kept from openChat lets
 * tearDown destroy the chat before the server stops.
 */
package im.crisp.client.external;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.stubs.ChatServer;
import im.crisp.stubs.OperatorDesk;
import im.crisp.stubs.VisitorSession;

/**
 * The public calls of Crisp as an app makes them, with the chat open (ChatActivity) against the
 * replacement server, read back on the server side.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispServerTest {

    private ChatServer server;
    private OperatorDesk desk;
    /**
     * Set by openChat; stays null in tests that open no chat, which stopServer accepts.
     */
    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
        desk = server.operator();
    }

    @After
    public void tearDown() throws Exception {
        // Put back to WARN because one test raises it to INFO and resetSingletons does not restore
        // it.
        Crisp.setLogLevel(Logger.Level.WARN);
        // Destroys the open chat, if any, before the singletons are reset and the server stops.
        ServerTestSupport.stopServer(server, controller);
    }

    /** Opens the chat as the app does (Crisp configured by the test) and returns the joined session's id. */
    private String openChat() throws InterruptedException {
        controller = ServerTestSupport.openChat();
        return Crisp.getSessionIdentifier(controller.get());
    }

    @Test
    public void websiteAndTokenReachTheServerAChangedWebsiteDropsEarlierCallsAndTheIdIsTheServers() throws Exception {
        // Configuring an unknown website first makes the next configure a website change.
        Context app = ServerTestSupport.configure("other-website");
        assertTrue(Crisp.setUserEmail("early@example.com"));
        // Switching to the stub's website drops the email cached above; the nickname below is
        // cached after the change.
        Crisp.configure(app, server.getDefaultWebsiteId(), "token-1");
        Crisp.setUserNickname("Jane");
        // The same website again keeps the calls cached since the change
        Crisp.configure(app, server.getDefaultWebsiteId(), "token-1");
        // No session exists until the chat opens, so the id is still null.
        assertNull(Crisp.getSessionIdentifier(app));

        String sessionId = openChat();
        VisitorSession session = desk.latestSession();
        // The id the SDK reports is the one the server gave the session, and the website and token
        // match the last configure.
        assertEquals(session.getId(), sessionId);
        assertEquals(server.getDefaultWebsiteId(), session.getWebsiteId());
        assertEquals("token-1", session.getTokenId());
        // The email is replayed before the nickname: once the nickname is in, the email would be
        assertTrue(await(() -> "Jane".equals(session.getNickname())));
        // Null because the email was cached for the earlier website and dropped with it.
        assertNull(session.getEmail());
    }

    @Test
    public void identitySetBeforeAndAfterTheSessionLoadsReachesTheServer() throws Exception {
        ServerTestSupport.configure(server.getDefaultWebsiteId());
        // Malformed phone and avatar values are refused with false; valid ones return true and are
        // cached until the session loads.
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("not a url"));
        assertTrue(Crisp.setUserEmail("jane@example.com"));
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        Crisp.setUserNickname("Jane");
        VisitorSession session = desk.session(openChat());

        // An avatar URL on the stub server itself, accepted now that the session is live.
        String avatar = server.getBaseUrl() + "/avatar/jane.gif";
        assertTrue(Crisp.setUserAvatar(avatar));
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example"), "Rockets", null, null));
        assertTrue(Crisp.setUserEmail("jane.doe@example.com"));
        // Waits on the company and the new email, sent last; the other fields are checked once
        // these have arrived.
        assertTrue(await(() -> session.getCompany() != null && "jane.doe@example.com".equals(session.getEmail())));
        assertEquals("+33 6 12 34 56 78", session.getPhone());
        assertEquals("Jane", session.getNickname());
        assertEquals(avatar, session.getAvatar());
        // The company reaches the server as a JSON object keyed by name and url.
        assertEquals("Acme", session.getCompany().get("name").getAsString());
        assertEquals("https://acme.example", session.getCompany().get("url").getAsString());
    }

    @Test
    public void dataSegmentsAndEventsCachedBeforeTheSessionLoadsAreReplayedWithLaterOnes() throws Exception {
        ServerTestSupport.configure(server.getDefaultWebsiteId());
        // Data, segments and an event, all cached before the session exists.
        Crisp.setSessionString("plan", "gold");
        Crisp.setSessionSegments(Arrays.asList("lead", "trial"));
        // An overwrite drops the segments cached before it
        Crisp.setSessionSegment("customer", true);
        SessionEvent signup = new SessionEvent("signup", SessionEvent.Color.GREEN);
        signup.setString("source", "ad");
        Crisp.pushSessionEvent(signup);
        VisitorSession session = desk.session(openChat());
        // The cached calls are replayed on the socket's thread, events before segments: once the
        // event is on the server the replayed overwrite can no longer wipe the calls below
        assertTrue(await(() -> session.getEvents().size() == 1));

        Crisp.setSessionInt("seats", 3);
        Crisp.setSessionBool("paying", true);
        // Single-segment call without the overwrite flag, so it adds to customer rather than
        // replacing it.
        Crisp.setSessionSegment("vip");
        Crisp.pushSessionEvent(new SessionEvent("upgrade", SessionEvent.Color.BLUE));
        // The bus sends data and segments 6 s after the join, in one batch each
        assertTrue(await(() -> session.getData().size() == 3 && session.getSegments().size() == 2));
        // Three keys: plan cached before the join, seats and paying after; the segments are
        // customer then vip, lead and trial having been wiped by the overwrite.
        JsonObject data = session.getData();
        assertEquals("gold", data.get("plan").getAsString());
        assertEquals(3, data.get("seats").getAsInt());
        assertTrue(data.get("paying").getAsBoolean());
        assertEquals(Arrays.asList("customer", "vip"), session.getSegments());
        List<JsonObject> events = session.getEvents();
        // Events keep their push order, signup then upgrade, and carry their colour and data.
        assertEquals(Arrays.asList("signup", "upgrade"), events.stream().map(e -> e.get("name").getAsString()).collect(Collectors.toList()));
        assertEquals("green", events.get(0).get("color").getAsString());
        assertEquals("ad", events.get(0).getAsJsonObject("data").get("source").getAsString());
    }

    @Test
    public void resetChatSessionPurgesClosesTheChatAndTheNextChatStartsANewSession() throws Exception {
        Context app = ServerTestSupport.configure(server.getDefaultWebsiteId());
        String first = openChat();
        ChatActivity activity = controller.get();
        Crisp.resetChatSession(activity);
        // The app is asked to purge: the server erases the conversation, the chat closes and
        // resetSession(immediate) drops the cached session
        assertTrue(await(() -> desk.session(first).getPurgeCount() == 1 && activity.isFinishing()));
        // The cache holds no session and the public getter agrees.
        assertNull(CacheStore.getInstance().getSession());
        assertNull(Crisp.getSessionIdentifier(app));
        // The first chat is destroyed before a second one opens.
        controller.pause().stop().destroy();

        String second = openChat();
        assertNotEquals(first, second);
        // Two sessions on the server: the purged first one and the new one.
        assertEquals(2, server.getSessions().size());
    }

    @Test
    public void pushTokenSetOnceTheSessionLoadsIsRegisteredWithTheServer() throws Exception {
        Context app = ServerTestSupport.configure(server.getDefaultWebsiteId());
        Crisp.enableNotifications(app, true);
        // Dropped: there is no session to register it with yet
        Crisp.setPushToken(app, "early-token");
        VisitorSession session = desk.session(openChat());
        // Ignored while the socket is connected
        Crisp.enableNotifications(app, false);

        // Set once the session is live, so it gets registered.
        Crisp.setPushToken(app, "push-token-1");
        assertTrue(await(() -> "push-token-1".equals(session.getPushToken())));
        // Exactly one register event, so the early token was never sent.
        assertEquals(1, server.getReceivedEvents().stream().filter(e -> e.name.equals("notification:provider:register")).count());
    }

    @Test
    public void sentAndReceivedMessagesReachTheCallbackAndLibraryLogsReachTheLoggerFromItsLevel() throws Exception {
        // Copy-on-write lists, so await can read them on the test thread while callbacks and log
        // lines are added from other threads.
        List<Message> sent = new CopyOnWriteArrayList<>();
        List<Message> received = new CopyOnWriteArrayList<>();
        EventsCallback callback = new EventsCallback() {
            public void onSessionLoaded(@NonNull String sessionId) { }
            public void onChatOpened() { }
            public void onChatClosed() { }
            public void onMessageSent(@NonNull Message message) { sent.add(message); }
            public void onMessageReceived(@NonNull Message message) { received.add(message); }
        };
        List<Logger.Level> levels = new CopyOnWriteArrayList<>();
        // Records only the level of each line reaching the logger; throwables are ignored.
        Crisp.addLogger(new Logger() {
            public void log(@NonNull Level level, String tag, @NonNull String message) { levels.add(level); }
            public void log(String tag, @NonNull Throwable throwable) { }
        });
        // INFO lets info lines through and filters out debug ones; tearDown resets it.
        Crisp.setLogLevel(Logger.Level.INFO);
        Crisp.addCallback(callback);
        // The finally removes the callback even when an assertion fails, since resetSingletons
        // does not clear callbacks.
        try {
            ServerTestSupport.configure(server.getDefaultWebsiteId());
            String sessionId = openChat();
            ChatActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hello desk");
            activity.findViewById(R.id.crisp_sdk_send).performClick();
            assertTrue(await(() -> sent.size() == 1));
            // The desk answers on the session, which the chat reports through onMessageReceived.
            desk.sendText(sessionId, "Hello visitor");
            assertTrue(await(() -> received.size() == 1));
            assertEquals("Hello desk", ((TextContent) sent.get(0).getContent()).getText());
            assertEquals("Hello visitor", ((TextContent) received.get(0).getContent()).getText());
        } finally {
            Crisp.removeCallback(callback);
        }
        // The library's INFO lines (and socket.io's, its level set to match) arrive; its DEBUG ones don't
        assertTrue(levels.contains(Logger.Level.INFO));
        assertFalse(levels.contains(Logger.Level.DEBUG));
        // The socket.io client's java.util.logging logger is set to INFO to match the SDK level.
        assertEquals(java.util.logging.Level.INFO, java.util.logging.Logger.getLogger(io.socket.client.IO.class.getName()).getLevel());
    }
}
