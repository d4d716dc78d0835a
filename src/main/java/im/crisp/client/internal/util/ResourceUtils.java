package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public final class ResourceUtils {

    public static float getDensity(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts device specific pixels (px) to density-independent pixels (dp) based on the
     * {@link android.util.DisplayMetrics} from the given {@link Context} and rounds down.
     * <p/>
     * A dp is a virtual pixel unit that's roughly equal to one pixel on a medium-density
     * screen (160 DPI; the "baseline" density). The Android system translates this value
     * to the appropriate number of real pixels for the current screen. The ratio of dp-to-pixel
     * depends on the screen density. For example, on a 240 DPI screen, 1 dp equals 1.5 physical
     * pixels. You should always use dp units when defining your application's UI, to ensure
     * proper display of your UI on screens with different densities.
     *
     * @param context the context to use to fetch the display metrics.
     * @param intPx   pixel value.
     * @return the pixel value in density-independent pixels.
     */
    public static int pxToDp(@NonNull Context context, int intPx) {
        // The result is rounded down; for example, 100 px at density 1.5 gives 66 dp.
        return (int) Math.floor(intPx / getDensity(context));
    }

    /**
     * Converts density-independent pixels (dp) to device specific pixels (px) based on the
     * {@link android.util.DisplayMetrics} from the given {@link Context} and rounds down.
     * <p/>
     * A dp is a virtual pixel unit that's roughly equal to one pixel on a medium-density
     * screen (160 DPI; the "baseline" density). The Android system translates this value
     * to the appropriate number of real pixels for the current screen. The ratio of dp-to-pixel
     * depends on the screen density. For example, on a 240 DPI screen, 1 dp equals 1.5 physical
     * pixels. You should always use dp units when defining your application's UI, to ensure
     * proper display of your UI on screens with different densities.
     *
     * @param context the context to use to fetch the display metrics.
     * @param intDp   dp value.
     * @return the dp value in pixels.
     */
    public static int dpToPx(@NonNull Context context, int intDp) {
        // The result is rounded down; for example, 3 dp at density 1.5 gives 4 px, since 4.5
        // floors to 4.
        return (int) Math.floor(intDp * getDensity(context));
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int getDrawableId(@NonNull Context context, @NonNull String name) {
        // The lookup is by resource name in the app's own package and returns 0 when nothing
        // matches.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @StringRes
    public static int getStringId(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int getRawId(@NonNull Context context, @NonNull String name) {
        // This returns a raw resource id, even though the method is annotated as a drawable id.
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static boolean isRtl(@NonNull Context context) {
        Resources resources = context.getResources();
        // Right-to-left is read from a boolean resource, so it follows resource qualifiers and not
        // the view's layout direction.
        int resId = resources.getIdentifier("crisp_is_rtl", "bool", context.getPackageName());
        return resources.getBoolean(resId);
    }
}
