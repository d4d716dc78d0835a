/*
 * Lets a bottom sheet pass scroll gestures to whichever of its nested-scrolling views is under the
 * finger, not only the single one the base behavior tracks. Each layout collects every visible
 * view inside the sheet that has nested scrolling enabled, held by weak reference. Each
 * intercepted touch points the base class's private nested scrolling reference at the collected
 * view containing the touch, then lets the base behavior decide.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.external.Crisp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class BottomSheetNestedScrollBehavior extends BottomSheetBehavior<View> {

    private ArrayList<WeakReference<View>> nestedScrollingChildren = new ArrayList<>();

    public BottomSheetNestedScrollBehavior() {
    }

    public BottomSheetNestedScrollBehavior(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void collectNestedScrollingChildren(View child) {
        // A hidden view is skipped together with its whole subtree, so scrolling views inside an
        // invisible group are never collected.
        if (child.getVisibility() != View.VISIBLE) {
            return;
        }
        if (ViewCompat.isNestedScrollingEnabled(child)) {
            nestedScrollingChildren.add(new WeakReference<>(child));
        }
        if (child instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) child;
            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                collectNestedScrollingChildren(group.getChildAt(i));
            }
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        boolean layout = super.onLayoutChild(parent, child, layoutDirection);
        // Cleared and rebuilt on every layout so the list follows the current view tree.
        nestedScrollingChildren.clear();
        collectNestedScrollingChildren(child);
        return layout;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        for (WeakReference<View> viewRef : nestedScrollingChildren) {
            final View view;
            if (viewRef != null) {
                view = viewRef.get();
            } else {
                view = null;
            }
            if (view == null) {
                // Views that have been garbage collected are skipped.
                continue;
            }

            if (!parent.isPointInChildBounds(view, Math.round(event.getX()), Math.round(event.getY()))) {
                continue;
            }

            // Point the parent behavior's private nested scrolling child at the touched view.
            Field fieldRef;
            try {
                fieldRef = BottomSheetBehavior.class.getDeclaredField("nestedScrollingChildRef");
                fieldRef.setAccessible(true);
                // The loop does not stop at a match, so when several collected views contain the
                // point, the last one in depth-first order wins. A lookup failure is only logged,
                // and the base behavior keeps its own reference.
                fieldRef.set(this, viewRef);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Crisp.logError("Crisp", e);
            }
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }
}
