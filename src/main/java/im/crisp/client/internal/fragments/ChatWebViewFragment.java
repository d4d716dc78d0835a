/*
 * Shows a URL in a WebView with JavaScript enabled, under a linear progress bar that is visible
 * from page start to page finish and tinted with the theme colour. The URL is passed to the
 * constructor and written to the saved-state bundle, so a copy recreated through the no-argument
 * constructor reloads the same page. A back-press callback registered in onCreate turns the back
 * gesture into a close-webview notification on CrispBus. The callback is removed in onDestroy. The
 * bus listener is active only between onResume and onPause and reacts only to settings events, by
 * re-tinting the progress bar.
 */
package im.crisp.client.internal.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * {@link Fragment} implementation that shows a {@link WebView}.
 */
public final class ChatWebViewFragment extends Fragment {

    /**
     * Bundle key for the URL. It is written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_URL_KEY = "im.crisp.client.internal.ui.fragment.ChatWebViewFragment.STATE_URL";

    /**
     * Null when the fragment is built with the no-argument constructor and has no saved state.
     * loadUrl then leaves the WebView empty.
     */
    private String url;

    private LinearProgressIndicator progressIndicator;
    private WebView webView;

    /**
     * Used by the framework on recreation. The URL then comes back from the saved-state bundle.
     */
    public ChatWebViewFragment() {
        // Default empty constructor
    }

    /**
     * Only stores the URL. Loading waits until onCreateView, once the WebView exists.
     */
    public ChatWebViewFragment(@NonNull String url) {
        super();

        this.url = url;
    }

    private void applyThemeColor(@NonNull Context context) {
        // Uses the regular shade of the theme colour. It is called at view creation and again on
        // each settings event, so a changed theme reaches the progress bar.
        @ColorInt final int themeColor = ChatTheme.ThemeColor.getThemeColor().getRegular(context);
        progressIndicator.setIndicatorColor(themeColor);
    }

    private void loadUrl() {
        // With no URL, nothing is loaded, and no page callbacks fire for the progress bar.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void setupWebViewClient() {
        // A WebViewClient that does not override URL handling keeps link navigation inside this
        // WebView instead of passing it to another app. The two overrides only toggle the progress
        // bar, using INVISIBLE so the layout keeps its space.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressIndicator.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Created enabled, so while registered it consumes back presses instead of letting the
     * activity handle them.
     */
    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            CrispBus.getInstance().notifyCloseWebView();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);

        // Registered with this fragment as lifecycle owner, so the dispatcher uses it only while
        // the fragment is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_chat_webview, container, false);
        // Setup views
        progressIndicator = rootView.findViewById(R.id.crisp_sdk_chat_webview_progress);
        webView = rootView.findViewById(R.id.crisp_sdk_chat_webview_web);
        // SetJavaScriptEnabled is suppressed above because JavaScript is switched on for the
        // loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);
        // On recreation the field starts null, so the saved URL is what gets reloaded.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(STATE_URL_KEY);
        }
        applyThemeColor(requireContext());
        setupWebViewClient();
        // Runs last so the first page load already reaches the tinted progress bar and the
        // WebViewClient that toggles it.
        loadUrl();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with removal in onPause, so theme updates reach this fragment only while it is
        // resumed.
        CrispBus.getInstance().addListener(chatListener);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(chatListener);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when null. The restore in onCreateView then yields null and nothing loads.
        outState.putString(STATE_URL_KEY, url);
    }

    @Override
    public void onDestroy() {
        // Removes the callback explicitly when the fragment is destroyed, so it stops consuming
        // back presses.
        backPressCallback.remove();

        super.onDestroy();
    }

    /**
     * Only onSettings does anything. Like the other fragment, it posts its work through
     * ThreadUtils.postToMain and checks attachment before using the context.
     */
    private final CrispBus.Listener chatListener = new CrispBus.Listener() {
        @Override
        public void onCloseChannels() {
            // No-op
        }

        @Override
        public void onConnect() {
            // No-op
        }

        @Override
        public void onDisconnect() {
            // No-op
        }

        @Override
        public void onFailure(@NonNull Throwable error) {
            // No-op
        }

        @Override
        public void onSettings(@NonNull SettingsEvent settings) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatWebViewFragment.this)) {
                    applyThemeColor(requireContext());
                }
            });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent session) {
            // No-op
        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {
            // No-op
        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
            // No-op
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent uploadUrl) {
            // No-op
        }

        @Override
        public void onSessionPurged() {
            // No-op
        }

        @Override
        public void onToggleMedia(boolean fromButton) {
            // No-op
        }

        @Override
        public void onCloseGame() {
            // No-op
        }

        @Override
        public void onToggleFeedback(boolean fromButton) {
            // No-op
        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {
            // No-op
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent searchEvent) {
            // No-op
        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary article) {
            // No-op
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent suggestEvent) {
            // No-op
        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent animationList) {
            // No-op
        }

        @Override
        public void onAnimationPayload(AnimationPayload animation) {
            // No-op
        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> channels) {
            // No-op
        }

        @Override
        public void onFilePayload(@NonNull FilePayload file) {
            // No-op
        }

        @Override
        public void onScrollToBottom() {
            // No-op
        }

        @Override
        public void onDeclineNotifications() {
            // No-op
        }

        @Override
        public void onCloseGallery() {
            // No-op
        }

        @Override
        public void onCloseWebView() {
            // No-op
        }

        @Override
        public void onAnimationFailed() {
            // No-op
        }

        @Override
        public void onOpenHelpdesk() {
            // No-op
        }

        @Override
        public void onOpenGame() {
            // No-op
        }

        @Override
        public void onAcceptNotifications() {
            // No-op
        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType type) {
            // No-op
        }
    };
}
