package im.crisp.client.internal.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A {@link ViewPager} that leaves its touches to the zoomable image it shows: it never takes a
 * multi-finger gesture (a pinch), and while disabled (an image is zoomed) it neither intercepts
 * nor handles any touch, so the image can pan without the pager swiping.
 */
public final class ZoomViewPager extends ViewPager {

    public ZoomViewPager(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the event to the child, so a pinch, or any touch while disabled,
        // reaches the image.
        if (!isEnabled() || ev.getPointerCount() > 1) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pager does not consume the touch, so no page swipe starts while an image is zoomed.
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
