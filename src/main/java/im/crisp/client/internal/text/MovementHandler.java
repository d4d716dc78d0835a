package im.crisp.client.internal.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Movement method of a message text: a touch on a link opens the link, any other touch is left to
 * the given view (the message bubble), so it still shows its press state and gets its clicks.
 */
public final class MovementHandler extends LinkMovementMethod {

    @NonNull
    private final View view;

    public MovementHandler(@NonNull View view) {
        this.view = view;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Set on the view itself, there is nothing to forward to, so it acts as a plain link
        // movement.
        if (hasLinkAt(widget, buffer, event) || view == widget) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // The event is moved from the text's coordinates into the view's.
        final int[] widgetLocation = new int[2];
        final int[] viewLocation = new int[2];
        // Window positions allow for the text sitting at any depth inside the view. With the text
        // at (40, 100) and the view at (16, 80), a touch at (5, 5) becomes (29, 25).
        widget.getLocationInWindow(widgetLocation);
        view.getLocationInWindow(viewLocation);
        // A copy is offset, so the original event keeps the text's coordinates. The copy is
        // recycled after use.
        final MotionEvent viewEvent = MotionEvent.obtain(event);
        viewEvent.offsetLocation(widgetLocation[0] - viewLocation[0], widgetLocation[1] - viewLocation[1]);
        final boolean handled = view.onTouchEvent(viewEvent);
        viewEvent.recycle();
        return handled;
    }

    private static boolean hasLinkAt(@NonNull TextView widget, @NonNull Spannable buffer, @NonNull MotionEvent event) {
        final Layout layout = widget.getLayout();
        // With no layout yet, no link can be under the touch.
        if (layout == null) return false;
        // Touch point in layout coordinates: padding removed and scroll added.
        final int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        final int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        final int line = layout.getLineForVertical(y);
        final int offset = layout.getOffsetForHorizontal(line, x);
        // A zero-length range finds the spans at the touched offset.
        return buffer.getSpans(offset, offset, ClickableSpan.class).length > 0;
    }
}
