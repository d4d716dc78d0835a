/*
 * Adapts a list of chat smiley events to a RecyclerView. Each cell inflates the smiley row layout,
 * and the view holder binds the event at that cell's position.
 */
package im.crisp.client.internal.smiley;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatEvent;

import java.util.List;

public final class SmileyAdapter extends RecyclerView.Adapter<SmileyViewHolder> {

    private final List<ChatEvent> smileys;

    public SmileyAdapter(@NonNull List<ChatEvent> smileys) {
        // The list is kept by reference, not copied, so after changing it the caller must notify
        // the adapter for the grid to update.
        this.smileys = smileys;
    }

    @NonNull
    @Override
    public SmileyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.crisp_sdk_row_smiley, parent, false);
        return new SmileyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SmileyViewHolder holder, int position) {
        holder.bind(smileys.get(position));
    }

    @Override
    public int getItemCount() {
        return smileys.size();
    }
}
