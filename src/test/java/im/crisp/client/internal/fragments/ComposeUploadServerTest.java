/*
 * Drives the attach flow of ChatActivity end to end against a ChatServer. PickedFiles acts as the
 * app the file is picked from: it reports each file's name, type and size, while Robolectric's
 * ContentResolver shadow supplies bytes only for files registered as readable. The pick helper
 * clicks the attach button, chooses the file option in the dialog, and answers the launched
 * chooser with the file's content URI. The single test runs three picks in order (a small readable
 * file, an oversize one, an unreadable one) and checks what the server and the screen show after
 * each.
 */
package im.crisp.client.internal.fragments;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import im.crisp.client.R;
import im.crisp.client.ServerTestSupport;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.stubs.ChatServer;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A file picked in the compose box of ChatActivity goes to the server's signed upload URL and comes
 * back as a file message; a file past the website's size limit is refused with the size alert, and
 * one that cannot be read ends in the access error.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeUploadServerTest {

    private static final String AUTHORITY = "im.crisp.client.test.picked";

    private ChatServer server;
    private ActivityController<ChatActivity> controller;

    /** The app the user picks a file from (its bytes are read through the ContentResolver's registered streams). */
    public static final class PickedFiles extends ContentProvider {
        /**
         * Bytes per file name, shared statically between pick, which fills it, and query, which
         * reads the size from it; query needs the name to have been put first, otherwise the
         * length lookup meets null.
         */
        static final Map<String, byte[]> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row answers every query whatever the projection or selection: the display name
            // is the URI's last segment, the MIME type is fixed, and the size is the stored
            // array's length, e.g. 2097152 for big.txt (2 × 1024 × 1024).
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, "mime_type", OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "text/plain", FILES.get(uri.getLastPathSegment()).length});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
        // Registered before each test so content URIs under AUTHORITY resolve to PickedFiles for
        // the metadata query.
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server, controller);
    }

    @Test
    public void pickedFileIsUploadedAndComesBackAsFileMessage() throws Exception {
        ServerTestSupport.configure(server.getDefaultWebsiteId());
        // setup() takes the activity through create, start and resume, so the chat screen exists
        // before the session identifier is awaited.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        FragmentActivity activity = controller.get();
        // The session joined on this server (a session cached by an earlier test is refused first)
        assertTrue(await(() -> Crisp.getSessionIdentifier(activity) != null));
        String sessionId = Crisp.getSessionIdentifier(activity);

        byte[] bytes = "the picked file".getBytes();
        pick(activity, "notes.txt", bytes, true);
        assertTrue(await(() -> !server.getSession(sessionId).getVisitorMessages().isEmpty()));
        // The recorded upload event's payload carries the size the client declared and the
        // identifier the server's file URL is built on, e.g. base + /files/ + identifier +
        // /notes.txt.
        ChatServer.ReceivedEvent upload = server.awaitEvent("http:upload", 0);
        assertEquals(bytes.length, upload.payload.get("size").getAsInt());
        JsonObject message = server.getSession(sessionId).getVisitorMessages().get(0);
        assertEquals("file", message.get("type").getAsString());
        String url = message.getAsJsonObject("content").get("url").getAsString();
        assertEquals(server.getBaseUrl() + "/files/" + upload.payload.get("identifier").getAsString() + "/notes.txt", url);
        // message:sent brings it back: the cached message is delivered with the resource URL.
        assertTrue(await(() -> {
            // Polls the cache for a file message with this exact URL that is marked delivered;
            // matching the URL ties the check to this upload and not to any other cached file.
            for (ChatMessage cached : CacheStore.getInstance().getMessages()) {
                if (cached.getContent() instanceof FilePayload && cached.isDelivered()
                        && url.equals(((FilePayload) cached.getContent()).getUrl().toString())) {
                    return true;
                }
            }
            return false;
        }));

        // Past the website's limit (1 MiB): the size alert, and nothing is sent.
        pick(activity, "big.txt", new byte[2 * 1024 * 1024], true);
        // The expected text is taken from the theme strings, so the check follows whatever
        // size-alert text the theme supplies.
        assertTrue(await(() -> shows(activity, ChatTheme.ThemeStrings.getAttachAlertSize(activity))));
        // A file that cannot be read: UploadTask's 404, the access error.
        pick(activity, "gone.txt", new byte[8], false);
        assertTrue(await(() -> shows(activity, activity.getString(R.string.crisp_sdk_attachment_snackbar_error_access))));
        // Only the notes.txt message reached the server, so neither the oversize nor the
        // unreadable pick produced a visitor message.
        assertEquals(1, server.getSession(sessionId).getVisitorMessages().size());
        // A zero-wait poll for another upload event returns null here, so the first upload stays
        // the only one.
        assertEquals(null, server.awaitEvent("http:upload", 0));
    }

    /**
     * Searches the activity window's whole decor view, so text shown anywhere in that window
     * counts; findViewsWithText with FIND_VIEWS_WITH_TEXT matches by case-insensitive containment.
     */
    private static boolean shows(FragmentActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Attach button, the dialog's file choice, then the picker app answers with the file (unreadable: no stream). */
    private static void pick(FragmentActivity activity, String name, byte[] bytes, boolean readable) {
        PickedFiles.FILES.put(name, bytes);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        if (readable) {
            // Only readable files get a stream supplier; without one, opening the URI's stream
            // fails while the provider still reports the name and size, which is how the
            // unreadable case is produced.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        }
        View attachButton = activity.findViewById(R.id.crisp_sdk_attachment_button);
        // The hosting fragment is found from the attach button, so the dialog it opens can be
        // looked up in that fragment's parent manager.
        Fragment compose = FragmentManager.findFragment(attachButton);
        attachButton.performClick();
        // Runs the queued main-looper work so the attachment dialog is added and shown before its
        // file button is looked up.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : compose.getParentFragmentManager().getFragments()) {
            // Clicks the file choice in each dialog fragment present; other fragments are skipped.
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).requireDialog().findViewById(R.id.crisp_sdk_button_attachment_file).performClick();
            }
        }
        // Lets the file choice's click run through to the picker launch.
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult consumes the recorded launch, so each pick answers its
        // own chooser with an OK result whose data is the content URI, as a picker app would.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
