package im.crisp.client.internal.util;

import android.content.res.ColorStateList;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

public final class ButtonTints {

    /**
     * Apply a ripple color state list built from a color: as the background tint list below
     * SDK 26, as the ripple color from SDK 26 on.
     *
     * @param button the button to apply the tint.
     * @param color the tint color, to build the state list from.
     */
    public static void applyTint(@NonNull MaterialButton button, @ColorInt int color) {
        ColorStateList rippleColorStates = ColorUtils.buildRippleColorStates(color);

        // Below API 26 the state list is used as the background tint instead of the ripple color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            button.setBackgroundTintList(rippleColorStates);
        } else {
            button.setRippleColor(rippleColorStates);
        }
    }
}
