package im.crisp.client.internal.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.gallery.ImagePreview;
import im.crisp.client.internal.image.ShimmerImageTarget;

/**
 * Glide target that feeds a loaded image to an {@link ImagePreview}: a bitmap is given as a bitmap
 * so the preview can fit and zoom it, any other drawable (e.g. an animated GIF) as a drawable.
 */
public final class ImageTarget extends ShimmerImageTarget {

    /**
     * The view must be an ImagePreview, since onDrawableReady casts it back to one.
     */
    public ImageTarget(@NonNull ImagePreview view) {
        super(view);
    }

    @Override
    protected void onViewReady(@NonNull AppCompatImageView view) {
        // The previous image is removed while loading, or once the load is cleared or failed.
        view.setImageDrawable(null);
    }

    @Override
    protected void onDrawableReady(@NonNull AppCompatImageView view, @NonNull Drawable image) {
        // The cast holds because the constructor accepts only an ImagePreview.
        final ImagePreview preview = (ImagePreview) view;
        // A BitmapDrawable can hold no bitmap. It then takes the drawable path like any other
        // image.
        final Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
        if (bitmap != null) {
            preview.setBitmap(bitmap);
        } else {
            preview.setDrawable(image);
            // An animated image (GIF) only plays once started.
            if (image instanceof Animatable) {
                ((Animatable) image).start();
            }
        }
    }
}
