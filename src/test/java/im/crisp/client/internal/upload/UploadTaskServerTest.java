/*
 * Checks that an UploadTask pointed at an upload URL the local chat server never issued reports
 * failure code 404. A stub chat server is started before each test and stopped after it.
 * Robolectric's content resolver shadow supplies the file bytes, and the listener's result comes
 * back through an AtomicInteger that the test waits on.
 */
package im.crisp.client.internal.upload;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import im.crisp.client.ServerTestSupport;
import im.crisp.stubs.ChatServer;

import static im.crisp.client.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskServerTest {

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.stopServer(server);
    }

    @Test
    public void uploadToRefusedUrlEndsInNoAccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://im.crisp.client.test.picked/notes.txt");
        // The shadowed resolver builds a fresh three-byte stream each time the Uri is opened,
        // which matches the size 3 passed to UploadTask.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // -1 means no callback has arrived yet. Success stores 200, and failure stores the code it
        // was given.
        AtomicInteger code = new AtomicInteger(-1);
        // The path and query have the shape of a signed upload URL, but they name no granted
        // upload and carry a made-up signature.
        URL forged = new URL(server.getBaseUrl() + "/upload/unknown/notes.txt?expires=1&signature=forged");
        new UploadTask(context, uri, forged, "text/plain", 3, new UploadTask.UploadListener() {
            @Override
            public void onUploadSuccess() {
                code.set(200);
            }

            @Override
            public void onUploadFailure(int failure) {
                code.set(failure);
            }
        }).execute();
        // The test fails here unless await reports that a callback arrived.
        assertTrue(await(() -> code.get() != -1));
        assertEquals(404, code.get());
    }
}
