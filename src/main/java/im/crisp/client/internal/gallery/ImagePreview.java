package im.crisp.client.internal.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.internal.loader.ImageTarget;
import im.crisp.client.internal.util.ResourceUtils;

import java.lang.ref.WeakReference;

/**
 * A custom {@link AppCompatImageView} that supports zooming and panning
 * for image previews in a gallery or carousel view.
 *
 * <p>This view automatically scales the image to fit the screen initially,
 * then supports pinch-to-zoom and drag gestures.</p>
 */
public final class ImagePreview extends AppCompatImageView {

    /** Interface for communicating the fitted image and zoom state changes. */
    public interface AttachmentListener {

        /**
         * Called once the image of the preview has been fitted.
         *
         * @param position    the index of the item being previewed.
         * @param imageBottom the bottom edge of the fitted image.
         */
        void onImageFitted(int position, int imageBottom);

        /**
         * Called when the user starts zooming the image.
         *
         * @param imagePreview the current {@link ImagePreview} instance.
         */
        void onZoomStarted(@NonNull ImagePreview imagePreview);
    }

    private static final int MODE_HORIZONTAL = 0;
    private static final int MODE_VERTICAL = 1;

    /** Glide request manager. */
    private RequestManager requestManager;

    /** Glide target that displays the loaded image. */
    private ImageTarget imageTarget;

    /** Position in the gallery. */
    private int position;

    /** Listener reference for position/zoom updates. */
    @Nullable
    private WeakReference<AttachmentListener> listenerRef;

    /** Original image URL. */
    @Nullable
    private String imageUrl;

    /** Original bitmap. */
    @Nullable
    private Bitmap bitmap;

    /** Whether the image has been successfully loaded. */
    private boolean loaded;

    /** Whether the image is currently zoomed in. */
    private boolean zoomed;

    /** Bottom inset padding to avoid collisions with UI elements. */
    private static int bottomInset;

    /** Dimensions of image and view. */
    private int viewWidth;
    private int viewHeight;
    private int visibleHeight;
    private int imageWidth;
    private int imageHeight;

    /** Alignment mode used based on initial fit scale. */
    private int alignMode;

    /** Minimum and maximum zoom levels. */
    private float minScale;
    private float maxScale;
    /** Initial fit scale factor based on view and image size. */
    private float fitScale;
    /** Current scale applied to the image. */
    private float scale;
    /** Current offset in the x direction. */
    private float offsetX;
    /** Current offset in the y direction. */
    private float offsetY;

    /** Pinch zoom gesture detector. */
    private ScaleGestureDetector scaleDetector;
    /** Drag/pan gesture detector. */
    private GestureDetector gestureDetector;

    /** Maximum bitmap size allowed for safe zoom/scale. */
    private static final long MAX_BITMAP_BYTES = 64000000L;

    /**
     * Constructor for programmatic usage.
     *
     * @param context the context
     */
    public ImagePreview(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Constructor for XML inflation.
     *
     * @param context the context
     * @param attrs   the attribute set
     */
    public ImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Constructor for XML inflation with style.
     *
     * @param context     the context
     * @param attrs       the attribute set
     * @param defStyleAttr the default style
     */
    public ImagePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Initializes the image view and its components.
     *
     * @param context the context used to calculate measurements
     */
    private void initView(Context context) {
        // Static and computed once from the first context, then shared by all instances.
        if (bottomInset == 0) {
            bottomInset = ResourceUtils.dpToPx(context, 98);
        }
        requestManager = Glide.with(context);
        imageTarget = new ImageTarget(this);
        setScaleType(ScaleType.MATRIX);
        initDetectors(context);
    }

    /**
     * Calculates scale values to fit the image inside the view.
     * Also determines if vertical or horizontal alignment is needed.
     */
    private void computeScales() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        visibleHeight = getMeasuredHeight() - bottomInset;

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        // Not capped at 1, so an image smaller than the view is upscaled to fit
        fitScale = Math.min((float) viewWidth / imageWidth, (float) visibleHeight / imageHeight);
        // Zoom limits are recomputed only for images that need shrinking; otherwise they keep
        // earlier values, and updateTouchListener disables pinch.
        if (fitScale < 1.f) {
            // Uses the full view height. E.g. image 2000x1500, view 1000x1000: min(0.5, 0.667)
            // = 0.5, width limits, so MODE_HORIZONTAL; maxScale = max(2, 1.5) = 2.
            minScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            // Exact float comparison holds because both sides come from the same expression.
            alignMode = minScale == (float) viewWidth / imageWidth ? MODE_HORIZONTAL : MODE_VERTICAL;
            maxScale = Math.max((float) imageWidth / viewWidth, (float) imageHeight / viewHeight);
        }
    }

