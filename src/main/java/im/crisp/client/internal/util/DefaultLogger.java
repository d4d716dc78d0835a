/*
 * Writes SDK log lines to Logcat, picking the Log call from the level and passing the tag as
 * given; throwables go to Log.e with their message.
 */
package im.crisp.client.internal.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Logger;

/**
 * The logger in use until the app adds its own: writes to Logcat.
 */
public final class DefaultLogger implements Logger {

    @Override
    public void log(@NonNull Level level, @Nullable String tag, @NonNull String message) {
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
            // Any level without its own case falls through to error output.
            default:
                Log.e(tag, message);
                break;
        }
    }

    @Override
    public void log(@Nullable String tag, @NonNull Throwable throwable) {
        // String.valueOf turns a missing message into the text null.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
