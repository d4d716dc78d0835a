package im.crisp.client.internal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Opens URLs outside the SDK, with the app that handles them (browser, mail, dialer...).
 */
public final class UrlLauncher {

    /**
     * Opens the URL with the app that handles it. Nothing happens when the URL is null or no app
     * can handle it.
     *
     * @param context the context to start the app from.
     * @param url     the URL to open.
     */
    public static void open(@NonNull Context context, @Nullable String url) {
        if (url == null) return;
        // Uri.parse checks nothing, so any string makes an intent. Whether an app takes it is
        // decided by startActivity.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity (e.g. the application) can only start a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No app handles this URL.
        }
    }
}
