package im.crisp.client.internal.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;

/**
 * Icon of a {@link MaterialButton} loaded from a URL. It draws nothing until the image is loaded,
 * then draws the image in its bounds. When not tinted, the button's icon tint is ignored so the
 * image keeps its own colors.
 */
public final class UrlIconDrawable extends Drawable {

    /**
     * When false, the button's tint and color filter never reach the image, so it keeps its own
     * colors.
     */
    private final boolean tinted;
    private final int size;
    @Nullable
    private Drawable image;
    private int alpha = 255;
    @Nullable
    private ColorStateList tint;

    /**
     * @param iconUrl the URL of the image.
     * @param button  the button the icon is for; the image is loaded at its icon size.
     * @param tinted  whether the button's icon tint applies to the image.
     */
    public UrlIconDrawable(@NonNull String iconUrl, @NonNull MaterialButton button, boolean tinted) {
        this.tinted = tinted;
        // Without an icon size the icon is as tall as the text.
        final int iconSize = button.getIconSize();
        // For example, a button with icon size 0 and 14.6 px text gets a 14 px square icon.
        this.size = iconSize > 0 ? iconSize : (int) button.getTextSize();
        // The bounds are set up front because setImage copies them to an image that loads later.
        // onBoundsChange only reaches an image that is already present.
        setBounds(0, 0, size, size);
        // The target size makes Glide decode the image at the icon size, not at its full size.
        Glide.with(button).load(iconUrl).into(new CustomTarget<Drawable>(size, size) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                setImage(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide may recycle the image now, so it must no longer be drawn.
                setImage(null);
            }
        });
    }

    private void setImage(@Nullable Drawable image) {
        this.image = image;
        if (image != null) {
            image.setBounds(getBounds());
            // Alpha, tint and state set before the image arrived are stored and applied now, so a
            // late image matches them.
            image.setAlpha(alpha);
            if (tinted) {
                image.setTintList(tint);
                // Without this, a stateful tint would draw its default color until the next state
                // change.
                image.setState(getState());
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (image != null) {
            image.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        if (image != null) {
            image.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (image != null) {
            image.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // An untinted icon drops the color filter, so its colors stay as loaded.
        if (tinted && image != null) {
            image.setColorFilter(colorFilter);
        }
    }

    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        if (tinted) {
            // The tint is kept even with no image yet, so setImage can apply it later.
            this.tint = tint;
            if (image != null) {
                image.setTintList(tint);
            }
        }
    }

    @Override
    public boolean isStateful() {
        // Only a tinted icon with a stateful tint reacts to state, so other icons skip state
        // updates.
        return tinted && tint != null && tint.isStateful();
    }

    @Override
    protected boolean onStateChange(@NonNull int[] state) {
        // Returns true only when the image changed, which tells the caller to redraw.
        return tinted && image != null && image.setState(state);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getOpacity() {
        // The image may have transparent pixels, and nothing is drawn before it loads.
        return PixelFormat.TRANSLUCENT;
    }
}
