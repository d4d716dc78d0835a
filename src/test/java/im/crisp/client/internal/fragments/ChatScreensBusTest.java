package im.crisp.client.internal.fragments;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.stubs.ChatServer;
import im.crisp.stubs.OperatorDesk;
import im.crisp.stubs.VisitorSession;

/**
 * The chat screens hosted as the program does (ChatActivity), with the socket carrying the
 * server's events into CrispBus: each event must reach the screen method whose body handles it;
 * and the compose box's own rules (smiley insertion, empty box and length limit).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensBusTest {

    private ChatServer server;
    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server, controller);
    }

    /** Opens the chat as the app does and waits until the session joined has reached the screen. */
    private FragmentActivity openChat() throws Exception {
        controller = ServerTestSupport.openChat(server.getDefaultWebsiteId());
        return controller.get();
    }

    @Test
    public void serverAndNetworkEventsReachTheScreensThatHandleThem() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        // The device is online before the chat opens. Only the setInternet calls below can then
        // move the offline banner.
        setInternet(connectivity, network, true);
        FragmentActivity activity = openChat();
        String session = Crisp.getSessionIdentifier(activity);
        OperatorDesk desk = server.operator();
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        MessageListAdapter rows = (MessageListAdapter) list.getAdapter();

        // Operator typing: the typing row (-10003) is in the message list
        desk.showTyping(session, true);
        // Server events arrive asynchronously, so every check polls with await.
        assertTrue(await(() -> rows.getPositionById(-10003L) >= 0));

        // Message received: its row is listed and the typing row is withdrawn
        long fingerprint = desk.sendText(session, "Hello from the desk").get("fingerprint").getAsLong();
        // Message rows use the message's fingerprint as their id.
        assertTrue(await(() -> rows.getPositionById(fingerprint) >= 0 && rows.getPositionById(-10003L) < 0));

        // Feedback request: the rating row (-10005) is listed and the compose box offers feedback
        desk.requestFeedback(session);
        // Looked up before the request arrives: the button already exists and only its visibility
        // changes.
        View feedbackButton = activity.findViewById(R.id.crisp_sdk_feedback_button);
        assertTrue(await(() -> rows.getPositionById(-10005L) >= 0 && feedbackButton.getVisibility() == View.VISIBLE));

        // The network lost and back (NetworkMonitor): the offline banner shows, then hides
        View offlineBanner = activity.findViewById(R.id.crisp_sdk_banner_offline);
        // Offline means capabilities with no INTERNET capability, and every registered callback
        // gets onLost.
        setInternet(connectivity, network, false);
        assertTrue(await(() -> offlineBanner.getVisibility() == View.VISIBLE));
        setInternet(connectivity, network, true);
        assertTrue(await(() -> offlineBanner.getVisibility() == View.GONE));
    }

    @Test
    public void composeBoxInsertsAPickedSmileyAndSendsOnlyWithinTheLimit() throws Exception {
        FragmentActivity activity = openChat();
        EditText input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        View send = activity.findViewById(R.id.crisp_sdk_send);
        CompoundButton smileyButton = activity.findViewById(R.id.crisp_sdk_smiley_button);
        // An empty compose box can't be sent
        assertFalse(send.isEnabled());

        // The smiley panel lists every smiley, each with its image
        smileyButton.performClick();
        // The panel is built after the click. Until its first row is laid out,
        // findViewHolderForAdapterPosition returns null.
        assertTrue(await(() -> {
            RecyclerView smileys = activity.findViewById(R.id.crisp_sdk_smileys_recycler);
            return smileys != null && smileys.findViewHolderForAdapterPosition(0) != null;
        }));
        RecyclerView smileys = activity.findViewById(R.id.crisp_sdk_smileys_recycler);
        assertEquals(ChatEvent.getList().size(), smileys.getAdapter().getItemCount());
        for (ChatEvent smiley : ChatEvent.getList()) {
            // The smiley's name is the failure message. A resource id of 0 means no drawable was
            // found.
            assertNotEquals(smiley.name(), 0, smiley.getDrawableResId(activity));
        }

        // Picking one inserts its text in the compose box and closes the panel
        ChatEvent picked = ChatEvent.getList().get(1);
        smileys.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.crisp_sdk_smiley_img).performClick();
        // The empty box receives the smiley's text padded with one space on each side, and the
        // panel's toggle is unchecked.
        assertTrue(await(() -> input.getText().toString().equals(" " + picked.toText() + " ") && !smileyButton.isChecked()));

        // CharCounterWatcher: the send button is enabled only within the length limit
        StringBuilder text = new StringBuilder();
        // 10000 characters is the edge: 10000 leaves send enabled, 10001 disables it.
        for (int i = 0; i < 10000; i++) {
            text.append('a');
        }
        input.setText(text + "a");
        assertFalse(send.isEnabled());
        input.setText(text);
        assertTrue(send.isEnabled());

        // Emptied again, a tap on send sends nothing: the next text is the server's first message
        input.setText("");
        // A real down/up pair at (1,1) goes through the view's touch handling. Idling the main
        // looper runs any click posted from it before the box is filled again.
        long now = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        input.setText("Bonjour");
        send.performClick();
        VisitorSession session = server.getSession(Crisp.getSessionIdentifier(activity));
        // The first visitor message must be "Bonjour", which proves the tap on the empty box sent
        // nothing.
        assertTrue(await(() -> session.getVisitorMessages().size() > 0));
        assertTrue(session.getVisitorMessages().get(0).get("content").toString().contains("Bonjour"));
    }

    /** Sets whether the network reaches the internet and tells the registered network callbacks. */
    private static void setInternet(ConnectivityManager connectivity, Network network, boolean online) {
        // A new capabilities object each time, so going offline leaves no INTERNET capability
        // behind.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // The callbacks are told by hand after the capabilities change, using the same network the
        // chat was opened with.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (online) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }
}
