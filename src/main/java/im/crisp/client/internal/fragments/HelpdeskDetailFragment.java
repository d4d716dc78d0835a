/*
 * Shows one help desk article. It builds the article's web addresses from the cached help desk
 * channel URL plus the article's locale and slug, fills in the category and title, and loads the
 * compact reader page into a WebView. Links under the same base and slug stay in the WebView; any
 * other link opens outside the app. The back button and system back both ask the parent
 * HelpdeskFragment to return to the list. The article is kept in saved state and restored in
 * onCreateView, and updateArticle lets the parent reuse a visible viewer for another article. A
 * bus listener, registered only between onResume and onPause, reapplies the theme when settings
 * arrive.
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
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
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
import im.crisp.client.internal.theme.BundleUtils;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;
import im.crisp.client.internal.util.UrlLauncher;

import java.util.List;

/**
 * {@link Fragment} subclass to host article detail viewer.
 */
public final class HelpdeskDetailFragment extends Fragment {

    /**
     * Bundle key for the article parcel. onSaveInstanceState writes it and onCreateView reads it
     * back after recreation.
     */
    private static final String STATE_ARTICLE =
            "im.crisp.client.internal.ui.fragment.HelpdeskDetailFragment.STATE_ARTICLE";

    // Views

    private MaterialButton backButton;
    /**
     * Bound in onCreateView. applyTheme, updateContent and setupListeners dereference these views,
     * so they may only run after binding.
     */
    private LinearLayout categoryLayout;
    private MaterialTextView categoryText;
    private MaterialTextView titleText;
    private Button openButton;
    private LinearProgressIndicator progressIndicator;
    private WebView webView;

    // Data

    private ArticleSearchEvent.ArticleSummary article;
    /**
     * Help desk URL plus '/' plus locale. shouldOverrideUrlLoading uses it as the prefix test. It
     * stays unset when buildArticleUrls finds no settings, channel or URL.
     */
    private String baseUrl;
    /**
     * Full article page that the open button launches outside the app. While it is null,
     * openExternalLink ignores the click.
     */
    private String articleUrl;
    /**
     * Reader page loaded into the WebView. updateContent skips loading while it is null.
     */
    private String readerUrl;

