package im.crisp.client.internal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows and hides the soft keyboard for a view through the InputMethodManager. It also reports
 * whether a physical keyboard is both present and exposed in the current configuration. Showing is
 * skipped while such a keyboard is active; hiding is not.
 */
public final class KeyboardUtils {

    public static void showKeyboard(@NonNull View view) {
        Context context = view.getContext();
        if (context != null && !isHardwareKeyboardActive(context)) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system
            // may decline it.
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(@Nullable View view) {
        // A null view, or one without a context, makes this a no-op.
        Context context = view != null ? view.getContext() : null;
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token is null while the view is not attached to a window.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean hasHardwareKeyboard(@NonNull View view) {
        Context context = view.getContext();

        if (context == null) {
            return false;
        }

        return isHardwareKeyboardActive(context);
    }

    private static boolean isHardwareKeyboardActive(@NonNull Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Both checks are needed: a keyboard can be present yet hidden, such as a closed slide-out
        // keyboard.
        return (
                // Check if a hardware keyboard is present
                config.keyboard != Configuration.KEYBOARD_NOKEYS &&
                // Check if the hardware keyboard is exposed
                config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
        );
    }
}