    private void startZoom() {
        zoomed = true;
        updateTouchListener();
        AttachmentListener listener = listenerRef.get();
        if (listener != null) {
            listener.onZoomStarted(this);
        }
    }

    /**
     * Performs a zoom on the image around the given focus point.
     *
     * @param newScale  the new scale to apply
     * @param focusX    the x position to center the scale
     * @param focusY    the y position to center the scale
     */
    private void applyScale(float newScale, float focusX, float focusY) {
        // Scaling is baked into a resampled bitmap; the image matrix only ever translates.
        Matrix matrix = new Matrix();
        matrix.setScale(newScale, newScale);

        // At 4 bytes per pixel, a 4000x4000 result is exactly 64,000,000 bytes and is rejected. The
        // size is worked out before the bitmap is allocated; a rejected step leaves scale and
        // offsets unchanged.
        long bytesPerPixel = bitmap.getByteCount() / ((long) imageWidth * imageHeight);
        if ((long) Math.round(imageWidth * newScale) * Math.round(imageHeight * newScale) * bytesPerPixel < MAX_BITMAP_BYTES) {
            this.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, false));
        } else {
            return;
        }

        int focusXInt = (int) (focusX - offsetX);
        int focusYInt = (int) (focusY - offsetY);
        // Keeps the image point under the fingers fixed. Example: offset 0, focus 100, scale 1 to
        // 2 gives offset -100, so image pixel 100 is drawn at 200 - 100 = 100.
        float newOffsetX = offsetX - ((int) ((focusXInt / scale) * newScale) - focusXInt);
        float newOffsetY = offsetY - ((int) ((focusYInt / scale) * newScale) - focusYInt);

        int scaledW = (int) (imageWidth * newScale);
        int scaledH = (int) (imageHeight * newScale);

        // Only the axis that limited minScale is clamped, which keeps that edge from pulling away
        // from the view.
        switch (alignMode) {
            case MODE_HORIZONTAL:
                if (newOffsetX < viewWidth - scaledW) {
                    newOffsetX = viewWidth - scaledW;
                } else if (newOffsetX > 0) {
                    newOffsetX = 0;
                }
                break;
            case MODE_VERTICAL:
                if (newOffsetY < viewHeight - scaledH) {
                    newOffsetY = viewHeight - scaledH;
                } else if (newOffsetY > 0) {
                    newOffsetY = 0;
                }
                break;
        }

        matrix = new Matrix();
        matrix.setTranslate(newOffsetX, newOffsetY);
        setImageMatrix(matrix);

        // Committed only after the bitmap and matrix are applied, so the next focus calculation
        // uses the state actually shown.
        scale = newScale;
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    /**
     * Scrolls the image while ensuring it stays visible in bounds.
     *
     * @param dx horizontal distance to move
     * @param dy vertical distance to move
     */
    private void panBy(float dx, float dy) {
        float newOffsetX = offsetX - dx;
        float newOffsetY = offsetY - dy;

        int scaledW = (int) (imageWidth * scale);
        int scaledH = (int) (imageHeight * scale);

        // When the image covers the axis, the offset stays within [view - scaled, 0], e.g. [-500,
        // 0] for view 1000 and image 1500, so no gap opens at an edge.
        if (scaledW >= viewWidth) {
            if (newOffsetX >= 0) {
                newOffsetX = 0;
            } else if (newOffsetX < viewWidth - scaledW) {
                newOffsetX = viewWidth - scaledW;
            }
        } else {
            // When the image is narrower than the view, the offset stays within [0, view -
            // scaled], keeping the whole image inside.
            if (newOffsetX <= 0) {
                newOffsetX = 0;
            } else if (newOffsetX > viewWidth - scaledW) {
                newOffsetX = viewWidth - scaledW;
            }
        }

        if (scaledH >= viewHeight) {
            if (newOffsetY >= 0) {
                newOffsetY = 0;
            } else if (newOffsetY < viewHeight - scaledH) {
                newOffsetY = viewHeight - scaledH;
            }
        } else {
            if (newOffsetY <= 0) {
                newOffsetY = 0;
            } else if (newOffsetY > viewHeight - scaledH) {
                newOffsetY = viewHeight - scaledH;
            }
        }

        Matrix matrix = new Matrix();
        matrix.setTranslate(newOffsetX, newOffsetY);
        setImageMatrix(matrix);

        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    /**
     * Updates the listener with the current position and the bottom edge of the fitted image.
     */
    private void notifyImageFitted() {
        // Weak reference: the listener may already be gone, and then nothing is reported.
        AttachmentListener listener = listenerRef.get();
        if (listener != null) {
            // Bottom edge of the fitted, centred image within the visible area. Example: visible
            // 1800, fitted height 1500 gives 1500 + 150 = 1650.
            int imageBottom = (int) (imageHeight * fitScale + (visibleHeight - imageHeight * fitScale) / 2);
            listener.onImageFitted(position, imageBottom);
        }
    }

    /** Initializes pinch and scroll detectors. */
    private void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /** Sets touch listener only if scaling is supported. */
    @SuppressLint("ClickableViewAccessibility")
    private void updateTouchListener() {
        if (fitScale < 1.f) {
            setOnTouchListener((v, event) -> {
                // The scale detector always sees events so a pinch can start zooming. Panning is
                // consumed only once zoomed, leaving unzoomed drags unhandled here.
                boolean handled = scaleDetector.onTouchEvent(event);
                if (zoomed) {
                    handled |= gestureDetector.onTouchEvent(event);
                }
                return handled;
            });
        } else {
            // Images that already fit get no gestures at all.
            setOnTouchListener(null);
        }
    }

    /**
     * Sets the image view's index position in a gallery.
     *
     * @param position the index from 0 to N
     */
    /* package private */ void setPosition(int position) {
        this.position = position;
    }

    /**
     * Sets a listener for position or zoom updates.
     *
     * @param listener optional {@link AttachmentListener}
     */
    /* package private */ void setListener(@Nullable AttachmentListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Loads an image from a given remote URL into this view.
     *
     * @param url the image URL to load
     */
    /* package private */ void setImageURL(@NonNull String url) {
        // Cancels any earlier request into the shared target before a new URL takes over.
        requestManager.clear(imageTarget);
        imageTarget.startLoading();
        imageUrl = url;
        loaded = false;
        // The actual load starts in onMeasure, so a layout pass is forced here.
        requestLayout();
    }

    /**
     * Measures this view and triggers image load if needed.
     *
     * @param widthMeasureSpec  width spec
     * @param heightMeasureSpec height spec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Loading waits for a measure pass and repeats until a result marks the view loaded.
        if (imageUrl != null && !loaded) {
            requestManager.load(imageUrl).into(imageTarget);
        }
    }

    /**
     * Sets a {@link Drawable} as this view’s image and marks it as loaded.
     *
     * @param drawable the drawable to display
     */
    public void setDrawable(@NonNull Drawable drawable) {
        this.setImageDrawable(drawable);
        loaded = true;
    }

    /**
     * Sets a {@link Bitmap} as this view’s image and fits it to screen.
     *
     * @param bitmap the bitmap to display
     */
    public void setBitmap(@NonNull Bitmap bitmap) {
        // Order matters: computeScales needs the bitmap and measured size, resetToFit needs the
        // scales, and notifyImageFitted needs fitScale and visibleHeight.
        this.bitmap = bitmap;
        loaded = true;
        computeScales();
        resetToFit();
        notifyImageFitted();
    }

    public void resetToFit() {
        // The flag is cleared before updateTouchListener so panning stops being handled.
        zoomed = false;
        updateTouchListener();

        // Initial zoom: fit to screen or fully visible scale
        scale = fitScale;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, false);
        // The scale is baked into the bitmap here as well, so the matrix below only translates.
        this.setImageBitmap(scaled);

        // Center the image
        offsetX = (viewWidth - imageWidth * scale) / 2;
        offsetY = (visibleHeight - imageHeight * scale) / 2;
        matrix = new Matrix();
        matrix.setTranslate(offsetX, offsetY);
        this.setImageMatrix(matrix);

        loaded = true;
    }

    /** Gesture listener that handles scroll-based panning when zoomed */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Called when the user moves their finger across the screen while zoomed.
         * Performs a scroll by modifying offsets and reapplying the matrix.
         *
         * @param e1        the initial touch down event
         * @param e2        the current move event
         * @param distanceX the horizontal distance the finger moved
         * @param distanceY the vertical distance the finger moved
         * @return {@code true} if the event is consumed
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            panBy(distanceX, distanceY);
            return true;
        }
    }

    /** Scale gesture listener that handles pinch zoom */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Called when a pinch zoom gesture is in progress.
         * Zooms the image based on the scale factor and focus point.
         *
         * @param detector gesture detector providing scale and focus info
         * @return {@code true} if the event is handled
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The first pinch event switches to zoomed mode, enabling panning and notifying the
            // listener.
            if (!zoomed) {
                startZoom();
            }

            float newScale = scale * detector.getScaleFactor();
            // Example: 0.5 * 1.1 = 0.55, kept within [minScale, maxScale].
            newScale = Math.max(minScale, Math.min(newScale, maxScale)); // Limit zoom range

            applyScale(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
