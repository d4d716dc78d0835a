package im.crisp.client.internal.spacing;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.util.ResourceUtils;

/**
 * A {@link RecyclerView.ItemDecoration} that applies a fixed negative horizontal
 * offset (overlap) to all items except the first one in a RecyclerView.
 * <p>
 * This decoration accounts for RTL layout and applies the offset on the correct
 * side (left or right) accordingly.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    /** The overlap in device-independent pixels (dp) between items. */
    private final int overlapDp;

    /**
     * Constructs a new {@link SpacingDecoration}.
     *
     * @param overlapDp The amount of overlap (in dp) to apply between items.
     */
    public SpacingDecoration(int overlapDp) {
        this.overlapDp = overlapDp;
    }

    /**
     * Applies the negative horizontal offset to each item. No offset is applied to the first item.
     * Respects RTL layout direction.
     *
     * @param outRect The {@link Rect} to populate with offsets for the item.
     * @param view The view associated with this item.
     * @param parent The RecyclerView this decoration is being attached to.
     * @param state The current state of RecyclerView.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        Context context = view.getContext();
        // The item at layout position 0 keeps its place; every later item gets a negative offset
        // and overlaps the item before it.
        int offset = parent.getChildLayoutPosition(view) == 0
                ? 0
                : -ResourceUtils.dpToPx(context, overlapDp); // Convert dp to pixels

        // Apply the offset on the correct side depending on layout direction (RTL/LTR)
        if (ResourceUtils.isRtl(context)) {
            outRect.right = offset;
        } else {
            outRect.left = offset;
        }
    }
}
