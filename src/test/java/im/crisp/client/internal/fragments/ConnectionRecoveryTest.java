package im.crisp.client.internal.fragments;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.stubs.ChatServer;

/**
 * The chat screen (ChatActivity) when the server goes away and comes back: the socket's loss shows
 * the offline state and the reconnect rejoins the same session; a session the server no longer
 * knows (invalid_session) is replaced by a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRecoveryTest {

    private ChatServer server;
    private ActivityController<ChatActivity> controller;

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server, controller);
    }

    private FragmentActivity openChat() throws Exception {
        controller = ServerTestSupport.openChat(server.getDefaultWebsiteId());
        return controller.get();
    }

    @Test
    public void lostServerShowsOfflineQueuesTheMessageAndReconnectRejoinsTheSession() throws Exception {
        // Started inside each test because the second test replaces the server partway through.
        server = ServerTestSupport.startServer();
        // The device reaches the internet (NetworkMonitor), so only the socket decides the offline banner
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Set before openChat, so the offline banner depends only on the socket.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        FragmentActivity activity = openChat();
        String session = Crisp.getSessionIdentifier(activity);
        View offlineBanner = activity.findViewById(R.id.crisp_sdk_banner_offline);

        // The server goes away: the offline banner shows and the session is no longer loaded
        server.stop();
        assertTrue(await(() -> offlineBanner.getVisibility() == View.VISIBLE));
        // While disconnected, no session identifier is reported.
        assertNull(Crisp.getSessionIdentifier(activity));

        // A message sent meanwhile waits for the next join
        ((EditText) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Sent while offline");
        // Sent with no socket. The final assertions show it is delivered after the rejoin.
        activity.findViewById(R.id.crisp_sdk_send).performClick();

        // Back up: the socket reconnects by itself (10 s back-off, ±50 %), rejoins the same session and sends the message
        server.start();
        // The back-off can reach 15 s (10 s plus 50 %), so a second await gives the rejoin more
        // time.
        assertTrue(await(() -> Crisp.getSessionIdentifier(activity) != null) || await(() -> Crisp.getSessionIdentifier(activity) != null));
        assertEquals(session, Crisp.getSessionIdentifier(activity));
        // The reconnect asks for the old session rather than creating a new one.
        assertEquals(session, server.awaitEvent("session:join", 0).payload.get("session_id").getAsString());
        assertTrue(await(() -> offlineBanner.getVisibility() == View.GONE && !server.getSession(session).getVisitorMessages().isEmpty()));
        assertTrue(server.getSession(session).getVisitorMessages().get(0).get("content").toString().contains("Sent while offline"));
    }

    @Test
    public void sessionUnknownToTheServerIsReplacedByANewOne() throws Exception {
        server = ServerTestSupport.startServer();
        String forgotten = Crisp.getSessionIdentifier(openChat());
        // The first screen is destroyed here. Setting controller to null keeps tearDown from
        // destroying it again.
        controller.pause().stop().destroy();
        controller = null;

        // A server that never saw the cached session answers its join with invalid_session
        ServerTestSupport.stopServer(server);
        // A new server starts with no sessions, so the cached session is unknown to it.
        server = ServerTestSupport.startServer();
        FragmentActivity activity = openChat();
        // The cached session is tried first. Only after it is refused is a new session created.
        assertEquals(forgotten, server.awaitEvent("session:join", 0).payload.get("session_id").getAsString());
        assertNotNull(server.awaitEvent("session:create", 0));
        String session = Crisp.getSessionIdentifier(activity);
        assertNotEquals(forgotten, session);
        assertEquals(session, server.getSessions().get(0).getId());
        // The refused session was never added; the new server holds only the replacement.
        assertEquals(1, server.getSessions().size());
    }
}
