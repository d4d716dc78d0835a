/*
 * Runs a game page inside a WebView with a themed stop button. Every way out goes back to the chat
 * through CrispBus rather than the fragment closing itself: both the stop button and the system
 * back action post a close-game notice. Each view creation finds the web view and the button,
 * enables JavaScript, applies the theme, wires the button and loads the page, in that order,
 * because applyTheme and setupStopButton need stopButton to be found first. While resumed, it
 * listens on the bus and reacts only to settings updates, by applying the theme again on the main
 * thread.
 */
package im.crisp.client.internal.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * Fragment that displays the game.crisp.chat mini-game inside a WebView.
 */
public final class GameFragment extends Fragment {

    /**
     * loadGame loads this address each time a view is created, so recreating the view restarts the
     * page.
     */
    static final String GAME_URL = "https://game.crisp.chat/";

    private WebView webView;
    private MaterialButton stopButton;

    /**
     * Back is handled from the fragment's creation until it is destroyed. It returns to the chat
     * through the bus instead of popping the back stack.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            CrispBus.getInstance().notifyCloseGame();
        }
    };

    /**
     * Reads the current theme color and the localized stop label on each call, so calling it again
     * after a settings change repaints the button. The regular color becomes the button's
     * background tint and the reverse color its text color, and stopButton must already be set.
     */
    private void applyTheme(@NonNull Context context) {
        ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();

        int regularColor = themeColor.getRegular(context);
        int reverseColor = themeColor.getReverse(context);
        String stopText = ChatTheme.ThemeStrings.getGameControlsStop(context);

        stopButton.setBackgroundTintList(ColorUtils.singleColorStateList(regularColor));
        stopButton.setTextColor(reverseColor);
        stopButton.setText(stopText);
    }

    private void loadGame() {
        webView.loadUrl(GAME_URL);
    }

    private void setupStopButton() {
        stopButton.setOnClickListener(v -> CrispBus.getInstance().notifyCloseGame());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so the dispatcher uses it only while
        // the fragment is at least started and drops it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, backPressedCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat_game, container, false);

        webView = view.findViewById(R.id.crisp_sdk_chat_game_web);
        // The game page needs scripts to run; the lint warning for this is suppressed on the
        // method.
        webView.getSettings().setJavaScriptEnabled(true);

        stopButton = view.findViewById(R.id.crisp_sdk_chat_game_stop);
        // requireContext holds here because a view is only created while the fragment is attached.
        applyTheme(requireContext());

        setupStopButton();
        loadGame();

        return view;
    }

    /**
     * Every callback is empty except onSettings, so the game screen ignores chat, message and
     * session events.
     */
    private final CrispBus.Listener eventListener = new CrispBus.Listener() {
        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {
        }

        @Override
        public void onAnimationFailed() {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {
        }

        @Override
        public void onOpenHelpdesk() {
        }

        @Override
        public void onFilePayload(@NonNull FilePayload file) {
        }

        @Override
        public void onAnimationPayload(AnimationPayload animation) {
        }

        @Override
        public void onCloseWebView() {
        }

        @Override
        public void onAcceptNotifications() {
        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {
        }

        @Override
        public void onCloseGallery() {
        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType contactType) {
        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {
        }

        @Override
        public void onOpenGame() {
        }

        @Override
        public void onCloseGame() {
        }

        @Override
        public void onDeclineNotifications() {
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent event) {
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
        }

        @Override
        public void onToggleMedia(boolean fromButton) {
        }

        @Override
        public void onFailure(@NonNull Throwable exception) {
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
        }

        @Override
        public void onToggleFeedback(boolean fromButton) {
        }

        @Override
        public void onSessionPurged() {
        }

        @Override
        public void onScrollToBottom() {
        }

        @Override
        public void onCloseChannels() {
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary event) {
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent event) {
        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent event) {
        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> channels) {
        }

        @Override
        public void onSettings(@NonNull SettingsEvent event) {
            // Posted to the main thread because views may only be changed there.
            ThreadUtils.postToMain(() -> {
                // The fragment can detach between the post and the run, and requireContext would
                // then throw, so the update is skipped.
                if (FragmentUtils.isAttached(GameFragment.this)) {
                    applyTheme(requireContext());
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the listener is active only while the fragment is
        // resumed. Settings changes that arrive while it is paused are not applied to this view.
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no bus event reaches the fragment once it starts
        // pausing.
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removing the callback here ends back handling with the fragment, just as registering it
        // in onCreate began it.
        backPressedCallback.remove();
        super.onDestroy();
    }
}
