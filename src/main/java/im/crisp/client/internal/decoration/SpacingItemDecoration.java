/*
 * Adds a fixed gap between neighbouring RecyclerView items along one axis and none at the outer
 * edges. Every item except the first gets a leading gap and every item except the last gets a
 * trailing gap, so two neighbours end up twice the spacing apart.
 */
package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.util.ResourceUtils;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int spacing;

    public SpacingItemDecoration(@NonNull Context context, @RecyclerView.Orientation int orientation, int spacingDp) {
        this.orientation = orientation;
        // Converted once and rounded down by dpToPx; e.g. 4 dp at density 1.5 gives 6 px.
        this.spacing = ResourceUtils.dpToPx(context, spacingDp);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        boolean isFirst = position == 0;
        // A lone item is both first and last, so it gets no offsets.
        boolean isLast = position == itemCount - 1;
        boolean isRtl = ResourceUtils.isRtl(view.getContext());

        if (orientation == RecyclerView.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = isFirst ? 0 : spacing;
            outRect.bottom = isLast ? 0 : spacing;
        } else {
            outRect.top = 0;
            outRect.bottom = 0;

            // In right-to-left layouts the first item sits at the right, so its leading side is
            // the right edge.
            if (isRtl) {
                outRect.right = isFirst ? 0 : spacing;
                outRect.left = isLast ? 0 : spacing;
            } else {
                outRect.left = isFirst ? 0 : spacing;
                outRect.right = isLast ? 0 : spacing;
            }
        }
    }
}
