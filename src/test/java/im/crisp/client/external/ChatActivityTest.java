/*
 * Opens ChatActivity as an app would, after Crisp.configure, against the stub server started fresh
 * for each test, and checks the screen and the order of the host's EventsCallback calls. setUp
 * registers the callback and tearDown removes it before stopping the server, while each test
 * destroys its own controller. One test joins a website with its own theme, the other starts with
 * the server down and retries from the startup error dialog.
 */
package im.crisp.client.external;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.attachment.LoadingDialog;
import im.crisp.client.internal.attachment.StartupErrorDialog;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.stubs.ChatServer;

/**
 * Opening the chat as an app does: Crisp.configure, then ChatActivity against the replacement
 * server, with the host's EventsCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Short tags of the callbacks in arrival order, in a synchronized list because await reads it
     * on the test thread while callbacks add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only session loaded, chat opened and chat closed are recorded; the message callbacks do
     * nothing.
     */
    private final EventsCallback callback = new EventsCallback() {
        public void onSessionLoaded(@NonNull String sessionId) { events.add("loaded"); }
        public void onChatOpened() { events.add("opened"); }
        public void onChatClosed() { events.add("closed"); }
        public void onMessageSent(@NonNull Message message) { }
        public void onMessageReceived(@NonNull Message message) { }
    };
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
        // Added before any chat opens so the opened callback cannot be missed.
        Crisp.addCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        Crisp.removeCallback(callback);
        ServerTestSupport.stopServer(server);
    }

    @Test
    public void chatOpensJoinsTheSessionAndClosesWithTheHostsCallbacks() throws Exception {
        // A website whose colour is not the default one: its settings recreate the screen in its theme
        ServerTestSupport.configure(server.getData().websiteIds().get(1));
        // setup() drives the activity through create, start and resume.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();

        // The session joins: the loading dialog goes, the welcome message is listed, the compose
        // box shows, the title is the website's
        assertTrue(await(() -> {
            // Read inside each poll rather than once, as the screen may be recreated in the
            // website's theme.
            ChatActivity shown = controller.get();
            RecyclerView list = shown.findViewById(R.id.crisp_sdk_fragment_messages);
            // The welcome message counts as listed once the adapter finds a position of zero or
            // more for its id.
            return events.contains("loaded")
                    && !(shown.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog") instanceof LoadingDialog)
                    && list != null && ((MessageListAdapter) list.getAdapter()).getPositionById(-10001L) >= 0;
        }));
        ChatActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.crisp_sdk_compose_input_edittext).isShown());
        assertEquals("Example Test Website", activity.getTitle().toString());
        // Opened is reported a single time even though the screen is recreated in the website's
        // theme.
        assertEquals(1, Collections.frequency(events, "opened"));

        controller.pause().stop().destroy();
        // Destroying the chat reports closed as the last callback.
        assertEquals("closed", events.get(events.size() - 1));
    }

    @Test
    public void withTheServerStoppedTheStartupErrorShowsAndRetryJoins() throws Exception {
        // Stopped before configure so the first join cannot reach the server.
        server.stop();
        ServerTestSupport.configure(server.getDefaultWebsiteId());
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity activity = controller.get();
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog") instanceof StartupErrorDialog));
        // Only opened has been reported: no session has loaded and the chat stays open.
        assertEquals(List.of("opened"), events);

        // Retry once the server is up: the dialog goes and the session joins
        server.start();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog");
        ((AlertDialog) ((StartupErrorDialog) dialog).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retrying joins: loaded arrives and the error dialog is gone.
        assertTrue(await(() -> events.contains("loaded")
                && !(activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog") instanceof StartupErrorDialog)));
        controller.pause().stop().destroy();
    }
}
