/*
 * Makes a RecyclerView whose height only grows, by having each measurement report the tallest
 * height seen so far. By default the list is horizontal.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class WrapMaxHeightLinearLayoutManager extends LinearLayoutManager {

    private int maxMeasuredHeight = 0;

    public WrapMaxHeightLinearLayoutManager(Context context) {
        this(context, LinearLayoutManager.HORIZONTAL, false);
    }

    public WrapMaxHeightLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapMaxHeightLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setMeasuredDimension(int widthSize, int heightSize) {
        if (heightSize > maxMeasuredHeight) {
            maxMeasuredHeight = heightSize;
        }
        // For example, a view measured at 120 and then at 80 still reports 120; reset clears the
        // maximum so the next measurement uses the real height.
        super.setMeasuredDimension(widthSize, maxMeasuredHeight);
    }

    public void reset() {
        maxMeasuredHeight = 0;
    }
}
