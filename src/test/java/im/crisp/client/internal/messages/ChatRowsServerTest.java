/*
 * Drives ChatActivity under Robolectric against a ChatServer started for each test, acting as the
 * visitor through the views and as the operator through OperatorDesk, then checks both the rows
 * the RecyclerView shows and what the server's session recorded. openChat has to run first in each
 * test: it configures the app, opens the activity and fills the session, list and adapter fields
 * that every helper reads. row and item poll with await until a holder is laid out, because server
 * events and layout arrive asynchronously. cachedIds snapshots the cache's message ids so that a
 * newly shown local message can be found by set difference.
 */
package im.crisp.client.internal.messages;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.fragments.GifsFragment;
import im.crisp.stubs.ChatServer;
import im.crisp.stubs.OperatorDesk;
import im.crisp.stubs.VisitorSession;

/**
 * The message rows of ChatActivity against the replacement server: what the visitor sends from
 * the compose box, what the operator sends, local messages, answering rows (the notification
 * prompt among them), and feedback. On a phone-sized screen, so that a new message fits the list
 * and counts as seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatRowsServerTest {

    /**
     * Started fresh in setUp and stopped in tearDown together with the activity controller.
     */
    private ChatServer server;
    /**
     * Stays null until openChat runs; tearDown passes it to stopServer either way.
     */
    private ActivityController<ChatActivity> controller;
    private FragmentActivity activity;
    private VisitorSession session;
    private RecyclerView list;
    private MessageListAdapter rows;
    /**
     * Read only by openChat, so a test must set it before opening the chat for it to take effect.
     */
    private boolean notificationsEnabled;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server, controller);
    }

    /** Opens the chat as the app does and waits until the session has joined the screen. */
    private void openChat() throws Exception {
        // Notifications are enabled on the configured context before the activity opens, so the
        // setting is already in place when the chat starts.
        Context app = ServerTestSupport.configure(server.getDefaultWebsiteId());
        if (notificationsEnabled) {
            Crisp.enableNotifications(app, true);
        }
        controller = ServerTestSupport.openChat();
        activity = controller.get();
        // The server-side session is found by the identifier the client reports, and tests later
        // read what the server stored through it.
        session = server.getSession(Crisp.getSessionIdentifier(activity));
        list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        rows = (MessageListAdapter) list.getAdapter();
    }

    /** The laid-out row of a message, scrolled into view. */
    private RecyclerView.ViewHolder row(long id) throws InterruptedException {
        // A one-element array lets the polling lambda hand the holder out, since a lambda can only
        // capture effectively final locals.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        assertTrue("no row for " + id, await(() -> {
            int position = rows.getPositionById(id);
            if (position >= 0) {
                // findViewHolderForAdapterPosition returns null for positions that are not laid
                // out, so each poll scrolls to the row first and keeps retrying until it is bound.
                list.scrollToPosition(position);
                holder[0] = list.findViewHolderForAdapterPosition(position);
            }
            return holder[0] != null;
        }));
        return holder[0];
    }

    /** The laid-out item of a nested list (choices, carousel cards, actions). */
    private static View item(View parent, int listId, int position) throws InterruptedException {
        RecyclerView nested = parent.findViewById(listId);
        // The nested list may not have laid out yet, so the holder is awaited before being fetched
        // again for its view.
        assertTrue(await(() -> nested.findViewHolderForAdapterPosition(position) != null));
        return nested.findViewHolderForAdapterPosition(position).itemView;
    }

    private static long fingerprint(JsonObject message) {
        // The fingerprint of the message JSON is the id the rows are keyed by, as
        // row(fingerprint(...)) relies on throughout.
        return message.get("fingerprint").getAsLong();
    }

    private static Set<Long> cachedIds() {
        // A new set is built on every call, so the caller may mutate the result, as removeAll does
        // below.
        Set<Long> ids = new HashSet<>();
        for (ChatMessage message : CacheStore.getInstance().getMessages()) {
            ids.add(message.getMessageId());
        }
        return ids;
    }

    @Test
    public void composeSendsTextAndAGifFromThePanel() throws Exception {
        openChat();
        EditText input = activity.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setText("Hello desk");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        // Waits until the server has recorded exactly one visitor message from the send click.
        assertTrue(await(() -> session.getVisitorMessages().size() == 1));
        JsonObject text = session.getVisitorMessages().get(0);
        assertEquals("text", text.get("type").getAsString());
        assertTrue(text.get("content").toString().contains("Hello desk"));
        // Shown as sent: message:sent came back, the row has no retry status, the box is emptied
        View sent = row(fingerprint(text)).itemView;
        // An empty pending list and an emptied input must both hold in the same poll.
        assertTrue(await(() -> CacheStore.getInstance().getPendingMessages().isEmpty() && input.length() == 0));
        assertEquals(View.GONE, sent.findViewById(R.id.crisp_sdk_message_status_error).getVisibility());

        // GIF panel: the server's list is shown, and a tap sends that GIF
        activity.findViewById(R.id.crisp_sdk_smiley_button).performClick();
        // The GIF tab button exists only after the smiley button has opened the media panel, hence
        // the wait.
        assertTrue(await(() -> activity.findViewById(R.id.crisp_sdk_media_gifs_button) != null));
        activity.findViewById(R.id.crisp_sdk_media_gifs_button).performClick();
        assertNotNull(server.awaitEvent("media:animation:list", ServerTestSupport.TIMEOUT_MS));
        View gif = item(activity.getWindow().getDecorView(), R.id.crisp_sdk_gifs_recycler, 0);
        // The click listener may be attached after the item is bound, so the tap waits for it.
        assertTrue(await(gif::hasOnClickListeners));
        Fragment gifs = FragmentManager.findFragment(gif);
        // The fragment's private timer is read by reflection before the tap, while the fragment is
        // still attached, so it can be tested once the panel has closed.
        Field debounce = GifsFragment.class.getDeclaredField("debounceTimer");
        debounce.setAccessible(true);
        Timer search = (Timer) debounce.get(gifs);
        gif.performClick();
        assertTrue(await(() -> session.getVisitorMessages().size() == 2));
        // The panel closes on the sent GIF (once its exit motion has run), its search timer with it
        assertTrue(await(() -> {
            // Each poll advances the main looper by 100 ms so the exit motion can finish and the
            // fragment can detach.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return gifs.getHost() == null;
        }));
        // Timer.schedule throws IllegalStateException once a timer is cancelled, so this proves
        // the panel cancelled its search timer when it closed.
        assertThrows(IllegalStateException.class, () -> search.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, ServerTestSupport.TIMEOUT_MS));
        JsonObject animation = session.getVisitorMessages().get(1);
        assertEquals("animation", animation.get("type").getAsString());
        assertTrue(animation.get("content").toString().contains("/animations/"));
        assertEquals(ImageMessageViewHolder.class, row(fingerprint(animation)).getClass());
    }

    @Test
    public void operatorMessagesOfEachKindGetTheirRowsTypingGoesAndSeenIsAcknowledged() throws Exception {
        openChat();
        OperatorDesk desk = server.operator();
        String id = session.getId();
        String base = server.getBaseUrl();

        // Typing stopped: the typing row goes
        desk.showTyping(id, true);
        // The row with id -10003 appears once typing is shown and must be gone once typing stops.
        assertTrue(await(() -> rows.getPositionById(-10003L) >= 0));
        desk.showTyping(id, false);
        assertTrue(await(() -> rows.getPositionById(-10003L) < 0));

        // A message seen on screen is acknowledged read to the server
        JsonObject hello = desk.sendText(id, "Hello");
        // The fingerprint shows up in getReadByVisitor only after the client has reported the
        // message as read.
        assertTrue(await(() -> session.getReadByVisitor().contains(fingerprint(hello))));

        // One link preview with title, site and URL, whose details carry an excerpt and an image
        // served from the test server.
        JsonArray previews = new JsonArray();
        JsonObject preview = new JsonObject();
        preview.addProperty("title", "Example page");
        preview.addProperty("website", "example.test");
        preview.addProperty("url", "https://example.test/page");
        JsonObject details = new JsonObject();
        details.addProperty("excerpt", "An example");
        details.addProperty("image", base + "/avatar/page.gif");
        preview.add("preview", details);
        previews.add(preview);
        // Each pair holds the JSON the desk sent and the holder class its row must use; all
        // messages are sent while the array is built, before any row is checked. The two files
        // differ only in MIME type, so "image/gif" must give the image-file row and
        // "application/pdf" the plain file row.
        Object[][] kinds = {
                {desk.sendFile(id, "report.pdf", "application/pdf", base + "/files/1/report.pdf"), FileMessageViewHolder.class},
                {desk.sendFile(id, "photo.gif", "image/gif", base + "/avatar/photo.gif"), ImageFileMessageViewHolder.class},
                {desk.sendAnimation(id, null), ImageMessageViewHolder.class},
                {desk.sendAudio(id, base + "/files/1/voice.mp3", "audio/mpeg", 3), AudioMessageViewHolder.class},
                {desk.sendPicker(id, "plan", "Which plan?", false, "Basic", "Pro"), PickerMessageViewHolder.class},
                {desk.sendField(id, "order", "Order number?", "1234", false), TextFieldViewHolder.class},
                {desk.sendCarousel(id, "Phones", OperatorDesk.carouselTarget("Pixel", "A phone", null, "Buy", "https://example.test/buy")),
                        TargetsMessageViewHolder.class},
                {desk.sendMessage(id, "text", hello.get("content"), previews), TextMessageViewHolder.class},
        };
        for (Object[] kind : kinds) {
            // row scrolls each message into view in turn, so earlier ones may be recycled without
            // breaking later checks.
            assertEquals(kind[1], row(fingerprint((JsonObject) kind[0])).getClass());
        }
        // The last entry is the text message that carries the previews, so its row is reused to
        // check the preview card.
        View linked = row(fingerprint((JsonObject) kinds[kinds.length - 1][0])).itemView;
        assertEquals(View.VISIBLE, linked.findViewById(R.id.crisp_sdk_message_text_preview).getVisibility());
        assertEquals("Example page", ((TextView) linked.findViewById(R.id.crisp_sdk_message_text_preview_title)).getText().toString());
    }

    @Test
    public void showMessageShowsALocalMessageOfEachKind() throws Exception {
        openChat();
        // A common prefix that each kind extends with its own file extension.
        String url = server.getBaseUrl() + "/files/1/local";
        Object[][] kinds = {
                {new TextContent("A local text"), TextMessageViewHolder.class},
                {AnimationContent.gif(server.getBaseUrl() + "/avatar/local.gif"), ImageMessageViewHolder.class},
                {new AudioContent(url + ".mp3", "audio/mpeg", 3), AudioMessageViewHolder.class},
                {new FileContent("local.pdf", url + ".pdf", "application/pdf"), FileMessageViewHolder.class},
                {new CarouselContent("Phones", List.of(new CarouselContent.Target.Builder("Pixel", "A phone",
                        List.of(new CarouselContent.Target.Action("Buy", "https://example.test/buy"))).build())), TargetsMessageViewHolder.class},
                {new FieldContent.Builder("order", "Order number?", "1234").build(), TextFieldViewHolder.class},
                {new PickerContent.Builder("plan", "Which plan?", List.of(new PickerContent.Choice.Builder("pro", "Pro").build())).build(),
                        PickerMessageViewHolder.class},
        };
        for (Object[] kind : kinds) {
            // Before and after snapshots: the difference must be exactly one id, the new local
            // message. This runs right after showMessage with no wait, so the message must be in
            // the cache by the time the call returns.
            Set<Long> before = cachedIds();
            Crisp.showMessage((Content) kind[0]);
            Set<Long> added = cachedIds();
            added.removeAll(before);
            assertEquals(1, added.size());
            long id = added.iterator().next();
            assertEquals(kind[1], row(id).getClass());
            // Mirrored to the server and acknowledged read
            assertTrue(await(() -> session.getMessage(id) != null && session.getReadByVisitor().contains(id)));
        }
    }

    @Test
    public void answeringPickerFieldCarouselAndIdentityPromptRowsReachesTheServer() throws Exception {
        openChat();
        OperatorDesk desk = server.operator();
        String id = session.getId();

        // Picker: tapping a choice selects it on the server
        long picker = fingerprint(desk.sendPicker(id, "plan", "Which plan?", false, "Basic", "Pro"));
        item(row(picker).itemView, R.id.crisp_sdk_picker_choices, 1).performClick();
        // Index 1 of the choices stored on the server must become selected.
        assertTrue(await(() -> session.getMessage(picker).getAsJsonObject("content").getAsJsonArray("choices")
                .get(1).getAsJsonObject().get("selected").getAsBoolean()));

        // Field: typed and submitted, the value is stored
        long field = fingerprint(desk.sendField(id, "order", "Order number?", "1234", false));
        View fieldRow = row(field).itemView;
        ((EditText) fieldRow.findViewById(R.id.crisp_sdk_input_edittext)).setText("A-42");
        fieldRow.findViewById(R.id.crisp_sdk_input_button).performClick();
        // The value is awaited before it is read, since content has no "value" member until the
        // submit arrives.
        assertTrue(await(() -> session.getMessage(field).getAsJsonObject("content").has("value")));
        assertEquals("A-42", session.getMessage(field).getAsJsonObject("content").get("value").getAsString());

        // Carousel: an action opens its URL
        long carousel = fingerprint(desk.sendCarousel(id, "Phones",
                OperatorDesk.carouselTarget("Pixel", "A phone", null, "Buy", "https://example.test/buy")));
        // The first carousel card is taken, then the first action inside it.
        View card = item(row(carousel).itemView, R.id.crisp_sdk_message_targets, 0);
        item(card, R.id.crisp_sdk_target_actions, 0).performClick();
        // Robolectric records the started activity instead of launching it, so its action and URL
        // can be read back.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.test/buy", opened.getDataString());

        // Identity prompt after the visitor's first message: email here, phone in a new session
        String[][] answers = {{"0", "jane@example.com"}, {"1", "+15550123"}};
        for (String[] answer : answers) {
            // Compared by reference: every pass after the first closes the activity, resets the
            // session and singletons and reopens the chat, so each answer goes to a fresh session.
            if (answer != answers[0]) {
                controller.pause().stop().destroy();
                Crisp.resetSession(activity, true);
                ServerTestSupport.resetSingletons();
                openChat();
            }
            ((EditText) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hi");
            activity.findViewById(R.id.crisp_sdk_send).performClick();
            // Keeps this pass's session in a local for the check below.
            VisitorSession asked = session;
            // The row with id -10002 shows up after the visitor's first message.
            View ask = row(-10002L).itemView;
            item(ask, R.id.crisp_sdk_pick_picker, Integer.parseInt(answer[0])).performClick();
            EditText askInput = ask.findViewById(R.id.crisp_sdk_ask_input_edittext);
            // The input type of the answer field follows the chosen option: email address text for
            // the first pass, phone for the second.
            assertEquals(answer == answers[0] ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE,
                    askInput.getInputType());
            askInput.setText(answer[1]);
            ask.findViewById(R.id.crisp_sdk_ask_input_button).performClick();
            // The first pass must store the email and the second the phone on the session that was
            // asked.
            assertTrue(await(() -> answer[1].equals(answer == answers[0] ? asked.getEmail() : asked.getPhone())));
            // Once answered, the prompt row must leave the list.
            assertTrue(await(() -> rows.getPositionById(-10002L) < 0));
        }
    }

    @Test
    public void noThanksOnTheNotificationPromptRemovesItAndMarksItReplied() throws Exception {
        // Set before openChat so the chat opens with notifications enabled.
        notificationsEnabled = true;
        openChat();
        ((EditText) activity.findViewById(R.id.crisp_sdk_compose_input_edittext)).setText("Hi");
        activity.findViewById(R.id.crisp_sdk_send).performClick();
        // Option 1 of the prompt's picker is tapped; afterwards the row must go and the cached
        // status becomes REPLIED.
        item(row(-10007L).itemView, R.id.crisp_sdk_pick_picker, 1).performClick();
        assertTrue(await(() -> rows.getPositionById(-10007L) < 0));
        assertEquals(CrispNotificationClient.NotificationStatus.REPLIED, CacheStore.getInstance().getNotificationStatus());
    }

    @Test
    public void requestedFeedbackIsRatedWithStarsAndComment() throws Exception {
        openChat();
        server.operator().requestFeedback(session.getId());
        // The rating row's Rate choice opens the feedback card
        item(row(-10005L).itemView, R.id.crisp_sdk_pick_picker, 0).performClick();
        // The feedback card is inflated asynchronously, so its star is awaited before the tap.
        assertTrue(await(() -> activity.findViewById(R.id.crisp_sdk_feedback_star_4) != null));
        activity.findViewById(R.id.crisp_sdk_feedback_star_4).performClick();
        ((EditText) activity.findViewById(R.id.crisp_sdk_feedback_input_edittext)).setText("Quick answers");
        View submit = activity.findViewById(R.id.crisp_sdk_feedback_submit);
        // Checked only after both a star and a comment have been given.
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The rating stays null until the server has received it.
        assertTrue(await(() -> session.getRating() != null));
        assertEquals(4, session.getRating().get("stars").getAsInt());
        assertEquals("Quick answers", session.getRating().get("comment").getAsString());
        // session:feedback:rated: the rating row goes and the thanks row (-10006) shows
        assertNotNull(server.awaitEvent("session:feedback:rate", 0));
        // Both conditions must hold in the same poll.
        assertTrue(await(() -> rows.getPositionById(-10005L) < 0 && rows.getPositionById(-10006L) >= 0));
    }
}
