/*
 * Shows a card with two tabs, smileys and GIFs, each backed by a child fragment placed in its own
 * placeholder. onCreateView finds the toggle, the buttons and the placeholders, then adds the
 * child fragments on first creation and resets the selection to smileys. It then applies theme
 * colours and strings and installs the toggle listener. selectedTab is the one state shared by the
 * listener and updatePlaceholderVisibility, which keeps exactly one placeholder visible at a time.
 * Dismissing posts a toggle-media notification with false to CrispBus rather than removing the
 * card itself.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;

public final class MediaFragment extends ElevatedCardFragment {

    /**
     * These view references are filled in onCreateView and are null until then, so applyTheme,
     * updatePlaceholderVisibility and setupListeners must only run after those lookups.
     */
    private CrispSegmentedButton mediaToggleButton;
    private MaterialButton smileysButton;
    private MaterialButton gifsButton;
    private FrameLayout smileysPlaceholder;
    private FrameLayout gifsPlaceholder;

    /* Current selected tab */
    @NonNull
    private MediaTab selectedTab = MediaTab.SMILEYS;

    /**
     * Each value maps to exactly one placeholder in updatePlaceholderVisibility.
     */
    enum MediaTab {
        SMILEYS, GIFS
    }

    /**
     * Both children go into one transaction, so they are committed together. This runs only when
     * there is no saved state, because the child fragment manager restores previously added
     * children itself, and adding again would stack a second copy in each placeholder.
     */
    private void setupChildFragments() {
        @NonNull FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        /* Add `SmileysFragment` inside the placeholder using `FragmentManager` */
        @NonNull SmileysFragment smileysFragment = new SmileysFragment();
        transaction.add(R.id.crisp_sdk_fragment_smileys_placeholder, smileysFragment);

        /* Add `GifsFragment` inside the placeholder using `FragmentManager` */
        @NonNull GifsFragment gifsFragment = new GifsFragment();
        transaction.add(R.id.crisp_sdk_fragment_gifs_placeholder, gifsFragment);

        transaction.commit();
    }

    /**
     * Both buttons share the same background tint and text colour lists, so their checked and
     * unchecked states follow the theme. The labels come from theme strings rather than from the
     * layout.
     */
    private void applyTheme(@NonNull Context context) {
        @NonNull ColorStateList backgroundColor = ChatTheme.ThemeColor.getSegmentedMediaBackgroundColor(context);
        @NonNull ColorStateList textColor = ChatTheme.ThemeColor.getSegmentedMediaTextColor(context);
        smileysButton.setBackgroundTintList(backgroundColor);
        smileysButton.setTextColor(textColor);
        smileysButton.setText(ChatTheme.ThemeStrings.getSmileysPicker(context));
        gifsButton.setBackgroundTintList(backgroundColor);
        gifsButton.setTextColor(textColor);
        gifsButton.setText(ChatTheme.ThemeStrings.getGifsPicker(context));
    }

    /**
     * The other placeholder is hidden before the selected one is shown. Both child fragments stay
     * added, so switching tabs only changes visibility and never rebuilds them.
     */
    private void updatePlaceholderVisibility() {
        switch (selectedTab) {
            case SMILEYS -> {
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
            }
            case GIFS -> {
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @NonNull View superView = super.onCreateView(inflater, container, savedInstanceState);
        /* Inflate custom content to existing card */
        mediaToggleButton = superView.findViewById(R.id.crisp_sdk_media_toggle_button);
        smileysButton = superView.findViewById(R.id.crisp_sdk_media_smileys_button);
        gifsButton = superView.findViewById(R.id.crisp_sdk_media_gifs_button);
        smileysPlaceholder = superView.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder);
        gifsPlaceholder = superView.findViewById(R.id.crisp_sdk_fragment_gifs_placeholder);
        if (savedInstanceState == null) {
            /* Add child fragments only when first created */
            setupChildFragments();
        }
        // Checking the smileys button always resets the visible tab to smileys when the view is
        // rebuilt; selectedTab is reset to match, as the listener is set only below.
        selectedTab = MediaTab.SMILEYS;
        mediaToggleButton.check(R.id.crisp_sdk_media_smileys_button);
        updatePlaceholderVisibility();
        applyTheme(requireContext());
        setupListeners();
        return superView;
    }

    @Override
    @LayoutRes
    protected int getContentLayoutId() {
        return R.layout.crisp_sdk_fragment_media;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // An id other than the two buttons leaves selectedTab unchanged but still reapplies
        // visibility.
        mediaToggleButton.setOnButtonCheckedListener(viewId -> {
            if (viewId == R.id.crisp_sdk_media_smileys_button) {
                selectedTab = MediaTab.SMILEYS;
            } else if (viewId == R.id.crisp_sdk_media_gifs_button) {
                selectedTab = MediaTab.GIFS;
            }
            updatePlaceholderVisibility();
        });
    }

    @Override
    protected void dismiss() {
        // The card is not removed here; only the false toggle is sent through the bus.
        CrispBus.getInstance().notifyToggleMedia(false);
    }
}
