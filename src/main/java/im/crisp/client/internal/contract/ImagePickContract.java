package im.crisp.client.internal.contract;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.theme.DateConstants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link ActivityResultContract} to capture a photo
 */
public final class ImagePickContract extends ActivityResultContract<Uri, Uri> {
    /**
     * Key used to save the Uri instance to the Bundle
     *
     * @see #ImagePickContract(Uri)
     * @see #getPendingUri()
     */
    public static final String STATE_URI_KEY = "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI";

    /**
     * Folder in internal storage where captured attachments are stored.
     */
    private static final String ATTACHMENTS_DIR = "im.crisp.client/attachments";

    /**
     * Together with the formatter this gives IMG_ plus a 15-character yyyyMMdd_HHmmss stamp, then
     * createTempFile's random digits, then .jpg.
     */
    private static final String FILE_PREFIX = "IMG_";
    /**
     * This formatter is shared and static, with default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static final String FILE_SUFFIX = ".jpg";
    /**
     * A {@link Uri} instance handed over to the camera intent as {@link MediaStore#EXTRA_OUTPUT}
     * to store the output at the passed Uri instance.
     */
    private Uri pendingUri;

    /**
     * pendingUri stays null until createIntent or the restoring constructor sets it.
     */
    public ImagePickContract() {

    }

    /**
     * Restore the {@link #pendingUri} from any previous context.
     */
    public ImagePickContract(@Nullable Uri savedUri) {
        // The camera writes to pendingUri rather than returning it, so it must survive activity
        // recreation via this value.
        pendingUri = savedUri;
    }

    /**
     * This method creates a content URI for a new empty image file.
     *
     * @param context used to setup the file in the proper directory and get the authority value.
     * @return related Uri instance.
     */
    @Nullable
    public static Uri createImageUri(@NonNull Context context) {
        // The path lives under the app-private files dir, and the FileProvider authority must
        // expose that path.
        File filesDir = context.getFilesDir();
        String attachmentsStorePath = filesDir.getAbsolutePath() + File.separator + ATTACHMENTS_DIR;
        File attachmentsDirectory = new File(attachmentsStorePath);
        // Make sure the attachments folder exists.
        boolean hasFolder = attachmentsDirectory.exists() || attachmentsDirectory.mkdirs();
        // If the folder cannot be created, the method returns null before any file is made.
        if (!hasFolder) {
            return null;
        }
        try {
            // Create an image file name
            String timeStamp = TIMESTAMP_FORMAT.format(new Date());
            // createTempFile adds random digits, so two captures in the same second do not
            // collide.
            File file = File.createTempFile(
                    FILE_PREFIX + timeStamp, /* prefix */
                    FILE_SUFFIX, /* suffix */
                    attachmentsDirectory /* directory */
            );
            return FileProvider.getUriForFile(context, DateConstants.getAuthority(context), file);
        } catch (IOException ioEx) {
            // An IOException is logged and the method falls through to return null.
            Crisp.logError("Crisp", ioEx);
        }
        return null;
    }

    /**
     * Returns the Uri instance
     *
     * @return A Uri instance where {@link MediaStore#EXTRA_OUTPUT} will map its attachment.
     */
    public Uri getPendingUri() {
        return pendingUri;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
        // This is remembered because the camera result Intent does not carry the output URI.
        pendingUri = input;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Copy output into the URI.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        // Without these grants the camera app cannot write to the content URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cameraIntent;
    }

    @Override
    @Nullable
    public Uri parseResult(final int resultCode, @Nullable final Intent intent) {
        // Cancellation returns Uri.EMPTY and keeps pendingUri.
        if (resultCode != Activity.RESULT_OK) {
            return Uri.EMPTY;
        }

        // A copy is returned and the field cleared, so a later result cannot reuse the same URI.
        Uri uri = pendingUri.buildUpon().build();
        pendingUri = null;
        return uri;
    }
}