    // Listeners

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Consumes the back press and returns to the list instead of the default back
            // handling.
            navigateBack();
        }
    };

    /**
     * Reacts only to settings. The other callbacks are empty because the listener interface
     * requires them.
     */
    private final CrispBus.Listener eventListener = new CrispBus.Listener() {

        @Override
        public void onSettings(@NonNull final SettingsEvent event) {
            // Settings may arrive off the main thread, so the work is posted to main. The attach
            // check guards requireContext, which throws once the fragment is detached.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(HelpdeskDetailFragment.this)) {
                    applyTheme(requireContext());
                }
            });
        }

        // No-op, like the remaining callbacks below.
        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onFailure(@NonNull Throwable error) {

        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {

        }

        @Override
        public void onDeclineNotifications() {

        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {

        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {

        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {

        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {

        }

        @Override
        public void onCloseChannels() {

        }

        @Override
        public void onToggleMedia(boolean fromButton) {

        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {

        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent event) {

        }

        @Override
        public void onAnimationPayload(AnimationPayload payload) {

        }

        @Override
        public void onCloseWebView() {

        }

        @Override
        public void onCloseGame() {

        }

        @Override
        public void onToggleFeedback(boolean fromButton) {

        }

        @Override
        public void onOpenHelpdesk() {

        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary article) {

        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent event) {

        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent event) {

        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> contactChannels) {

        }

        @Override
        public void onScrollToBottom() {

        }

        @Override
        public void onSessionPurged() {

        }

        @Override
        public void onAcceptNotifications() {

        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {

        }

        @Override
        public void onCloseGallery() {

        }

        @Override
        public void onFilePayload(@NonNull FilePayload filePayload) {

        }

        @Override
        public void onAnimationFailed() {

        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType type) {

        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {

        }

        @Override
        public void onOpenGame() {

        }
    };

    //
    // SETUP
    //

    public HelpdeskDetailFragment() {
        // Constructor is used by the framework during state restoration
    }

    /**
     * Construct a viewer for an article.
     *
     * @param article Details of the article to show.
     */
    HelpdeskDetailFragment(@NonNull ArticleSearchEvent.ArticleSummary article) {
        // Used by HelpdeskFragment.showArticle. An instance the framework creates through the
        // no-arg constructor gets its article from saved state instead.
        this.article = article;
    }

    //
    // VISUAL STYLES
    //

    /**
     * Apply theme on all views of this fragment.
     */
    private void applyTheme(@NonNull final Context context) {
        // The regular color fills the back button and the progress bar. The reverse color tints
        // the back icon drawn over that fill.
        final ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        final int regularColor = themeColor.getRegular(context);
        final int reverseColor = themeColor.getReverse(context);

        backButton.setBackgroundTintList(ColorUtils.singleColorStateList(regularColor));
        backButton.setIconTint(ColorUtils.singleColorStateList(reverseColor));
        progressIndicator.setIndicatorColor(regularColor);

        // Accessibility
        final String openTooltip = ChatTheme.ThemeStrings.getHelpdeskViewerOpenTooltip(context);
        // Content description and tooltip share one theme string, so screen readers and long-press
        // show the same label.
        openButton.setContentDescription(openTooltip);
        TooltipCompat.setTooltipText(openButton, openTooltip);
    }

    //
    // CONTENT
    //

    /**
     * Update all texts, visibility, and the URL of the web viewer, with details of the article that
     * this fragment is configured to show.
     */
    private void updateContent() {

        // Category
        final String category = article.getCategory();
        // A null or empty category hides the whole category row. GONE also removes its space.
        if (category != null && !category.isEmpty()) {
            categoryText.setText(category);
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        // Title
        titleText.setText(article.getTitle());

        // When no reader URL could be built, the WebView keeps whatever it already shows.
        if (readerUrl != null) {
            webView.loadUrl(readerUrl);
        }
    }

    //
    // NAVIGATION
    //

    /**
     * Navigate back to article list.
     */
    private void navigateBack() {
        // Only a HelpdeskFragment parent is handled. With any other parent the back press is still
        // consumed but nothing happens.
        final Fragment parent = getParentFragment();
        if (parent instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parent).showList();
        }
    }

    /**
     * Open a URL in browser or the default app for given URL.
     *
     * @param url The URL to open outside the app.
     */
    private void openExternalLink(@Nullable final String url) {
        // A null URL, such as an article URL that was never built, is dropped. The attach check
        // guards requireContext, because WebView callbacks can arrive late.
        if (url != null && FragmentUtils.isAttached(this)) {
            UrlLauncher.open(requireContext(), url);
        }
    }

    //
    // LISTENERS
    //

    /**
     * Setup listeners for buttons, web view, and the button to open the article externally.
     */
    private void setupListeners() {
        backButton.setOnClickListener(v -> navigateBack());

        // This client drives the progress bar and decides which links stay inside the viewer.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown for every page load, including in-viewer navigation.
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the bar's space, so the content does not shift.
                progressIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: base "B/fr" and slug "s". The reader page
                // "B/fr/article/s/reader/compact" passes both tests and loads here. A link to
                // "B/en/article/s" fails the prefix test and opens externally. The slug test is a
                // plain substring match.
                if (url.startsWith(baseUrl) && url.contains(article.getSlug())) {
                    // Stay in the web view with our reader links
                    return false;
                } else {
                    // Open external URLs externally
                    openExternalLink(url);
                    // Returning true cancels the WebView's own load of the link.
                    return true;
                }
            }

        });

        // Opens the full article page, not the compact reader variant.
        openButton.setOnClickListener(v -> openExternalLink(articleUrl));
    }

    //
    // ARTICLE URLS
    //

    /**
     * Build and store in memory URLs to open article and its reader version, based on the configured
     * help desk channel URL and the details of the article being viewed.
     */
    private void buildArticleUrls() {
        // Without cached settings the URL fields keep their current values.
        final SettingsEvent settings = CacheStore.getInstance().getSettings();
        if (settings == null) {
            return;
        }

        // A missing help desk channel also leaves the URLs untouched.
        final ContactChannels.Channel channel = settings.channels.getHelpdeskChannel(true);
        if (channel == null) {
            return;
        }

        final String helpdeskBaseUrl = channel.getUrl();

        if (helpdeskBaseUrl != null) {
            // Example: channel URL "H" and locale "fr" give base "H/fr", article
            // "H/fr/article/<slug>" and reader "H/fr/article/<slug>/reader/compact".
            baseUrl = helpdeskBaseUrl + '/' + article.getLocale();
            articleUrl = baseUrl + "/article/" + article.getSlug();
            readerUrl = articleUrl + "/reader/compact";
        }
    }

    //
    // LIFECYCLE
    //

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dispatcher ties the callback to this fragment's lifecycle, which is why it is owned
        // by this fragment.
        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(this, backPressedCallback);

        // Enter moves forward on the X axis and exit moves backward. HelpdeskListFragment uses the
        // mirrored pair.
        final MaterialSharedAxis fragmentTransition = new MaterialSharedAxis(MaterialSharedAxis.X, true);
        setEnterTransition(fragmentTransition);

        final MaterialSharedAxis reverseFragmentTransition = new MaterialSharedAxis(MaterialSharedAxis.X, false);
        setExitTransition(reverseFragmentTransition);
    }

    /**
     * Suppresses the lint warning for enabling JavaScript in the WebView below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk_detail, container, false);

        backButton = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_back);
        categoryLayout = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_category);
        categoryText = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_category_text);
        titleText = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_title);
        openButton = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_open);
        progressIndicator = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_progress);

        webView = layout.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        // The reader page is loaded with JavaScript on.
        webView.getSettings().setJavaScriptEnabled(true);

        // After recreation the article only exists in saved state. It must be restored before
        // buildArticleUrls and updateContent, which both dereference it.
        if (savedInstanceState != null) {
            article = BundleUtils.getParcelable(savedInstanceState, STATE_ARTICLE,
                    ArticleSearchEvent.ArticleSummary.class);
        }

        // URLs must be built before updateContent, which loads readerUrl. All four calls need the
        // views bound above.
        buildArticleUrls();
        setupListeners();
        applyTheme(requireContext());
        updateContent();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While paused, this fragment does not receive settings events.
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so that onCreateView can restore it in an instance made by the no-arg
        // constructor.
        outState.putParcelable(STATE_ARTICLE, article);
    }

    @Override
    public void onDestroy() {
        // Detaches the back callback from the activity's dispatcher.
        backPressedCallback.remove();
        super.onDestroy();
    }

    //
    // ACTIONS
    //

    /**
     * Show another article in this viewer.
     *
     * @param article New article to show.
     */
    void updateArticle(@NonNull final ArticleSearchEvent.ArticleSummary article) {
        // HelpdeskFragment calls this only on a visible viewer, so the views exist. URLs are
        // rebuilt before updateContent so the reader page matches the new article.
        this.article = article;
        buildArticleUrls();
        updateContent();
    }

}
