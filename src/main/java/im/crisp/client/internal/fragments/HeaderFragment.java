/*
 * Draws the chat screen's header: a segmented toggle between chat and helpdesk, a close button, an
 * "opened" block listing available operators with a status line, an "ongoing" block with the
 * assigned operator's avatar, name and a channels button, a helpdesk caption, and a WebView title
 * bar. onCreateView binds the views, styles them from cached settings and wires the click
 * listeners. While the fragment is resumed, a bus listener re-applies the theme on settings events
 * and the session view on session and message events, each time on the main thread and only while
 * attached. The parent ContentFragment drives the mode through setMode and showMode, and the
 * toggle reports user choices back to it. While the WebView bar is visible, session updates leave
 * the header alone until showMode hides that bar again.
 */
package im.crisp.client.internal.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.AvatarTarget;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.data.WebsiteSettings.ContactType;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.ContactChannels.Channel;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.selector.OperatorAdapter;
import im.crisp.client.internal.spacing.SpacingDecoration;
import im.crisp.client.internal.theme.RoundedCornerBitmapDrawable;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.theme.ChatTheme.ThemeColor;
import im.crisp.client.internal.theme.ChatTheme.ThemeStrings;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ImageUrls;
import im.crisp.client.internal.util.ResourceUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * The package-private methods form the parent's API; showMode, openWebViewUntitled, showWebView
 * and hideRootView touch views directly, so they need onCreateView to have run first.
 */
public final class HeaderFragment extends Fragment {

    /**
     * Each value maps to one toggle button in setMode: CHAT to the chat button, HELPDESK to the
     * helpdesk button.
     */
    public enum Mode {
        CHAT, HELPDESK
    }

    /**
     * Pixel size for the 30 dp operator avatar, passed to ImageUrls when building avatar URLs; it
     * is static, so it is computed once by the first instance whose avatarSize or strokeWidth is
     * still zero, and is then shared.
     */
    private static int avatarSize = 0;
    /**
     * Pixel width of the 2 dp ring drawn around the ongoing availability dot, computed together
     * with avatarSize.
     */
    private static int strokeWidth = 0;

    /**
     * Inflated header layout; hideRootView and showRootView toggle the whole header through it.
     */
    private FrameLayout rootView;
    private FrameLayout backgroundView;
    private CrispSegmentedButton toggleButton;
    private MaterialButton chatButton;
    private MaterialButton helpdeskButton;
    private MaterialButton closeButton;

    /**
     * Shown in chat mode when the session has no assigned operator.
     */
    private LinearLayout openedLayout;
    private RecyclerView openedRecycler;
    private TextView openedText;
    private View openedAvailability;
    private TextView openedStatus;

    /**
     * Shown in chat mode when the session has an operator.
     */
    private LinearLayout ongoingLayout;
    private ShapeableImageView operatorAvatar;
    private View ongoingAvailability;
    private TextView operatorNickname;
    private MaterialButton channelsButton;

    private TextView helpdeskText;

    /**
     * Title bar shown by openWebView in place of the toggle and the content blocks.
     */
    private ViewGroup webviewContainer;
    private MaterialButton webviewBack;
    private TextView webviewTitle;

    /**
     * Glide target wrapping operatorAvatar; it is reused for every load, so applySessionState
     * clears it first and an earlier request cannot fill the view after a newer one starts.
     */
    private AvatarTarget avatarTarget;

    /**
     * The close button finishes the host activity only when getActivity is non-null, which it is
     * not once the fragment has been detached. The back button only posts a bus event, so the
     * header stays in WebView state until the parent calls showMode.
     */
    private void setupClickListeners() {
        setupToggleListener();
        closeButton.setOnClickListener(v -> {
            Activity activity;
            if ((activity = getActivity()) != null) {
                activity.finish();
            }
        });
        webviewBack.setOnClickListener(v -> CrispBus.getInstance().notifyCloseWebView());
    }

    /**
     * Forwards a checked button to the parent only if the parent is a ContentFragment; any other
     * checked id is ignored, and false is passed to both open calls.
     */
    private void setupToggleListener() {
        toggleButton.setOnButtonCheckedListener(checkedId -> {
            Fragment fragment;
            if ((fragment = getParentFragment()) instanceof ContentFragment) {
                if (checkedId == R.id.crisp_sdk_header_chat_button) {
                    ((ContentFragment) fragment).openChat(false);
                } else if (checkedId == R.id.crisp_sdk_header_helpdesk_button) {
                    ((ContentFragment) fragment).openHelpdesk(false);
                }
            }
        });
    }

