package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.util.ImageUrls;

import java.lang.ref.WeakReference;

/**
 * Custom Glide {@link CustomTarget} which provides synchronisation between shimmer effect
 * {@link ShimmerFrameLayout} and {@link AppCompatImageView}.
 */
public abstract class ShimmerImageTarget extends CustomTarget<Drawable> {

    /**
     * Image view weak reference
     */
    protected final WeakReference<AppCompatImageView> imageRef;

    /**
     * Shimmer layout weak reference
     */
    protected final WeakReference<ShimmerFrameLayout> shimmerRef;

    /**
     * Public constructor which initializes new instance of {@link ShimmerImageTarget} with given {@link AppCompatImageView} as target
     *
     * @param view {@link AppCompatImageView} target view
     */
    public ShimmerImageTarget(@NonNull final AppCompatImageView view) {
        this(view, null);
    }

    /**
     * Public constructor which initializes new instance of {@link ShimmerImageTarget} with given {@link AppCompatImageView} as target
     *
     * @param view    {@link AppCompatImageView} target view
     * @param shimmer Optional {@link ShimmerFrameLayout}
     */
    public ShimmerImageTarget(@NonNull final AppCompatImageView view, @Nullable final ShimmerFrameLayout shimmer) {
        // The view is held weakly so that a request still loading does not keep a detached view
        // alive. Every callback checks for null before using it.
        this.imageRef = new WeakReference<>(view);
        // A null shimmer is also wrapped, so all shimmer calls become no-ops.
        this.shimmerRef = new WeakReference<>(shimmer);
    }

    /**
     * Method which is responsible for preparing view for image loading and optionally
     * starting shimmer animation
     *
     * @param start If shimmer should start
     */
    private void prepareView(final boolean start) {

        final AppCompatImageView view = this.imageRef.get();

        if (view != null) {

            // onViewReady runs on both start and stop, so that a subclass can reset the view, for
            // example after a load fails or is cleared.
            this.onViewReady(view);

            if (start) {
                this.showShimmer();
            }
        }
    }

    @Override
    public void onResourceReady(@NonNull final Drawable resource, @Nullable final Transition<? super Drawable> transition) {

        final AppCompatImageView view = this.imageRef.get();

        // An invalid drawable is skipped, so the view keeps its current state, and the shimmer
        // still ends below.
        if (view != null && ImageUrls.isValidDrawable(resource)) {
            this.onDrawableReady(view, resource);
        }

        // The shimmer is hidden even when the view is gone or the drawable is rejected, so it
        // never keeps running after a load finishes.
        this.hideShimmer();
    }

    @Override
    public void onLoadCleared(@Nullable final Drawable placeholder) {
        this.stopLoading();
    }

    @Override
    public void onLoadFailed(@Nullable final Drawable errorDrawable) {
        this.stopLoading();
    }

    /**
     * Called when the View for the image is ready
     *
     * @param view {@link AppCompatImageView}
     */
    protected abstract void onViewReady(@NonNull final AppCompatImageView view);

    /**
     * Called when the image {@link Drawable} is ready
     *
     * @param view  {@link AppCompatImageView}
     * @param image {@link Drawable} receive from resource ready callback
     */
    protected abstract void onDrawableReady(@NonNull final AppCompatImageView view, @NonNull
    final Drawable image);

    /**
     * Method which is responsible for starting the shimmer
     */
    public final void startLoading() {
        this.prepareView(true);
    }

    /**
     * Method which is responsible for stopping the shimmer
     */
    public final void stopLoading() {
        this.prepareView(false);
        // The shimmer is hidden outside the null check in prepareView, so it stops even after the
        // image view has been collected.
        this.hideShimmer();
    }

    /**
     * Method which is responsible for starting the shimmer
     */
    protected void showShimmer() {

        final ShimmerFrameLayout shimmer = this.shimmerRef.get();

        if (shimmer != null) {
            shimmer.showShimmer(true);
        }
    }

    /**
     * Method which is responsible for stopping the shimmer
     */
    protected void hideShimmer() {

        final ShimmerFrameLayout shimmer = this.shimmerRef.get();

        if (shimmer != null) {
            shimmer.hideShimmer();
        }
    }
}
