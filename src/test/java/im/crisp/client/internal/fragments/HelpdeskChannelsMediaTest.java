/*
 * Exercises the chat screen's helpdesk, contact channels, image gallery and audio player against a
 * ChatServer, each test starting from a ChatActivity and joined session opened in setUp. The
 * helpdesk test types a query, checks the single matching result, and follows article taps and the
 * public Crisp helpdesk calls to the reader WebView's last loaded URL. The channels test registers
 * a fake mail app so the email channel's intent resolves, then inspects the started intent. The
 * media test posts two images and a generated WAV through the operator stub, finding each row by
 * the fingerprint the server returns, and reaches the shared player by reflection.
 */
package im.crisp.client.internal.fragments;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.google.android.material.button.MaterialButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.attachment.ImageGalleryDialog;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.client.internal.util.MediaPlayer;
import im.crisp.stubs.ChatServer;

/**
 * Jobs of the chat screen's header and media rows, opened as the app does (ChatActivity) against
 * the replacement server: the helpdesk (tab search, public searchHelpdesk / openHelpdeskArticle),
 * the contact channels, the image gallery and the audio player.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskChannelsMediaTest {

    /**
     * Per-test state from setUp: the server, the controller that tearDown stops together with the
     * server, and the visited activity.
     */
    private ChatServer server;
    private ActivityController<ChatActivity> controller;
    private FragmentActivity activity;
    /**
     * Session identifier the operator stub addresses its messages to.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
        controller = ServerTestSupport.openChat(server.getDefaultWebsiteId());
        activity = controller.get();
        // Read once, right after openChat, relying on the session being joined by then.
        session = Crisp.getSessionIdentifier(activity);
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server, controller);
    }

    @Test
    public void helpdeskTabSearchesTheServersArticlesAndOpensThem() throws Exception {
        // The header's helpdesk tab: typing a query lists the server's matching article
        activity.findViewById(R.id.crisp_sdk_header_helpdesk_button).performClick();
        // The helpdesk screen is created on the tab click, so its search box is awaited before
        // text is typed into it.
        assertTrue(await(() -> activity.findViewById(R.id.crisp_sdk_helpdesk_search_edittext) != null));
        ((EditText) activity.findViewById(R.id.crisp_sdk_helpdesk_search_edittext)).setText("file");
        RecyclerView results = activity.findViewById(R.id.crisp_sdk_helpdesk_results);
        // Waits both for one result and for its row to be laid out, since
        // findViewHolderForAdapterPosition returns null for a row that is not yet bound.
        assertTrue(await(() -> results.getAdapter().getItemCount() == 1 && results.findViewHolderForAdapterPosition(0) != null));
        View row = results.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("How to send a file or a photo", ((TextView) row.findViewById(R.id.crisp_sdk_helpdesk_article_title)).getText().toString());

        // A tap opens the article's reader on the website's helpdesk
        row.performClick();
        // Reader URLs use https with the server's host, not its base URL, followed by the article
        // slug and /reader/compact.
        String helpdesk = "https://" + server.getHost() + "/helpdesk/en/article/";
        assertTrue(await(() -> (helpdesk + "send-a-file/reader/compact").equals(readerUrl())));

        // Back to chat, then the public calls open the helpdesk list and an article
        activity.findViewById(R.id.crisp_sdk_header_chat_button).performClick();
        // Waiting for the search box to be hidden first makes the next check prove that
        // searchHelpdesk itself reopened the helpdesk.
        assertTrue(await(() -> !isHelpdeskShown()));
        Crisp.searchHelpdesk(activity);
        assertTrue(await(this::isHelpdeskShown));
        // Two articles opened in a row: one reader, on the last
        Crisp.openHelpdeskArticle(activity, "send-a-file", "en", null, "How to send a file or a photo");
        Crisp.openHelpdeskArticle(activity, "reset-password", "en", "Account", "How to reset your password");
        assertTrue(await(() -> (helpdesk + "reset-password/reader/compact").equals(readerUrl())));
        // Walks the activity's fragments to their children, keeps HelpdeskFragment instances, then
        // counts HelpdeskDetailFragment among their children; a count of 1 shows only one reader
        // exists after both openHelpdeskArticle calls.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .flatMap(content -> content.getChildFragmentManager().getFragments().stream())
                .filter(helpdeskScreen -> helpdeskScreen instanceof HelpdeskFragment)
                .flatMap(helpdeskScreen -> helpdeskScreen.getChildFragmentManager().getFragments().stream())
                .filter(reader -> reader instanceof HelpdeskDetailFragment).count());
        // Title and category come from the second call's arguments, so the single reader is the
        // last one opened.
        assertEquals("How to reset your password", text(R.id.crisp_sdk_helpdesk_detail_title));
        assertEquals("Account", text(R.id.crisp_sdk_helpdesk_detail_category_text));
    }

    @Test
    public void headerListsTheWebsitesChannelsAndATapOpensOne() throws Exception {
        // An operator's message turns the header to the ongoing conversation, with its channels button
        server.operator().sendText(session, "Hello");
        View channelsButton = activity.findViewById(R.id.crisp_sdk_header_ongoing_channels);
        // isShown also requires every ancestor to be visible, and the header switches only once
        // the operator message arrives, so it is awaited.
        assertTrue(await(() -> channelsButton.isShown()));
        channelsButton.performClick();
        assertTrue(await(() -> {
            RecyclerView channels = activity.findViewById(R.id.crisp_sdk_channels_recycler);
            return channels != null && channels.findViewHolderForAdapterPosition(0) != null;
        }));
        RecyclerView channels = activity.findViewById(R.id.crisp_sdk_channels_recycler);
        assertEquals(2, channels.getAdapter().getItemCount()); // email and phone of websites.json

        // The email channel writes to the session's own address at the website's mailer
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        String hash = CacheStore.getInstance().getSession().getSessionHash();
        // The expected recipient is built from the cached session's hash, so it changes with each
        // session.
        assertArrayEquals(new String[]{"s." + hash + ".i@mail.example.test"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void imageOpensTheGalleryOnItAndAudioPlaysAtTheChosenSpeed() throws Exception {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        MessageListAdapter rows = (MessageListAdapter) list.getAdapter();
        server.operator().sendFile(session, "first.gif", "image/gif", server.getBaseUrl() + "/avatar/first.gif");
        // Both images are sent; only the second's fingerprint is kept, as the row to tap.
        long second = server.operator().sendFile(session, "second.gif", "image/gif", server.getBaseUrl() + "/avatar/second.gif")
                .get("fingerprint").getAsLong();
        assertTrue(await(() -> rows.getPositionById(second) >= 0));
        // Scrolls the row into view and waits for its holder, since only laid-out rows have view
        // holders.
        list.scrollToPosition(rows.getPositionById(second));
        assertTrue(await(() -> list.findViewHolderForAdapterPosition(rows.getPositionById(second)) != null));

        // A tap on the second image opens the gallery of both, on that image
        list.findViewHolderForAdapterPosition(rows.getPositionById(second)).itemView.findViewById(R.id.crisp_sdk_message_content).performClick();
        // The gallery is added after the tap, so it is awaited until it exists and has a view.
        assertTrue(await(() -> gallery() instanceof ImageGalleryDialog && gallery().getView() != null));
        View galleryView = gallery().requireView();
        // The pager is the first child of a placeholder container, so it is reached through
        // getChildAt(0).
        ViewPager pager = (ViewPager) ((ViewGroup) galleryView.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // Item 1 is the second of the two images, showing the gallery opened on the tapped one.
        assertEquals(1, pager.getCurrentItem());
        galleryView.findViewById(R.id.crisp_sdk_gallery_close).performClick();
        assertTrue(await(() -> gallery() == null));

        // An audio message (a 2 s WAV): play starts the player, and the speed button cycles 1x, 1.5x, 2x
        File wav = File.createTempFile("voice", ".wav");
        // The clip is written to a temporary file and passed as its file: URI, with the length 2
        // passed alongside.
        Files.write(wav.toPath(), wav(2));
        long audio = server.operator().sendAudio(session, wav.toURI().toString(), "audio/wav", 2).get("fingerprint").getAsLong();
        assertTrue(await(() -> rows.getPositionById(audio) >= 0));
        list.scrollToPosition(rows.getPositionById(audio));
        assertTrue(await(() -> list.findViewHolderForAdapterPosition(rows.getPositionById(audio)) != null));
        View row = list.findViewHolderForAdapterPosition(rows.getPositionById(audio)).itemView;
        MaterialButton play = row.findViewById(R.id.crisp_sdk_audio_control_state);
        TextView speed = row.findViewById(R.id.crisp_sdk_audio_control_speed);
        // Play: Robolectric's AudioTrack takes the whole clip at once, so the speed is tapped from
        // the player's own isPlaying callback, the moment the clip plays
        play.performClick();
        List<Float> speeds = new ArrayList<>();
        // The listener is added right after the click, so it sees the change to playing that
        // follows.
        ExoPlayer player = player();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // One tap moves the speed from 1x to 1.5x; recording the player's own speed then
                // proves the button changed the player, not only the label.
                if (isPlaying) {
                    speed.performClick();
                    speeds.add(player.getPlaybackParameters().speed);
                }
            }
        });
        // Loops until a speed was recorded and the play button is unchecked again.
        assertTrue(advanceUntil(() -> !speeds.isEmpty() && !play.isChecked()));
        // A single entry means the playing-true callback fired only once during the run.
        assertEquals(List.of(1.5f), speeds);
        assertEquals("1.5x", speed.getText().toString());
        // Played to the end: the row is back to play, showing the duration
        assertEquals(View.VISIBLE, row.findViewById(R.id.crisp_sdk_audio_duration).getVisibility());
    }

    /** Advances the clock in 20 ms steps (ExoPlayer's threads follow it) until the condition holds. */
    private static boolean advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 steps of 20 ms advance about 10 s of looper clock; the 5 ms real sleep gives
        // ExoPlayer's background threads time to run between steps. The final value is returned,
        // so a timeout yields false instead of throwing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** MediaPlayer's shared ExoPlayer. */
    private static ExoPlayer player() throws Exception {
        // Reads MediaPlayer's private instance field and then that object's private player field;
        // instance.get(null) reads it as a static field.
        Field instance = MediaPlayer.class.getDeclaredField("instance");
        Field player = MediaPlayer.class.getDeclaredField("player");
        instance.setAccessible(true);
        player.setAccessible(true);
        return (ExoPlayer) player.get(instance.get(null));
    }

    /** A WAV file of silence: 8 kHz, 16-bit mono. */
    private static byte[] wav(int seconds) {
        // 16000 bytes per second is 8000 samples of 2 bytes each, so 2 s gives 32000 data bytes
        // after a 44-byte header.
        int size = seconds * 16000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header fields: RIFF size 36 plus data (file length minus the 8-byte RIFF
        // preamble), format chunk length 16, PCM format 1, one channel, 8000 Hz, byte rate 16000,
        // block align 2, 16 bits, then the data size; the samples stay zero from allocate.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        return wav.array();
    }

    /**
     * Looks only in the first ContentFragment's child manager, under the gallery tag; null means
     * there is no ContentFragment or no gallery in it.
     */
    private Fragment gallery() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContentFragment) {
                return fragment.getChildFragmentManager().findFragmentByTag("im.crisp.client.gallery");
            }
        }
        return null;
    }

    /**
     * A search view that exists but is not shown counts as hidden, so the check holds whether the
     * helpdesk is removed or only hidden.
     */
    private boolean isHelpdeskShown() {
        View search = activity.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);
        return search != null && search.isShown();
    }

    private String readerUrl() {
        WebView web = activity.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        // Null until the reader WebView exists and is shown; getLastLoadedUrl is the shadow's
        // record of the last URL loaded, so the test needs no real page.
        return web != null && web.isShown() ? shadowOf(web).getLastLoadedUrl() : null;
    }

    private String text(int id) {
        // Casts to TextView, so the id must name a TextView present in the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
