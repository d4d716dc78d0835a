/*
 * Rounds only the top two corners of a WebView by erasing everything outside a rounded rectangle
 * the size of the view, after the page has drawn. The radius is worked out once from the first
 * instance's context and kept in a static array that all instances share. Each instance has its
 * own path, erasing paint and bounds. onSizeChanged updates the bounds, and onDraw rebuilds the
 * path from them on every draw.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.util.ResourceUtils;

/**
 * A custom WebView that provides rounded corners.
 * This view overrides onDraw to apply a rounded rectangle mask based on the size of the view.
 */
public final class CornerWebView extends WebView {

    /**
     * Holds eight values, an x and a y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left. It is set on the first initialize and never changed.
     */
    private static float[] cornerRadii = null;

    private Path clipPath;
    private Paint clipPaint;
    private final RectF bounds = new RectF();

    public CornerWebView(@NonNull Context context) {
        super(context);
        this.initialize(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initialize(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        this.initialize(context);
    }

    private void initialize(@NonNull Context context) {
        // Computed only while still null, so later instances reuse the first context's pixel value
        // even if their density differs.
        if (cornerRadii == null) {
            int radiusDp = 12;
            float radiusPx = ResourceUtils.dpToPx(context, radiusDp);
            cornerRadii = new float[]{
                    radiusPx, radiusPx,
                    radiusPx, radiusPx,
                    0f, 0f,
                    0f, 0f
            };
        }

        clipPath = new Path();
        // The inverse fill makes the path cover the area outside the rounded rectangle, which is
        // the part that gets erased.
        clipPath.setFillType(Path.FillType.INVERSE_WINDING);

        clipPaint = new Paint();
        clipPaint.setColor(Color.TRANSPARENT);
        clipPaint.setStyle(Paint.Style.FILL);
        clipPaint.setAntiAlias(true);
        // CLEAR mode wipes the covered pixels, so the transparent color has no effect on the
        // result.
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Regenerate clip path in case the view has changed in size.
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);

        // Draw rounded rectangle mask onto canvas.
        canvas.drawPath(clipPath, clipPaint);
    }
}
