package im.crisp.client.internal.network.events.outbound;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.json.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * Represents an "{@value #EVENT_TYPE}" event.
 * <p>
 * This event requests a URL for uploading a file (e.g. image or attachment) to the server.
 * It contains metadata about the file, such as name, MIME type, and size, along with a temporary upload ID.
 * <p>
 * The {@code sender} is always "visitor" by default.
 */
public final class BucketUrlUploadGenerateEvent extends BasicEvent implements Serializable {
    /**
     * Event type identifier for requesting a file upload URL.
     */
    public static final String EVENT_TYPE = "bucket:url:upload:generate";

    @SerializedName("from")
    @NonNull
    private String sender = "visitor";

    @SerializedName("file")
    @NonNull
    private FileInfo file;

    @SerializedName("id")
    @NonNull
    private String uploadId; // This is a temp ID

    @SerializedName("uri")
    @NonNull
    private transient Uri uri;

    @SerializedName("size")
    private transient int size;

    @SerializedName("url")
    @Nullable
    private transient URL url;

    /**
     * Changing this makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = 1L;

    /**
     * Private constructor used internally to build the event.
     *
     * @param fileUri  The {@link Uri} of the file to be uploaded.
     * @param fileName The name of the file.
     * @param mimeType The MIME type of the file.
     * @param fileSize The size of the file in bytes.
     */
    private BucketUrlUploadGenerateEvent(@NonNull Uri fileUri, @NonNull String fileName, @NonNull String mimeType, int fileSize) {
        // The event type is fixed at construction; the factories below are the only callers.
        eventName = EVENT_TYPE;
        file = new FileInfo(fileName, mimeType);
        // Millisecond timestamp used as the temporary ID, so two events created in the same
        // millisecond share an ID.
        uploadId = Long.toString(new Date().getTime()); // Temp ID
        uri = fileUri;
        size = fileSize;
    }

    /**
     * Creates an instance of {@code BucketUrlUploadGenerateEvent} from a given {@link Uri}, extracting metadata
     * such as file name and MIME type automatically.
     *
     * @param context Android context.
     * @param uri     The URI of the file to upload.
     * @return An instance of the event, or {@code null} if the file can't be resolved.
     */
    @Nullable
    public static BucketUrlUploadGenerateEvent createFromUri(@NonNull Context context, @NonNull Uri uri) {
        // Passing null makes create() query the provider's "mime_type" column instead of forcing
        // one.
        return create(context, uri, null);
    }

    /**
     * Creates an instance of {@code BucketUrlUploadGenerateEvent} for image uploads with a default MIME type of {@code image/jpeg}.
     *
     * @param context Android context.
     * @param uri     The URI of the image file.
     * @return An instance of the event, or {@code null} if the file can't be resolved.
     */
    @Nullable
    public static BucketUrlUploadGenerateEvent createImage(@NonNull Context context, @NonNull Uri uri) {
        // The type is forced to "image/jpeg" whatever the content really is, and the provider's
        // MIME column is not queried.
        return create(context, uri, "image/jpeg");
    }

    /**
     * Internal method to resolve file metadata and create the event.
     *
     * @param context         Android context.
     * @param uri             The URI of the file.
     * @param forcedMimeType  Optional forced MIME type, or {@code null} to detect automatically.
     * @return An instance of the event, or {@code null} if metadata extraction fails.
     */
    @Nullable
    private static BucketUrlUploadGenerateEvent create(@NonNull Context context, @NonNull Uri uri, @Nullable String forcedMimeType) {
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", uri.toString());

        String fileName = null;
        String mimeType = forcedMimeType;
        int fileSize = 0;

        final String[] projection;

        // The MIME column is requested only when it will be read, so a forced type never depends
        // on the provider exposing that column.
        if (forcedMimeType != null) {
            // MIME type is known
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        } else {
            // Let's extract all info that we need
            projection = new String[] { OpenableColumns.DISPLAY_NAME, "mime_type", OpenableColumns.SIZE };
        }

        final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor == null) {
            return null;
        }