    /**
     * setMode uses this to check a button without the change being reported back to the parent.
     */
    private void removeToggleListener() {
        toggleButton.setOnButtonCheckedListener(null);
    }

    /**
     * The listener keeps this exact list, so each applySettingsTheme call replaces it with the
     * channels from the latest settings.
     */
    private void setupChannelsListener(@NonNull List<ContactChannels.Channel> channels) {
        channelsButton.setOnClickListener(v -> CrispBus.getInstance().notifyChannels(channels));
    }

    private void removeChannelsListener() {
        channelsButton.setOnClickListener(null);
    }

    /**
     * Styles the header from cached settings; when no settings are cached yet, nothing is changed,
     * and onSettings calls this again later.
     */
    private void applySettingsTheme(@NonNull Context context) {
        // When no settings are cached, the header keeps its layout defaults.
        SettingsEvent settingsEvent;
        if ((settingsEvent = CacheStore.getInstance(context).getSettings()) != null) {
            // Colors
            ThemeColor themeColor = ThemeColor.getThemeColor();
            int headerBackgroundColor = themeColor.getRegular(context);
            int webviewBackgroundColor = themeColor.getShade700(context);
            int headerColor = themeColor.getReverse(context);
            ColorStateList headerList = ColorUtils.singleColorStateList(headerColor);
            // mutate gives this view its own copy of the drawable state, so the color and tile
            // changes below do not leak into other users of the same background resource.
            LayerDrawable background = (LayerDrawable) backgroundView.getBackground().mutate();
            // The cast assumes the color layer of the layout's background is a GradientDrawable.
            GradientDrawable headerBackground = (GradientDrawable) background.findDrawableByLayerId(R.id.crisp_sdk_header_background_color);
            headerBackground.setColor(headerBackgroundColor);
            // Tile
            int tileResId = 0;
            String tile;
            // The tile name becomes a resource name with hyphens turned into underscores, e.g.
            // "dots-light" looks up crisp_sdk_tile_dots_light; a result of 0 counts as no such
            // resource.
            if ((tile = settingsEvent.settings.tile) != null) {
                tileResId = ResourceUtils.getDrawableId(context, String.format("crisp_sdk_tile_%s", tile.replace('-', '_')));
            }
            // A null, "default" or unknown tile installs a transparent layer instead of leaving
            // the layer alone, so a tile from earlier settings is removed when new settings
            // arrive.
            if (!"default".equals(tile) && tileResId != 0) {
                Drawable tileDrawable = ContextCompat.getDrawable(context, tileResId);
                background.setDrawableByLayerId(R.id.crisp_sdk_header_background_tile, new RoundedCornerBitmapDrawable(context, tileDrawable, Shader.TileMode.REPEAT));
            } else {
                background.setDrawableByLayerId(R.id.crisp_sdk_header_background_tile, new ColorDrawable(Color.TRANSPARENT));
            }
            // Opened
            closeButton.setIconTint(headerList);
            // Both segment buttons share one background tint list, which supplies the colors for
            // their states.
            ColorStateList buttonBackgroundList = ThemeColor.getSegmentedHeaderBackgroundColor(context);
            String chatButtonText = ThemeStrings.getChatHeaderChatMode(context);
            String helpdeskButtonText = ThemeStrings.getChatHeaderHelpdeskMode(context);
            chatButton.setBackgroundTintList(buttonBackgroundList);
            chatButton.setIconTint(headerList);
            chatButton.setTextColor(headerColor);
            chatButton.setText(chatButtonText);
            helpdeskButton.setBackgroundTintList(buttonBackgroundList);
            helpdeskButton.setIconTint(headerList);
            helpdeskButton.setTextColor(headerColor);
            helpdeskButton.setText(helpdeskButtonText);
            // When helpdesk is disabled, its button is hidden and chat is forced. On the first
            // call from onCreateView no toggle listener exists yet, but calls from onSettings run
            // with the listener installed.
            boolean isHelpdeskEnabled = settingsEvent.isHelpdeskEnabled();
            helpdeskButton.setVisibility(isHelpdeskEnabled ? View.VISIBLE : View.GONE);
            if (!isHelpdeskEnabled) {
                toggleButton.check(R.id.crisp_sdk_header_chat_button);
            }
            // Helpdesk only hides the chat button and forces helpdesk; this runs after the
            // helpdesk check, so when both flags apply, helpdesk is the one left checked.
            boolean isHelpdeskOnly = settingsEvent.isHelpdeskOnly();
            chatButton.setVisibility(isHelpdeskOnly ? View.GONE : View.VISIBLE);
            if (isHelpdeskOnly) {
                toggleButton.check(R.id.crisp_sdk_header_helpdesk_button);
            }
            // The opened block's title and status take the reverse header color, so they read
            // against the regular theme color.
            String openedHeaderText = ThemeStrings.getThemeText(context);
            openedText.setText(openedHeaderText);
            openedText.setTextColor(headerColor);
            openedStatus.setTextColor(headerColor);
            // Ongoing
            GradientDrawable ongoingAvailabilityBackground = (GradientDrawable) ongoingAvailability.getBackground();
            ongoingAvailabilityBackground.setStroke(strokeWidth, headerBackgroundColor);
            operatorNickname.setTextColor(headerColor);
            // With no channels the button is hidden and its listener removed; otherwise it gets a
            // tooltip, a content description, a tint and a listener that posts the current list.
            List<ContactChannels.Channel> channels = settingsEvent.channels.getChannels();
            if (channels.isEmpty()) {
                channelsButton.setVisibility(View.GONE);
                removeChannelsListener();
            } else {
                String channelsHeader = ThemeStrings.getChannelsHeader(context);
                TooltipCompat.setTooltipText(channelsButton, channelsHeader);
                channelsButton.setContentDescription(channelsHeader);
                channelsButton.setIconTint(headerList);
                channelsButton.setVisibility(View.VISIBLE);
                setupChannelsListener(channels);
            }
            // Helpdesk
            helpdeskText.setTextColor(headerColor);
            // WebView
            webviewBack.setBackgroundTintList(ColorUtils.singleColorStateList(webviewBackgroundColor));
            webviewBack.setIconTint(headerList);
            webviewTitle.setTextColor(headerColor);
        }
    }

