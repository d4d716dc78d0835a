package im.crisp.client.internal.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public final class ColorUtils {

    /**
     * Apply a transparency level to a color.
     * The color is a {@link ColorInt}, not a color resource id.
     *
     * @param color the color, to set an alpha to.
     * @param alpha the level of transparency (a value between 0.0 and 1.0 inclusive)
     *              where 0.0 is fully transparent and 1.0 is opaque.
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        // For example, 0.12 gives round(30.6) = 31 out of 255; the red, green and blue channels
        // are kept and the original alpha is dropped.
        int alphaValue = Math.round(alpha * 255);
        return Color.argb(alphaValue, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Convert an alpha float from the range [0.0, 1.0] to an unsigned byte of range [0, 255].
     */
    public static int alphaToByte(float alpha) {
        return Math.round(alpha * 255);
    }

    /**
     * Convert an unsigned alpha byte from range [0, 255] to a float of range [0.0, 1.0].
     */
    public static float byteToAlpha(int alpha) {
        return alpha / 255f;
    }

    /**
     * Create a single-colored color state list.
     * @param color the color of the color state list.
     * @return the single-colored color state list
     */
    @NonNull
    public static ColorStateList singleColorStateList(@ColorInt int color) {
        // A single empty state set matches every state, so the one color applies everywhere.
        final int[][] states = new int[][] {
                new int[] {}
        };
        final int[] colors = new int[] {
                color
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Construct a ripple {@link ColorStateList} based off a color.
     *
     * @param color base color of the ripple.
     * @return the ripple color state list.
     */
    @NonNull
    public static ColorStateList buildRippleColorStates(@ColorInt int color) {
        final float pressedAlpha = 0.12f;
        final float hoveredAlpha = 0.08f;

        int pressedColor = ColorUtils.withAlpha(color, pressedAlpha);
        int hoveredColor = ColorUtils.withAlpha(color, hoveredAlpha);

        // Configure the ripple color statelist; transparent at rest.
        final int[][] rippleColorStates = new int[][] {
                // pressed
                new int[] { android.R.attr.state_pressed },
                // focused
                new int[] { android.R.attr.state_focused },
                // hovered
                new int[] { android.R.attr.state_hovered },
                // at rest
                new int[] {},
        };
        final int[] rippleColors = new int[] {
                pressedColor,
                pressedColor,
                hoveredColor,
                Color.TRANSPARENT
        };

        return new ColorStateList(rippleColorStates, rippleColors);
    }
}
