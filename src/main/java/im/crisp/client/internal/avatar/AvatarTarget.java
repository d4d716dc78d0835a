package im.crisp.client.internal.avatar;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.image.ShimmerImageTarget;

/**
 * Glide target that shows an avatar in its image view.
 */
public final class AvatarTarget extends ShimmerImageTarget {

    public AvatarTarget(@NonNull AppCompatImageView view) {
        super(view);
    }

    @Override
    protected void onViewReady(@NonNull AppCompatImageView view) {
        // The previous avatar is removed while loading, or once the load is cleared or failed.
        view.setImageDrawable(null);
    }

    @Override
    protected void onDrawableReady(@NonNull AppCompatImageView view, @NonNull Drawable image) {
        // The avatar is shown as loaded, into a view that onViewReady left empty, so no earlier
        // avatar shows behind or instead of it.
        view.setImageDrawable(image);
    }
}