    /**
     * Fills the chat or helpdesk part of the header from the cached settings and session. The
     * WebView check comes first so an open WebView title bar is never replaced, and nothing
     * changes until both settings and session are cached.
     */
    private void applySessionState(@NonNull Context context) {
        final CacheStore cache = CacheStore.getInstance(context);
        final SettingsEvent settingsEvent = cache.getSettings();
        final SessionJoinedEvent sessionJoinedEvent = cache.getSession();
        if (webviewContainer.getVisibility() == View.VISIBLE) {
            // Header already displays a WebView, don't update the header state
            return;
        }
        if (settingsEvent == null || sessionJoinedEvent == null) {
            return;
        }
        // If neither button is checked, no branch runs and the header is left as it is.
        int checkedButtonId = toggleButton.getCheckedButtonId();
        if (checkedButtonId == R.id.crisp_sdk_header_chat_button) {
            Sender operatorSender;
            // A session with an operator shows the ongoing block; without one, the opened block
            // lists the active operators.
            if ((operatorSender = sessionJoinedEvent.getSessionData().getOperator()) != null) {
                final boolean isWebsite = operatorSender.isWebsite();
                String operatorName = operatorSender.getNickname();
                // A website sender falls back to the website name when it has no nickname. A
                // person's name is reduced to a first name, or a default, and put into the ongoing
                // header text together with the website name.
                if (isWebsite) {
                    operatorName = operatorName != null ? operatorName : settingsEvent.website;
                } else {
                    String firstNameOrDefault = StringUtils.getFirstNameOrDefault(context, operatorName);
                    operatorName = ThemeStrings.getOngoingHeader(context, firstNameOrDefault, settingsEvent.website);
                }
                final String operatorAvatarUrl;
                URL url;
                // Without an avatar URL on the sender, null goes to ImageUrls, which builds the
                // URL from the id and size alone.
                if ((url = operatorSender.getAvatar()) != null) {
                    operatorAvatarUrl = url.toExternalForm();
                } else {
                    operatorAvatarUrl = null;
                }
                operatorNickname.setText(operatorName);
                // The previous request on the shared target is cleared before startLoading, so a
                // slow earlier avatar cannot replace the new one.
                RequestManager glideRequestManager = Glide.with(context);
                glideRequestManager.clear(avatarTarget);
                avatarTarget.startLoading();
                ongoingLayout.setVisibility(View.VISIBLE);
                openedLayout.setVisibility(View.GONE);
                RequestBuilder<Drawable> glideRequest;
                // Website avatars are looked up by website id and operator avatars by user id; an
                // operator without a user id throws a NullPointerException from requireNonNull.
                // Both are cropped to a circle.
                if (isWebsite) {
                    String websiteId = settingsEvent.getWebsiteId();
                    String avatarUrl;
                    avatarUrl = ImageUrls.getAvatarUrl(ImageUrls.AvatarType.WEBSITE, websiteId, operatorAvatarUrl, avatarSize);
                    glideRequest = glideRequestManager.load(avatarUrl).circleCrop();

                } else {
                    String operatorId = Objects.requireNonNull(operatorSender.getUserId());
                    String avatarUrl;
                    avatarUrl = ImageUrls.getAvatarUrl(ImageUrls.AvatarType.OPERATOR, operatorId, operatorAvatarUrl, avatarSize);
                    glideRequest = glideRequestManager.load(avatarUrl).circleCrop();
                }
                glideRequest.into(avatarTarget);
            } else {
                openedLayout.setVisibility(View.VISIBLE);
                ongoingLayout.setVisibility(View.GONE);
                // The status line depends on availability and on whether activity metrics are
                // turned on; see getStatusText.
                String openedHeaderSubtext = getStatusText(context, sessionJoinedEvent, settingsEvent.settings.activityMetrics);
                openedStatus.setText(openedHeaderSubtext);
                // A new adapter is built on every call with the active operators and their total
                // count.
                OperatorAdapter operatorAdapter = new OperatorAdapter(sessionJoinedEvent.getActiveOperators(), sessionJoinedEvent.getCountOperators());
                openedRecycler.setAdapter(operatorAdapter);
            }
            // Both availability dots follow the same flag, so the dot stays right when the header
            // switches between the opened and ongoing blocks.
            boolean isUsersAvailable = sessionJoinedEvent.isUsersAvailable();
            openedAvailability.setVisibility(isUsersAvailable ? View.VISIBLE : View.GONE);
            ongoingAvailability.setVisibility(isUsersAvailable ? View.VISIBLE : View.GONE);
            helpdeskText.setVisibility(View.GONE);
            // After the blocks are swapped, insets are re-dispatched from the window's root view
            // so views that use them lay out again.
            View windowRootView = requireView().getRootView();
            ViewCompat.requestApplyInsets(windowRootView);
        } else if (checkedButtonId == R.id.crisp_sdk_header_helpdesk_button) {
            helpdeskText.setVisibility(View.VISIBLE);
            openedLayout.setVisibility(View.GONE);
            ongoingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the results caption when a search query is present and the curated caption otherwise.
     */
    private void updateHelpdeskText(@NonNull Context context, boolean hasQuery) {
        String helpdeskHeaderText;
        if (hasQuery) {
            helpdeskHeaderText = ThemeStrings.getHelpdeskResults(context);
        } else {
            helpdeskHeaderText = ThemeStrings.getHelpdeskCurated(context);
        }
        helpdeskText.setText(helpdeskHeaderText);
    }

    /**
     * Picks one of four texts. Without activity metrics it is simply online or away. With metrics,
     * available operators show the mean response time, and when no one is available it shows the
     * last time someone was.
     */
    @SuppressLint("StringFormatInvalid")
    private String getStatusText(Context context, SessionJoinedEvent sessionJoinedEvent, boolean isActivityMetrics) {
        boolean isUsersAvailable = sessionJoinedEvent.isUsersAvailable();
        if (!isActivityMetrics) {
            return isUsersAvailable ? ThemeStrings.getHeaderOnline(context) : ThemeStrings.getHeaderAway(context);
        }
        return isUsersAvailable ? ThemeStrings.getOngoingMetricsStatus(context, sessionJoinedEvent.getResponseMetrics().getMean()) : ThemeStrings.getOngoingLastStatus(context, sessionJoinedEvent.getLastAvailable());
    }

    /**
     * Hides the toggle and all three content views before showing the bar; a null title keeps
     * whatever title was set before. Because the bar is then visible, applySessionState returns
     * early until showMode hides it.
     */
    private void openWebView(@Nullable String title) {
        openedLayout.setVisibility(View.GONE);
        ongoingLayout.setVisibility(View.GONE);
        helpdeskText.setVisibility(View.GONE);
        if (title != null) {
            webviewTitle.setText(title);
        }
        webviewContainer.setVisibility(View.VISIBLE);
        toggleButton.setVisibility(View.GONE);
        showRootView();
    }

    private void showRootView() {
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These are static, so only the first view creation converts the dp values; later
        // instances reuse them.
        if (avatarSize == 0 || strokeWidth == 0) {
            Context context = requireContext();
            avatarSize = ResourceUtils.dpToPx(context, 30);
            strokeWidth = ResourceUtils.dpToPx(context, 2);
        }
        rootView = (FrameLayout) inflater.inflate(R.layout.crisp_sdk_fragment_header, container, false);
        // Background
        backgroundView = rootView.findViewById(R.id.crisp_sdk_header_background);
        // Toggle
        toggleButton = rootView.findViewById(R.id.crisp_sdk_header_toggle_button);
        chatButton = rootView.findViewById(R.id.crisp_sdk_header_chat_button);
        helpdeskButton = rootView.findViewById(R.id.crisp_sdk_header_helpdesk_button);
        // Chat is checked before the toggle listener exists, so this default does not call back
        // into the parent.
        toggleButton.check(R.id.crisp_sdk_header_chat_button);
        // Close
        closeButton = rootView.findViewById(R.id.crisp_sdk_header_close_button);
        // Opened
        openedLayout = rootView.findViewById(R.id.crisp_sdk_header_opened);
        openedRecycler = rootView.findViewById(R.id.crisp_sdk_header_opened_recycler);
        // Overlaps the operator avatars of the opened header by 9 dp: SpacingDecoration gives each
        // avatar after the first a negative offset.
        openedRecycler.addItemDecoration(new SpacingDecoration(9));
        openedText = rootView.findViewById(R.id.crisp_sdk_header_opened_text);
        openedAvailability = rootView.findViewById(R.id.crisp_sdk_header_opened_availability);
        openedStatus = rootView.findViewById(R.id.crisp_sdk_header_opened_status);
        // Ongoing
        ongoingLayout = rootView.findViewById(R.id.crisp_sdk_header_ongoing);
        operatorAvatar = rootView.findViewById(R.id.crisp_sdk_header_ongoing_operator_avatar);
        // Created once per view; applySessionState reuses and clears it for each avatar load.
        avatarTarget = new AvatarTarget(operatorAvatar);
        ongoingAvailability = rootView.findViewById(R.id.crisp_sdk_header_ongoing_availability);
        operatorNickname = rootView.findViewById(R.id.crisp_sdk_header_ongoing_operator_nickname);
        channelsButton = rootView.findViewById(R.id.crisp_sdk_header_ongoing_channels);

        // Helpdesk
        helpdeskText = rootView.findViewById(R.id.crisp_sdk_header_helpdesk);
        // WebView
        webviewContainer = rootView.findViewById(R.id.crisp_sdk_header_webview);
        webviewBack = rootView.findViewById(R.id.crisp_sdk_header_webview_back);
        webviewTitle = rootView.findViewById(R.id.crisp_sdk_header_webview_title);

        Context context = requireContext();

        // The theme is applied before the listeners are wired, so its forced checks on the toggle
        // do not reach the parent.
        applySettingsTheme(context);
        setupClickListeners();

        return rootView;
    }

    /**
     * Bus events arrive only between onResume and onPause; events sent while paused are not
     * received by this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    /**
     * Does nothing when the fragment is not attached. The toggle listener is removed around the
     * check, so the change made here is not reported back to the parent, then reinstalled, and the
     * header is refilled for the new mode.
     */
    void setMode(@NonNull Mode mode) {
        if (!FragmentUtils.isAttached(this)) return;
        removeToggleListener();
        switch (mode) {
            case CHAT:
                toggleButton.check(R.id.crisp_sdk_header_chat_button);
                break;
            case HELPDESK:
                toggleButton.check(R.id.crisp_sdk_header_helpdesk_button);
                break;
        }
        setupToggleListener();
        Context context = requireContext();
        applySessionState(context);
    }

    /**
     * Opens the WebView bar and keeps the title from the previous WebView.
     */
    void openWebViewUntitled() {
        openWebView(null);
    }

    /**
     * Opens the WebView bar with the given title.
     */
    void showWebView(@NonNull String title) {
        openWebView(title);
    }

    /**
     * The toggle is shown and the WebView bar hidden before setMode runs. Otherwise
     * applySessionState inside setMode would return early while the bar is still visible.
     */
    void showMode(@NonNull Mode mode) {
        toggleButton.setVisibility(View.VISIBLE);
        webviewContainer.setVisibility(View.GONE);
        setMode(mode);
        showRootView();
    }

    /**
     * Hides the whole header; showMode and the WebView methods show it again.
     */
    void hideRootView() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * Only four events change the header: session joined, message received, settings and article
     * search. All other callbacks are left empty.
     */
    private final CrispBus.Listener eventListener = new CrispBus.Listener() {

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            // Work is posted to the main thread because it changes views, and it is skipped if the
            // fragment has been detached before the runnable runs.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(HeaderFragment.this)) return;
                Context context = requireContext();
                applySessionState(context);
            });
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(HeaderFragment.this)) return;
                Context context = requireContext();
                applySessionState(context);
            });
        }

        @Override
        public void onSettings(@NonNull SettingsEvent event) {
            // New settings restyle the header and may hide or force the chat and helpdesk buttons.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(HeaderFragment.this)) return;
                Context context = requireContext();
                applySettingsTheme(context);
            });
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent searchEvent) {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(HeaderFragment.this)) return;
                Context context = requireContext();
                // An empty query shows the curated caption and any other query shows the results
                // caption.
                boolean hasQuery = !searchEvent.getQuery().isEmpty();
                updateHelpdeskText(context, hasQuery);
            });
        }

        // The remaining callbacks do not affect the header.
        @Override
        public void onConnect() {
            // Empty
        }

        @Override
        public void onDisconnect() {
            // Empty
        }

        @Override
        public void onFailure(@NonNull Throwable error) {
            // Empty
        }

        @Override
        public void onDeclineNotifications() {
            // Empty
        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {
            // Empty
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            // Empty
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
            // Empty
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
            // Empty
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
            // Empty
        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {
            // Empty
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent uploadUrlEvent) {
            // Empty
        }

        @Override
        public void onAnimationFailed() {
            // Empty
        }

        @Override
        public void onToggleFeedback(boolean fromButton) {
            // Empty
        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {
            // Empty
        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent event) {
            // Empty
        }

        @Override
        public void onAnimationPayload(AnimationPayload event) {
            // Empty
        }

        @Override
        public void onAcceptNotifications() {
            // Empty
        }

        @Override
        public void onCloseGame() {
            // Empty
        }

        @Override
        public void onToggleMedia(boolean fromButton) {
            // Empty
        }

        @Override
        public void onOpenHelpdesk() {
            // Empty
        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary article) {
            // Empty
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent suggestEvent) {
            // Empty
        }

        @Override
        public void onChannels(@NonNull List<Channel> channels) {
            // Empty
        }

        @Override
        public void onCloseChannels() {
            // Empty
        }

        @Override
        public void onCloseWebView() {
            // Empty
        }

        @Override
        public void onOpenGame() {
            // Empty
        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {
            // Empty
        }

        @Override
        public void onSessionPurged() {
            // Empty
        }

        @Override
        public void onFilePayload(@NonNull FilePayload payload) {
            // Empty
        }

        @Override
        public void onCloseGallery() {
            // Empty
        }

        @Override
        public void onContactType(@NonNull ContactType contactType) {
            // Empty
        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {
            // Empty
        }

        @Override
        public void onScrollToBottom() {
            // Empty
        }
    };
}