        try {
            // Only a single-row result is accepted; zero or several rows yield null.
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                // which the catch below turns into a null result.
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                if (forcedMimeType == null) {
                    mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                }
                fileSize = cursor.getInt(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            } else {
                return null;
            }
        } catch (IllegalArgumentException exception) {
            Crisp.logError("Crisp", exception);
            return null;
        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed.
            cursor.close();
        }

        // Size is logged in decimal megabytes, e.g. 2,500,000 bytes logs as 2.5MB.
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", "(" +
                "name: " + fileName +
                ", mimeType: " + mimeType +
                ", size: " + (float) fileSize / 1000 / 1000 +
                "MB)");

        return new BucketUrlUploadGenerateEvent(uri, fileName, mimeType, fileSize);
    }

    /**
     * Custom serialization logic using Gson.
     * The object is serialized as a JSON string.
     *
     * @param outputStream The object output stream to write to.
     * @throws IOException If an I/O error occurs.
     */
    private void writeObject(@NonNull ObjectOutputStream outputStream) throws IOException {
        // writeUTF accepts at most 65535 encoded bytes, so a longer JSON string throws
        // UTFDataFormatException.
        String serializedObject = GsonProvider.getSettingsGson().toJson(this);
        outputStream.writeUTF(serializedObject);
    }

    /**
     * Custom deserialization logic using Gson.
     * The object is deserialized from a JSON string.
     *
     * @param inputStream The object input stream to read from.
     * @throws IOException         If an I/O error occurs.
     * @throws JsonParseException  If deserialization fails.
     */
    private void readObject(@NonNull ObjectInputStream inputStream) throws IOException, JsonParseException {
        // Must stay paired with writeUTF in writeObject.
        String serializedObject = inputStream.readUTF();
        // readObject cannot replace this instance, so Gson builds a temporary one and its fields
        // are copied across.
        BucketUrlUploadGenerateEvent newObject = GsonProvider.getSettingsGson().fromJson(serializedObject, BucketUrlUploadGenerateEvent.class);
        this.file = newObject.file;
        this.sender = newObject.sender;
        this.uploadId = newObject.uploadId;
        this.uri = newObject.uri;
        this.url = newObject.url;
        this.size = newObject.size;
    }

    /**
     * Returns the temporary upload ID.
     *
     * @return The upload ID.
     */
    @NonNull
    public String getId() {
        return uploadId;
    }

    /**
     * Returns the MIME type of the file.
     *
     * @return The MIME type.
     */
    @NonNull
    public String getMimeType() {
        return file.mimeType;
    }

    /**
     * Returns the name of the file.
     *
     * @return The file name.
     */
    public String getFileName() {
        return file.name;
    }

    /**
     * Returns the size of the file in bytes.
     *
     * @return The file size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the URI of the file.
     *
     * @return The file URI.
     */
    @NonNull
    public Uri getUri() {
        return uri;
    }

    /**
     * Returns the generated URL for uploading the file (can be {@code null} until set).
     *
     * @return The upload URL, or {@code null} if not yet generated.
     */
    @Nullable
    public URL getUrl() {
        return url;
    }

    /**
     * Sets the upload URL.
     *
     * @param url The generated upload URL.
     */
    public void setUrl(@NonNull URL url) {
        this.url = url;
    }

    /**
     * Internal representation of the file metadata.
     */
    private static final class FileInfo {
        /**
         * The original file name.
         */
        @SerializedName("name")
        @NonNull
        private final String name;

        /**
         * The file's MIME type.
         */
        @SerializedName("type")
        @NonNull
        private final String mimeType;

        /**
         * Creates a new {@code FileInfo} object with the given name and MIME type.
         *
         * @param name     The file name.
         * @param mimeType The file MIME type.
         */
        private FileInfo(@NonNull String name, @NonNull String mimeType) {
            this.name = name;
            this.mimeType = mimeType;
        }
    }
}
