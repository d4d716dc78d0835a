/*
 * Hosts the chat screens as child fragments in one placeholder, each found again by its tag. The
 * main chat is added once, and a game or a web view page is layered over it by hiding main;
 * showMain removes those and shows main again. Each switching method does nothing if the child
 * manager has already saved its state, because committing a transaction then would throw.
 * Transactions use commit, so they run later on the main thread, and the visibility checks read
 * the state from before the commit.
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

public final class ChatFragment extends Fragment {

    private static final String TAG_MAIN = "im.crisp.client.chat.main";
    private static final String TAG_GAME = "im.crisp.client.chat.game";
    private static final String TAG_WEBVIEW = "im.crisp.client.chat.webview";

    private void showMainFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        Fragment fragment = new ChatMainFragment();
        fragmentTransaction.add(R.id.crisp_sdk_fragment_chat_placeholder, fragment, TAG_MAIN)
                .show(fragment);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);

        // After a restore, the child manager recreates the main fragment under its tag, so adding
        // it again would leave two copies.
        if (savedInstanceState == null) {
            this.showMainFragment();
        }

        return view;
    }

    void showGameFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Hide Main and remove any existing Game.
        Fragment main = fm.findFragmentByTag(TAG_MAIN);
        if (main != null && main.isVisible()) {
            ft.hide(main);
        }
        // Removing the old game first keeps a single fragment under the game tag, and the new one
        // always starts fresh.
        Fragment existingGame = fm.findFragmentByTag(TAG_GAME);
        if (existingGame != null) {
            ft.remove(existingGame);
        }
        Fragment gameFragment = new GameFragment();
        ft.add(R.id.crisp_sdk_fragment_chat_placeholder, gameFragment, TAG_GAME)
                .show(gameFragment)
                .commit();
    }

    void showWebViewFragment(@NonNull final String url) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Hide Main and remove any existing WebView.
        Fragment main = fm.findFragmentByTag(TAG_MAIN);
        if (main != null && main.isVisible()) {
            ft.hide(main);
        }
        Fragment existingWebView = fm.findFragmentByTag(TAG_WEBVIEW);
        if (existingWebView != null) {
            ft.remove(existingWebView);
        }
        // The page gets the url through its constructor, and each call replaces the fragment under
        // the web view tag.
        Fragment webViewFragment = new ChatWebViewFragment(url);
        ft.add(R.id.crisp_sdk_fragment_chat_placeholder, webViewFragment, TAG_WEBVIEW)
                .show(webViewFragment)
                .commit();
    }

    void showMain() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Remove visible Game/WebView and show Main.
        Fragment game = fm.findFragmentByTag(TAG_GAME);
        // Only a visible game or web view is removed; a hidden one stays in the manager.
        if (game != null && game.isVisible()) {
            ft.remove(game);
        }
        Fragment webView = fm.findFragmentByTag(TAG_WEBVIEW);
        if (webView != null && webView.isVisible()) {
            ft.remove(webView);
        }
        Fragment main = fm.findFragmentByTag(TAG_MAIN);
        // Main is shown only if it is hidden, as it is after showGameFragment or
        // showWebViewFragment.
        if (main != null && !main.isVisible()) {
            ft.show(main);
        }
        ft.commit();
    }

    boolean isWebViewVisible() {
        FragmentManager fm = getChildFragmentManager();
        Fragment webView = fm.findFragmentByTag(TAG_WEBVIEW);
        // The result is true only if the fragment is both present and visible; a web view that is
        // added but hidden yields false.
        return webView != null && webView.isVisible();
    }

    boolean isWebViewShown() {
        FragmentManager fm = getChildFragmentManager();
        Fragment webview = fm.findFragmentByTag(TAG_WEBVIEW);
        return webview != null && webview.isVisible();
    }
}
