/*
 * Shows a fixed list of contact channels, one button row per channel, each inflated from the
 * channel layout and bound by ChannelViewHolder. The list is kept as given and never changed here.
 * The item count is therefore its size, and each position maps directly to one channel.
 */
package im.crisp.client.internal.selector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ContactChannels;

import java.util.List;

public final class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
    private final List<ContactChannels.Channel> channels;

    public ChannelAdapter(@NonNull List<ContactChannels.Channel> channels) {
        this.channels = channels;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.crisp_sdk_row_channel, parent, false);
        return new ChannelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        holder.bind(channels.get(position));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
