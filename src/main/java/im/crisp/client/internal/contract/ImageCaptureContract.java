/*
 * Builds a system chooser around an ACTION_GET_CONTENT intent for a single attachment, choosing
 * the MIME filter and chooser title from the integer request code, and turns the activity result
 * into the picked Uri.
 */
package im.crisp.client.internal.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

/**
 * An {@link ActivityResultContract} that opens a chooser with {@link Intent#ACTION_GET_CONTENT}
 * to pick a single file or photo, depending on the request code passed as input.
 */
public final class ImageCaptureContract extends ActivityResultContract<Integer, Uri> {
    /**
     * Request codes accepted as input by createIntent; any other value falls through the switch
     * with no type set and the file title kept.
     */
    public static final int FILE_REQUEST = 29155;
    public static final int PHOTO_REQUEST = 30105;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Integer input) {
        Resources resources = context.getResources();
        String chooserTitle = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_file);
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        switch (input) {
            case FILE_REQUEST:
                pickIntent.setType("*/*");
                break;
            case PHOTO_REQUEST:
                pickIntent.setType("image/*");
                chooserTitle = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_photo);
                break;
        }
        return Intent.createChooser(pickIntent, chooserTitle);
    }

    @Override
    @Nullable
    public Uri parseResult(final int resultCode, @Nullable final Intent intent) {
        // A cancelled or failed pick yields Uri.EMPTY rather than null, so callers can tell it
        // apart from an OK result that carried no intent.
        if (resultCode != Activity.RESULT_OK) {
            return Uri.EMPTY;
        }
        return intent != null ? intent.getData() : null;
    }
}
