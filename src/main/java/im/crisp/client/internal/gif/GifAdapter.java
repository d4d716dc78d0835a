/*
 * Feeds the GIF picker rows. Each row inflates the GIF layout and passes its payload to
 * GifViewHolder.bind. setItems swaps the whole list and redraws every row. Until a non-empty list
 * is set, ten rows are reported and each is bound with null, so it shows as a blank placeholder.
 */
package im.crisp.client.internal.gif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationPayload;

import java.util.ArrayList;
import java.util.List;

public final class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {
    private List<AnimationPayload> items;

    public GifAdapter() {
        items = new ArrayList<>(10);
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.crisp_sdk_row_gif, parent, false);
        return new GifViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        // With no items, every position is a placeholder, so null is bound instead of indexing the
        // empty list. For example, position 4 of the ten placeholders gets null.
        @Nullable AnimationPayload gif = items.isEmpty() ? null : items.get(position);
        holder.bind(gif);
    }

    @Override
    public int getItemCount() {
        int itemCount = items.size();
        // Empty rows are shown as placeholders while no GIFs are available
        return itemCount > 0 ? itemCount : 10;
    }

    public void setItems(@NonNull List<AnimationPayload> items) {
        // The caller's list is kept by reference, so later edits to it appear only after another
        // notify.
        this.items = items;
        notifyDataSetChanged();
    }
}
