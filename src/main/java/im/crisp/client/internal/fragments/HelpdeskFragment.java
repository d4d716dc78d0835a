/*
 * Hosts the help desk list and the article viewer as child fragments in one placeholder, and finds
 * them again by tag. On first creation only the list is added. showArticle hides the list and
 * either reuses a visible viewer or adds a new one. showList removes the viewer and shows the list
 * again. The two children reach these methods through getParentFragment.
 */
package im.crisp.client.internal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.util.FragmentUtils;

/**
 * {@link Fragment} subclass responsible for handling display of help desk elements.
 */
public final class HelpdeskFragment extends Fragment {

    //
    // TAGS
    //

    private static final String LIST_TAG = "im.crisp.client.helpdesk.list";
    /**
     * Tags let showArticle and showList locate existing children with findFragmentByTag.
     */
    private static final String DETAIL_TAG = "im.crisp.client.helpdesk.detail";

    //
    // HELPERS
    //

    /**
     * Create an instance of {@link HelpdeskListFragment} and add it to the placeholder.
     */
    private void showListFragment() {
        // getChildFragmentManager throws while the fragment is not attached, hence the check.
        if (FragmentUtils.isAttached(this)) {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // Added and shown in one transaction. commit runs it asynchronously.
            HelpdeskListFragment fragment = new HelpdeskListFragment();
            transaction
                    .add(R.id.crisp_sdk_fragment_helpdesk_placeholder, fragment, LIST_TAG)
                    .show(fragment);

            transaction.commit();
        }
    }

    //
    // ACTIONS
    //

    /**
     * Display a read view for given article info.
     *
     * @param article Details of the article to show.
     */
    void showArticle(@NonNull final ArticleSearchEvent.ArticleSummary article) {
        // Called from HelpdeskListFragment when a result is clicked.
        if (FragmentUtils.isAttached(this)) {
            final FragmentManager fragmentManager = getChildFragmentManager();

            // Committing after state is saved would throw, so the request is dropped silently.
            if (fragmentManager.isStateSaved()) {
                return;
            }

            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            final Fragment listFragment = fragmentManager.findFragmentByTag(LIST_TAG);
            // The list is hidden rather than removed, which keeps its query and results alive for
            // showList.
            if (listFragment != null && listFragment.isVisible()) {
                transaction.hide(listFragment);
            }

            final Fragment detailFragment = fragmentManager.findFragmentByTag(DETAIL_TAG);
            // A visible viewer is reused through updateArticle. Otherwise a new viewer is added
            // under DETAIL_TAG.
            if (detailFragment instanceof HelpdeskDetailFragment && detailFragment.isVisible()) {
                ((HelpdeskDetailFragment) detailFragment).updateArticle(article);
            } else {
                HelpdeskDetailFragment fragment = new HelpdeskDetailFragment(article);
                transaction
                        .add(R.id.crisp_sdk_fragment_helpdesk_placeholder, fragment, DETAIL_TAG)
                        .show(fragment);
            }

            // Committed at once, so that an article opened right after finds this viewer.
            transaction.commitNow();
        }
    }

    /**
     * Show the list of results and remove article reader.
     */
    void showList() {
        // Called from the viewer's back button and back callback.
        if (FragmentUtils.isAttached(this)) {
            final FragmentManager fragmentManager = getChildFragmentManager();

            // As in showArticle, nothing happens once state is saved.
            if (fragmentManager.isStateSaved()) {
                return;
            }

            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            final Fragment detailFragment = fragmentManager.findFragmentByTag(DETAIL_TAG);
            // Removed rather than hidden, so the next article gets a fresh viewer.
            if (detailFragment != null && detailFragment.isVisible()) {
                transaction.remove(detailFragment);
            }

            final Fragment listFragment = fragmentManager.findFragmentByTag(LIST_TAG);
            // Shown only if it is currently hidden, for example by showArticle.
            if (listFragment != null && !listFragment.isVisible()) {
                transaction.show(listFragment);
            }

            // Asynchronous commit. A later showArticle call still sees the viewer until this
            // commit runs.
            transaction.commit();
        }
    }

    //
    // LIFECYCLE
    //

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk, container, false);

        // After recreation the child manager restores its children itself. Adding the list again
        // would create a duplicate.
        if (savedInstanceState == null) {
            showListFragment();
        }

        return layout;
    }

}
