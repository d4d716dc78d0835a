package im.crisp.client.internal.upload;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import im.crisp.client.internal.util.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * Sends the bytes of a picked file, read through the ContentResolver, to the signed URL given by
 * bucket:url:upload:generated, with an HTTP PUT off the calling thread. The listener hears once,
 * on the upload thread: success on a 2xx answer, otherwise a failure code, which is the HTTP
 * status the server answered, 404 when the file cannot be read, 499 when the upload was cancelled
 * and 0 when the transfer broke off.
 */
public final class UploadTask {

    public static final int CODE_NO_ACCESS = 404;
    public static final int CODE_CANCELLED = 499;
    private static final int CODE_FAILED = 0;

    @NonNull
    private final Context context;
    @NonNull
    private final Uri uri;
    @NonNull
    private final URL signedUrl;
    @NonNull
    private final String mimeType;
    private final int size;
    @NonNull
    private final UploadListener listener;

    /**
     * Written by cancel on the caller's thread and read on the upload thread.
     */
    private volatile boolean cancelled;
    private Future<?> future;

    /**
     * @param size The byte count of the file, sent as its length when known (greater than 0)
     */
    public UploadTask(@NonNull Context context, @NonNull Uri uri, @NonNull URL signedUrl, @NonNull String mimeType, int size, @NonNull UploadListener listener) {
        // The application context keeps the task from holding on to a screen while the upload
        // runs.
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.signedUrl = signedUrl;
        this.mimeType = mimeType;
        this.size = size;
        this.listener = listener;
    }

    public void execute() {
        future = ThreadUtils.submitToCachedPool(this::upload);
    }

    /**
     * A task cancelled before it starts never calls its listener; one cancelled while sending
     * reports 499.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    private void upload() {
        int code;
        HttpURLConnection connection = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                // Some providers answer null instead of throwing. This is reported as 404, like an
                // unreadable file.
                throw new FileNotFoundException(uri.toString());
            }
            connection = (HttpURLConnection) signedUrl.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mimeType);
            if (size > 0) {
                // The body must then be exactly size bytes. Any other count makes the connection
                // throw an IOException, which is reported as 0.
                connection.setFixedLengthStreamingMode(size);
            } else {
                connection.setChunkedStreamingMode(0);
            }
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is checked once per chunk of up to 8192 bytes, before that
                    // chunk is written.
                    if (cancelled) {
                        throw new InterruptedIOException("Upload cancelled");
                    }
                    out.write(buffer, 0, read);
                }
            }
            // May be -1 when the answer has no valid status line; that value reaches the listener
            // as it is.
            code = connection.getResponseCode();
        } catch (FileNotFoundException | SecurityException exception) {
            code = CODE_NO_ACCESS;
        } catch (IOException exception) {
            code = CODE_FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Checked before the status, so a cancel that lands after the last write still reports
        // 499, even on a 2xx answer.
        if (cancelled) {
            listener.onUploadFailure(CODE_CANCELLED);
        } else if (code >= 200 && code < 300) {
            listener.onUploadSuccess();
        } else {
            listener.onUploadFailure(code);
        }
    }

    public interface UploadListener {
        void onUploadSuccess();

        void onUploadFailure(int code);
    }
}
