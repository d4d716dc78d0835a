/*
 * Shows a list of contact channels over a tappable backdrop. The list given to the constructor is
 * wrapped in a ChannelAdapter when the fragment attaches, and the inflated layout's RecyclerView
 * is bound to that adapter. Tapping the overlay only posts a close-channels notice on CrispBus, so
 * whatever listens on the bus decides how to dismiss the fragment. Entry and exit share one
 * fade-and-scale transition instance.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.selector.ChannelAdapter;
import im.crisp.client.internal.transition.FadeScaleVisibility;

import java.util.Collections;
import java.util.List;

public final class ChannelsFragment extends Fragment {

    private final List<ContactChannels.Channel> channels;
    private ChannelAdapter adapter;
    private FrameLayout overlay;

    /**
     * The framework uses this no-argument form when it recreates the fragment itself, and such an
     * instance shows an empty list.
     */
    public ChannelsFragment() {
        this.channels = Collections.emptyList();
    }

    public ChannelsFragment(@NonNull List<ContactChannels.Channel> channels) {
        this.channels = channels;
    }

    private void setupOverlayClick() {
        overlay.setOnClickListener(v -> {
            CrispBus.getInstance().notifyCloseChannels();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The adapter is built here so it exists before onCreateView binds it; it receives the
        // constructor's list as is.
        adapter = new ChannelAdapter(this.channels);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FadeScaleVisibility fadeScaleTransition = new FadeScaleVisibility();
        setEnterTransition(fadeScaleTransition);
        setExitTransition(fadeScaleTransition);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_channels, container, false);

        overlay = view.findViewById(R.id.crisp_sdk_channels_overlay);
        RecyclerView recyclerView = view.findViewById(R.id.crisp_sdk_channels_recycler);
        recyclerView.setAdapter(adapter);

        setupOverlayClick();

        return view;
    }
}
