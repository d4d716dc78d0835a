/*
 * Shows subclass content inside an elevated card with enter and exit transitions, and sends both
 * the back button and taps on the surrounding overlay to the subclass's dismiss. onCreateView
 * inflates the card shell and fills its content stub with the layout the subclass names, so
 * subclasses look up their own views after calling super. setupListeners reads the overlay found
 * in onCreateView, so it can only run after that.
 */
package im.crisp.client.internal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import im.crisp.client.R;

abstract class ElevatedCardFragment extends Fragment {

    protected ViewStub contentStub;
    private ViewGroup cardOverlay;

    /**
     * Enabled from construction, so while it is registered it takes every back press in place of
     * the activity's default handling.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            dismiss();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TransitionInflater transitionInflater = TransitionInflater.from(requireContext());
        setEnterTransition(transitionInflater.inflateTransition(R.transition.crisp_sdk_elevated_card_enter));
        setExitTransition(transitionInflater.inflateTransition(R.transition.crisp_sdk_elevated_card_exit));

        // Registered with this fragment as lifecycle owner, so the dispatcher only consults it
        // while the fragment is started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_card_elevated, container, false);

        cardOverlay = view.findViewById(R.id.crisp_sdk_card_overlay);
        contentStub = view.findViewById(R.id.crisp_sdk_card_content);
        contentStub.setLayoutResource(getContentLayoutId());
        // getContentLayoutId is called during this super call, so a subclass must be able to
        // answer it before its own onCreateView body runs. After inflation the stub leaves the
        // hierarchy and the content takes its place.
        contentStub.inflate();

        return view;
    }

    // Layout inflated into the card's content stub
    @LayoutRes
    abstract protected int getContentLayoutId();

    @Override
    public void onDestroy() {
        backPressedCallback.remove();
        super.onDestroy();
    }

    protected void setupListeners() {
        cardOverlay.setOnClickListener(ignored -> dismiss());
    }

    // Called on back press and on a tap outside the card
    abstract protected void dismiss();
}
