/*
 * Hosts the chat screen's child fragments and overlays, and reacts to events from the shared
 * CrispBus. onCreateView inflates the layout, adds the header, helpdesk and chat children on first
 * creation, caches the theme style and shows a loading dialog. A session joined event later
 * dismisses that dialog and registers the push token. While the fragment is resumed, the listener
 * receives bus events, moves most work onto the main thread and, after rechecking attachment,
 * switches between chat and helpdesk, toggles the media, feedback and channels overlays, or shows
 * gallery and error dialogs. Most fragment transactions are skipped once the fragment manager has
 * saved its state.
 */
package im.crisp.client.internal.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.model.ContactChannels.Channel;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.attachment.DebugFragment;
import im.crisp.client.internal.attachment.ImageGalleryDialog;
import im.crisp.client.internal.attachment.LoadingDialog;
import im.crisp.client.internal.attachment.StartupErrorDialog;
import im.crisp.client.internal.exception.ApiException;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSearchEvent.ArticleSummary;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.fragments.HeaderFragment.Mode;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.DateConstants;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.PermissionRequester;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * Used as the parent for other child fragments in {@link ChatActivity}.
 */
public final class ContentFragment extends Fragment {
    /**
     * Frame layout that holds the channels fragment.
     */
    private FrameLayout channelsContainer;

    /**
     * Frame layout that holds the media fragment.
     */
    private FrameLayout mediaContainer;

    /**
     * Frame layout that holds the feedback fragment.
     */
    private FrameLayout feedbackContainer;

    /**
     * Fragment tag for the header
     */
    private static final String HEADER_TAG = "im.crisp.client.header";

    /**
     * Fragment tag for the chat
     */
    private static final String CHAT_TAG = "im.crisp.client.chat";

    /**
     * Fragment tag for the helpdesk
     */
    private static final String HELPDESK_TAG = "im.crisp.client.helpdesk";

    /**
     * Fragment tag for the gallery
     */
    private static final String GALLERY_TAG = "im.crisp.client.gallery";

    /**
     * Fragment tag for the dialogs
     */
    private static final String DIALOG_TAG = "im.crisp.client.dialog";

    /**
     * Value used to cache the current theme style
     */
    private int themeKey = 0;

    /**
     * Listener for bus events.
     */
    private final CrispBus.Listener eventListener = new CrispBus.Listener() {
        // The listener is added in onResume and removed in onPause, so events arrive only while
        // the fragment is resumed. Most callbacks post their work to the main thread and recheck
        // attachment inside the posted runnable, because the fragment can detach between the event
        // and the moment the runnable runs. Callbacks with empty bodies ignore that event here.
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onFailure(@NonNull Throwable e) {
            // Only ApiException failures carry a retry callback, so only they open the error
            // dialog; other failures are ignored here.
            if (e instanceof ApiException) {
                ThreadUtils.postToMain(() -> showConfirmDialog(((ApiException) e).getCallback()));
            }
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {
        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {
        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
        }

        @Override
        public void onDeclineNotifications() {
            // Declining still answers the pending notification prompt, so the bus is not left
            // waiting for a reply.
            CrispBus.getInstance().replyNotificationPrompt();
        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent event) {
        }

        @Override
        public void onAnimationFailed() {
        }

        @Override
        public void onScrollToBottom() {
        }

        @Override
        public void onCloseWebView() {
            // A closed web view returns to the chat with fromMenu set, which shows the main chat
            // view and puts the header back in chat mode.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    openChat(true);
                }
            });
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent event) {
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent event) {
        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType contactType) {
        }

        @Override
        public void onSettings(@NonNull SettingsEvent settings) {
            // Settings can change the theme colours, so the theme is checked again and the
            // activity may be recreated.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    refreshTheme();
                }
            });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent sessionJoinedEvent) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    // getView is null if the view has not been created yet or has already been
                    // destroyed; in that case the loading dialog is left alone and nothing is made
                    // visible.
                    final View layout = getView();
                    if (layout != null) {
                        dismissStartDialog();
                        layout.setVisibility(View.VISIBLE);
                    }
                    // When the session requires identity, any open feedback overlay is removed.
                    if (sessionJoinedEvent.getSessionData().isIdentityRequired()) {
                        hideFeedbackPlaceholder();
                    }
                    // The token is registered on each session join, including on later reconnects.
                    registerPushToken();
                }
            });
        }

        @Override
        public void onSessionPurged() {
            // This runs on the calling thread without posting. The session is reset and the chat
            // activity closed, but only when the host is a ChatActivity; any other host ignores
            // the purge.
            Activity activity = getActivity();
            if (activity instanceof ChatActivity) {
                Crisp.resetSession(activity, true);
                activity.finish();
            }
        }

        @Override
        public void onToggleMedia(boolean fromButton) {
            // Each toggle flips the overlay: it is removed if present and added if absent. The
            // fromButton flag is not used here.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    updateMediaVisibility();
                }
            });
        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {
            // Picking a smiley or an animation closes the media overlay, so a selection ends the
            // picker.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    hideMediaPlaceholder();
                }
            });
        }

        @Override
        public void onAnimationPayload(AnimationPayload animation) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    hideMediaPlaceholder();
                }
            });
        }

        @Override
        public void onAcceptNotifications() {
            // The permission request opens UI, so it needs the main thread and an attached
            // fragment.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    requestNotificationPermission();
                }
            });
        }

        @Override
        public void onToggleFeedback(boolean fromButton) {
            // Same toggle rule as media: the feedback overlay is removed if present and added if
            // absent.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    updateFeedbackVisibility();
                }
            });
        }

        @Override
        public void onOpenHelpdesk() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    openHelpdesk(true);
                }
            });
        }

        @Override
        public void onArticleSummary(@NonNull ArticleSummary article) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    openHelpdeskWith(article);
                }
            });
        }

        // The channel list is only used when the channels fragment is first created; if it is
        // already shown, the new list does not replace the old one.
        @Override
        public void onChannels(@NonNull List<Channel> channels) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    showChannels(channels);
                }
            });
        }

        @Override
        public void onCloseChannels() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    hideChannels();
                }
            });
        }

        @Override
        public void onOpenGame() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    openGameDemo();
                }
            });
        }

        @Override
        public void onCloseGame() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    openChat(true);
                }
            });
        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ContentFragment.this)) {
                    openChatWith(title, url);
                }
            });
        }

        @Override
        public void onFilePayload(@NonNull FilePayload filePayload) {
            // No attachment check is made here because showGallery and hideGallery check
            // attachment and saved state themselves.
            ThreadUtils.postToMain(() -> showGallery(filePayload));
        }

        @Override
        public void onCloseGallery() {
            ThreadUtils.postToMain(ContentFragment.this::hideGallery);
        }
    };

    /**
     * Refreshes the theme, recreating the activity if the theme style changed
     */
    private void refreshTheme() {
        // requireContext throws if the fragment is detached; the bus caller checks attachment
        // first, and onCreateView runs while attached.
        Context context = requireContext();
        // A themeKey of 0 means no style has been cached yet, so the first call only records the
        // current style. Later calls compare against it. For example, if the cached style differs
        // from the one returned after new settings arrive, the activity is recreated; if they are
        // equal, ChatActivity is only told that the settings were updated.
        if (themeKey == 0) {
            themeKey = ChatTheme.getNoActionBarStyle(context);
        } else {
            Activity activity = getActivity();
            if (activity instanceof ChatActivity) {
                int newTheme = ChatTheme.getNoActionBarStyle(context);
                if (newTheme != themeKey) {
                    // The loading dialog is dismissed before recreate, so it is not restored by
                    // the parent fragment manager during recreation.
                    dismissStartDialog();
                    activity.recreate();
                } else {
                    ((ChatActivity) activity).onSettingsUpdated();
                }
            }
        }
    }

    /**
     * Validates if the {@link MediaFragment} has already been attached.
     * @return {@code true} if set.
     */
    private boolean hasMediaFragment() {
        // The overlay's presence is judged by the child fragment in the media container, not by
        // the container's visibility.
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_media_placeholder) != null;
    }

    /**
     * Hides or shows the placeholder for {@link MediaFragment}. Ensures it's added only once.
     */
    private void updateMediaVisibility() {
        // The container may still be visible for a short delay after removal, but the check only
        // looks at the fragment, so a quick second toggle adds a new fragment.
        if (hasMediaFragment()) {
            hideMediaPlaceholder();
        } else {
            showMediaPlaceholder();
        }
    }

    /**
     * Shows the container view with {@link MediaFragment}.
     */
    private void showMediaPlaceholder() {
        FragmentManager fm = getChildFragmentManager();
        // Committing a transaction after the state is saved throws IllegalStateException, so the
        // whole call is skipped instead, and the overlay keeps its current state.
        if (!fm.isStateSaved()) {
            if (fm.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder) == null) {
                // Build the contentTransaction
                FragmentTransaction contentTransaction = fm.beginTransaction();
                MediaFragment mediaFragment = new MediaFragment();
                contentTransaction.add(R.id.crisp_sdk_fragment_media_placeholder, mediaFragment);
                // The container becomes visible only once the fragment has been committed, so it
                // is never shown empty.
                contentTransaction.runOnCommit(() -> mediaContainer.setVisibility(View.VISIBLE));
                contentTransaction.commit();
            } else {
                // A fragment already present means only the container was hidden, so it is made
                // visible again without adding a second MediaFragment.
                mediaContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the container view with {@link MediaFragment}.
     */
    private void hideMediaPlaceholder() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.isStateSaved()) {
            final Fragment mediaFragment = fm.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
            if (mediaFragment != null) {
                final FragmentTransaction contentTransaction = fm.beginTransaction();
                contentTransaction.remove(mediaFragment);
                // After removal, the container stays visible for the theme's short motion duration
                // before it becomes GONE. The theme value is used if present; otherwise the
                // default of 200 ms applies.
                contentTransaction.runOnCommit(() -> {
                    // Access the theme to retrieve the animation duration
                    TypedArray ta = mediaContainer.getContext().getTheme().obtainStyledAttributes(
                            new int[]{com.google.android.material.R.attr.motionDurationShort4}
                    );
                    int duration = ta.getInt(0, 200);
                    // The TypedArray must be recycled after reading the value.
                    ta.recycle();
                    mediaContainer.postDelayed(() -> mediaContainer.setVisibility(View.GONE), duration);
                });
                contentTransaction.commit();
            } else {
                // With no fragment there is nothing to animate, so the container is hidden at
                // once.
                mediaContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validates if the {@link FeedbackFragment} has already been attached.
     * @return {@code true} if set.
     */
    private boolean hasFeedbackFragment() {
        // Same rule as for media: presence is judged by the fragment in the feedback container.
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) != null;
    }

    /**
     * Hides or shows the placeholder for {@link FeedbackFragment}. Ensures it's added only once.
     */
    private void updateFeedbackVisibility() {
        if (hasFeedbackFragment()) {
            hideFeedbackPlaceholder();
        } else {
            showFeedbackPlaceholder();
        }
    }

    /**
     * Shows the container view with {@link FeedbackFragment}.
     */
    private void showFeedbackPlaceholder() {
        FragmentManager fm = getChildFragmentManager();
        // Mirrors showMediaPlaceholder: it is skipped after state save, a FeedbackFragment is
        // added only when none is present, and the container is shown after commit.
        if (!fm.isStateSaved()) {
            if (fm.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) == null) {
                FragmentTransaction contentTransaction = fm.beginTransaction();
                FeedbackFragment feedbackFragment = new FeedbackFragment();
                contentTransaction.add(R.id.crisp_sdk_fragment_feedback_placeholder, feedbackFragment);
                contentTransaction.runOnCommit(() -> feedbackContainer.setVisibility(View.VISIBLE));
                contentTransaction.commit();
            } else {
                feedbackContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the container view with {@link FeedbackFragment}.
     */
    private void hideFeedbackPlaceholder() {
        FragmentManager fm = getChildFragmentManager();
        // Mirrors hideMediaPlaceholder: removal is followed by a delayed GONE, with the same 200
        // ms default.
        if (!fm.isStateSaved()) {
            final Fragment feedbackFragment = fm.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
            if (feedbackFragment != null) {
                final FragmentTransaction contentTransaction = fm.beginTransaction();
                contentTransaction.remove(feedbackFragment);
                contentTransaction.runOnCommit(() -> {
                    // Access the theme to retrieve the animation duration
                    TypedArray ta = feedbackContainer.getContext().getTheme().obtainStyledAttributes(
                            new int[]{com.google.android.material.R.attr.motionDurationShort4}
                    );
                    int duration = ta.getInt(0, 200);
                    ta.recycle();
                    feedbackContainer.postDelayed(() -> feedbackContainer.setVisibility(View.GONE), duration);
                });
                contentTransaction.commit();
            } else {
                feedbackContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the container view with {@link ChannelsFragment}.
     * @param channels List of available channels
     */
    private void showChannels(@NonNull List<Channel> channels) {
        FragmentManager fm = getChildFragmentManager();
        // The channels fragment is built with the list it is given; when one already exists, only
        // its container is shown again.
        if (!fm.isStateSaved()) {
            if (fm.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder) == null) {
                FragmentTransaction contentTransaction = fm.beginTransaction();
                ChannelsFragment channelsFragment = new ChannelsFragment(channels);
                contentTransaction.add(R.id.crisp_sdk_fragment_channels_placeholder, channelsFragment);
                contentTransaction.runOnCommit(() -> channelsContainer.setVisibility(View.VISIBLE));
                contentTransaction.commit();
            } else {
                channelsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the container view with {@link ChannelsFragment}.
     */
    private void hideChannels() {
        FragmentManager fm = getChildFragmentManager();
        // Channels use the shorter motionDurationShort3 attribute, with a 150 ms default, for the
        // delay before the container becomes GONE.
        if (!fm.isStateSaved()) {
            final Fragment channelsFragment = fm.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
            if (channelsFragment != null) {
                final FragmentTransaction contentTransaction = fm.beginTransaction();
                contentTransaction.remove(channelsFragment);
                contentTransaction.runOnCommit(() -> {
                    // Access the theme to retrieve the animation duration
                    TypedArray ta = channelsContainer.getContext().getTheme().obtainStyledAttributes(
                            new int[]{com.google.android.material.R.attr.motionDurationShort3}
                    );
                    int duration = ta.getInt(0, 150);
                    ta.recycle();
                    channelsContainer.postDelayed(() -> channelsContainer.setVisibility(View.GONE), duration);
                });
                contentTransaction.commit();
            } else {
                channelsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show full screen image.
     * @param filePayload The file item
     */
    private void showGallery(@NonNull FilePayload filePayload) {
        // The attachment check comes first because getChildFragmentManager throws once the
        // fragment is detached.
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        // The gallery tag allows only one gallery at a time. A payload that arrives while a
        // gallery is open is ignored, not shown in its place.
        Fragment previousFragment = fm.findFragmentByTag(GALLERY_TAG);
        if (previousFragment == null) {
            DialogFragment dialog = ImageGalleryDialog.newInstance(filePayload);
            dialog.show(fm, GALLERY_TAG);
        }
    }

    /**
     * Hide full screen image.
     */
    private void hideGallery() {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        // Only an ImageGalleryDialog under the tag is dismissed; if nothing is shown, the call
        // does nothing.
        Fragment fragment = fm.findFragmentByTag(GALLERY_TAG);
        if (fragment instanceof ImageGalleryDialog) {
            // Since it's a DialogFragment, dismiss it
            ((ImageGalleryDialog) fragment).dismiss();
        }
    }

    /**
     * Request for notification permission.
     */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU). On older versions nothing is
        // requested: the prompt is answered and the token registered at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dialog title is formatted with the app name, and the theme colour styles the
            // rationale. The two strings after it label the accept and decline buttons.
            Context context = requireContext();
            PermissionRequester.getInstance().requestPermissionsFull(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    context.getString(R.string.crisp_sdk_permission_notification_title, DateConstants.getAppName(context)),
                    context.getString(R.string.crisp_sdk_permission_notification_why),
                    ChatTheme.ThemeColor.getThemeColor().getRegular(context),
                    context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok),
                    context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks),
                    PermissionRequester.RationaleAction.LAUNCH_PERMISSION,
                    permissionResults -> {
                        // replyNotificationPrompt runs whatever the permission result is, even when the
                        // fragment has already detached. The token step needs a context, so it is
                        // skipped when the fragment is detached.
                        CrispBus.getInstance().replyNotificationPrompt();
                        // The callback can run after the user leaves the screen, and
                        // registerPushToken calls requireContext, which would throw while
                        // detached.
                        if (!FragmentUtils.isAttached(this)) {
                            return;
                        }
                        registerPushToken();
                    }
            );
        } else {
            // On API levels before 33 the prompt is answered and the token registered at once.
            CrispBus.getInstance().replyNotificationPrompt();
            registerPushToken();
        }
    }

    /**
     * Removes an existing dialog fragment if it exists.
     *
     * @param fm FragmentManager used for transactions.
     */
    private void removeDialogFragment(@NonNull FragmentManager fm) {
        // The loading dialog and the error dialog share DIALOG_TAG, so removing the stored one
        // before showing another keeps at most one of them under the tag.
        Fragment stored = fm.findFragmentByTag(DIALOG_TAG);
        if (stored != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(stored);
            ft.commit();
        }
    }

    /**
     * Shows a loading dialog while initializing.
     */
    private void showStartDialog() {
        // The dialogs go through the parent fragment manager, not the child one.
        FragmentManager fm = getParentFragmentManager();
        removeDialogFragment(fm);

        // The removal and the show are queued as separate commits in this order, so the old dialog
        // is removed before the new one is added.
        DialogFragment dialog = LoadingDialog.newInstance();
        dialog.show(fm, DIALOG_TAG);
    }

    /**
     * Dismisses the loading dialog.
     */
    private void dismissStartDialog() {
        // getParentFragmentManager throws when the fragment is not added, so the check has to come
        // first.
        if (!isAdded()) {
            return;
        }

        FragmentManager fm = getParentFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        Fragment fragment = fm.findFragmentByTag(DIALOG_TAG);
        // Only a LoadingDialog is dismissed; an error dialog under the same tag stays open.
        if (fragment instanceof LoadingDialog) {
            ((LoadingDialog) fragment).dismiss();
        }
    }

    /**
     * Displays an error confirmation dialog.
     *
     * @param action Action to execute if retried.
     */
    private void showConfirmDialog(Runnable action) {
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        // Saved state blocks the error dialog, so an ApiException that arrives after state save
        // shows nothing.
        FragmentManager fm = getParentFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        removeDialogFragment(fm);

        // Retry runs the callback taken from the ApiException. Cancel finishes the host activity
        // if there still is one, which closes the chat.
        DialogFragment dialog = StartupErrorDialog.newInstance(new StartupErrorDialog.StartupErrorCallback() {
            @Override
            public void onRetry() {
                action.run();
            }

            @Override
            public void onCancel() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        dialog.show(fm, DIALOG_TAG);
    }

    /**
     * Registers the push token after successful connection.
     */
    private void registerPushToken() {
        // Nothing happens when notifications are disabled in CrispNotificationClient. Callers must
        // be attached, because requireContext throws otherwise.
        if (CrispNotificationClient.isEnabled()) {
            Context context = requireContext();
            CacheStore cacheStore = CacheStore.getInstance(context);
            SettingsEvent settings = cacheStore.getSettings();
            // The notification channel is updated only when settings are already cached; the token
            // steps below run either way.
            if (settings != null) {
                CrispNotificationClient.updateChannel(context, settings.getWebsiteId(), settings.getWebsite());
            }
            String cachedToken = cacheStore.getNotificationToken();
            // A cached token is sent straight to the bus, with no new token request.
            if (cachedToken != null) {// Token was already stored, register it
                CrispBus.getInstance().sendNotificationToken(context, cachedToken);
            } else {// Token fetching needed
                // With no cached token, a new one is requested; a null result means fetching
                // failed and is ignored.
                CrispNotificationClient.requestToken(token -> {
                    if (token != null) {// Token successfully fetched
                        CrispNotificationClient.sendTokenToCrisp(context, token);
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The container views are kept in fields because the overlay methods change their
        // visibility later, including from runOnCommit callbacks.
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_content, container, false);
        channelsContainer = view.findViewById(R.id.crisp_sdk_fragment_channels_placeholder);
        mediaContainer = view.findViewById(R.id.crisp_sdk_fragment_media_placeholder);
        feedbackContainer = view.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder);

        // Debug button, hidden by default
        final FloatingActionButton debugButton = view.findViewById(R.id.crisp_sdk_fab_debug);
        debugButton.setVisibility(View.GONE);
        debugButton.setOnClickListener(v -> {
            if (FragmentUtils.isAttached(ContentFragment.this)) {
                DialogFragment dialog = DebugFragment.newInstance();
                dialog.show(getParentFragmentManager(), null);
            }
        });

        // On restore, the child fragment manager brings back the existing children, so adding them
        // again would create duplicates under the same tags.
        if (savedInstanceState == null) {
            addChildFragments();
        }

        // refreshTheme runs on each view creation. On first use it only caches the style; after
        // that it compares styles, and it can recreate the activity or notify ChatActivity.
        refreshTheme();
        // The loading dialog stays until onSessionJoined dismisses it, or until refreshTheme
        // dismisses it before recreating the activity.
        showStartDialog();
        return view;
    }

    /**
     * Adds all the fragments needed for this activity.
     */
    private void addChildFragments() {
        // getChildFragmentManager requires the fragment to be attached.
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        HeaderFragment headerFragment = new HeaderFragment();
        HelpdeskFragment helpdeskFragment = new HelpdeskFragment();
        ChatFragment chatFragment = new ChatFragment();

        // Build the contentTransaction
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction contentTransaction = fm.beginTransaction();
        contentTransaction.add(R.id.crisp_sdk_fragment_header_placeholder, headerFragment, HEADER_TAG);
        // Helpdesk and chat share the content container. The helpdesk is added hidden, so chat is
        // the screen shown first. The tags let showChatScreen and showHelpdeskScreen find the
        // children later.
        contentTransaction.add(R.id.crisp_sdk_fragment_content_placeholder, helpdeskFragment, HELPDESK_TAG).hide(helpdeskFragment);
        contentTransaction.add(R.id.crisp_sdk_fragment_content_placeholder, chatFragment, CHAT_TAG);
        contentTransaction.commit();
    }

    /**
     * Logic for displaying chat screen.
     *
     * @param fromMenu Whether it was called upon tapping the menu button.
     * @param title    Title for micro-site.
     * @param url      Url to open.
     */
    private void showChatScreen(boolean fromMenu, @Nullable String title, @Nullable String url) {
        // The attachment and saved-state checks come before any transaction is built, because a
        // transaction committed after state save would throw.
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        FragmentTransaction contentTransaction = fm.beginTransaction();

        // Find existing fragments
        Fragment helpdeskFragment = fm.findFragmentByTag(HELPDESK_TAG);
        // Only a visible helpdesk is hidden; a hidden one is left as it is.
        if (helpdeskFragment != null && helpdeskFragment.isVisible()) {
            contentTransaction.hide(helpdeskFragment);
        }

        Fragment chatFragment = fm.findFragmentByTag(CHAT_TAG);
        // The type check also covers a missing chat fragment. In that case only the helpdesk hide,
        // if any, is committed.
        if (chatFragment instanceof ChatFragment) {
            if (!chatFragment.isVisible()) {
                contentTransaction.show(chatFragment);
            }

            Fragment headerFragment = fm.findFragmentByTag(HEADER_TAG);
            if (headerFragment instanceof HeaderFragment) {
                // Header and chat updates run after commit, once the show and hide changes have
                // been applied. With no header found, the chat fragment is still shown but left in
                // its current state.
                contentTransaction.runOnCommit(() -> {
                    // Branches by argument: openChat(true) takes the first branch;
                    // openChatWith(title, url) takes the second; openGameDemo passes a url with no
                    // title and takes the third; openChat(false) has no url and restores the last
                    // state.
                    if (fromMenu) {// By tapping on menu button
                        ((ChatFragment) chatFragment).showMain();
                        ((HeaderFragment) headerFragment).showMode(Mode.CHAT);
                    } else if (title != null && url != null) {// Open chat with url and title
                        ((ChatFragment) chatFragment).showWebViewFragment(url);
                        ((HeaderFragment) headerFragment).showWebView(title);
                    } else if (url != null) {// Open game demo
                        ((ChatFragment) chatFragment).showGameFragment();
                        ((HeaderFragment) headerFragment).hideRootView();
                    } else {// Open last state
                        // A shown web view gets an untitled header, while a visible web view with
                        // no title hides the header's root view, as the game branch does;
                        // otherwise the header returns to chat mode.
                        if (((ChatFragment) chatFragment).isWebViewShown()) {
                            ((HeaderFragment) headerFragment).openWebViewUntitled();
                        } else if (((ChatFragment) chatFragment).isWebViewVisible()) {
                            ((HeaderFragment) headerFragment).hideRootView();
                        } else {
                            ((HeaderFragment) headerFragment).showMode(Mode.CHAT);
                        }
                    }
                });
            }
        }

        contentTransaction.commit();
    }

    /**
     * Logic for displaying helpdesk screen.
     *
     * @param fromMenu Whether it was called upon tapping the menu button.
     * @param article  Article to open.
     */
    private void showHelpdeskScreen(boolean fromMenu, @Nullable ArticleSummary article) {
        // There is no attachment check here, so callers must be attached: the bus callbacks check
        // it, and getChildFragmentManager throws otherwise.
        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        FragmentTransaction contentTransaction = fm.beginTransaction();

        // Find existing fragments
        Fragment chatFragment = fm.findFragmentByTag(CHAT_TAG);
        // Mirrors showChatScreen: the chat is hidden only when it is visible, and the helpdesk is
        // shown only when it is hidden.
        if (chatFragment != null && chatFragment.isVisible()) {
            contentTransaction.hide(chatFragment);
        }

        Fragment helpdeskFragment = fm.findFragmentByTag(HELPDESK_TAG);
        if (helpdeskFragment instanceof HelpdeskFragment) {
            if (!helpdeskFragment.isVisible()) {
                contentTransaction.show(helpdeskFragment);
            }

            Fragment headerFragment = fm.findFragmentByTag(HEADER_TAG);
            // fromMenu shows the article list, and an article opens that article; with neither,
            // the helpdesk keeps its current page. When the header is found, it switches to
            // helpdesk mode in every case.
            contentTransaction.runOnCommit(() -> {
                if (fromMenu) {// By tapping on menu button
                    ((HelpdeskFragment) helpdeskFragment).showList();
                } else if (article != null) {// Open an article
                    ((HelpdeskFragment) helpdeskFragment).showArticle(article);
                }
                if (headerFragment instanceof HeaderFragment) {
                    ((HeaderFragment) headerFragment).showMode(Mode.HELPDESK);
                }
            });
        }

        contentTransaction.commit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registration with PermissionRequester happens on attach and is undone in onDetach, which
        // bounds the period in which requestNotificationPermission can be used.
        PermissionRequester.getInstance().register(this);
    }

    @Override
    public void onResume() {
        // This is paired with removeListener in onPause, so bus events are handled only while the
        // fragment is resumed.
        super.onResume();
        // subscribe for bus events
        CrispBus.getInstance().addListener(eventListener);
    }

    /**
     * Displays the actual chat screen.
     *
     * @param fromMenu Whether it was called upon tapping the menu button.
     */
    void openChat(boolean fromMenu) {
        // With fromMenu false and no url, the chat's last state is restored instead of its main
        // view.
        showChatScreen(fromMenu, null, null);
    }

    /**
     * Displays the game demo screen.
     */
    void openGameDemo() {
        // A url with a null title selects the game branch in showChatScreen; this url does not
        // reach the chat fragment, which is told only to show its game view.
        showChatScreen(false, null, "https://game.example/");
    }

    /**
     * Displays browser with given url and title.
     *
     * @param title Title for micro-site.
     * @param url   Url to open.
     */
    void openChatWith(@NonNull String title, @NonNull String url) {
        // A title together with a url selects the web view branch, which opens the url in the chat
        // fragment and the title in the header.
        showChatScreen(false, title, url);
    }

    /**
     * Displays the helpdesk screen.
     *
     * @param fromMenu Whether it was called upon tapping the menu button.
     */
    void openHelpdesk(boolean fromMenu) {
        // With fromMenu false and no article, the helpdesk keeps its current page and only the
        // header mode changes.
        showHelpdeskScreen(fromMenu, null);
    }

    /**
     * Displays the given article on helpdesk screen.
     *
     * @param article Article to open.
     */
    void openHelpdeskWith(@NonNull ArticleSummary article) {
        // Passing false for fromMenu lets the article branch run, since fromMenu takes precedence.
        showHelpdeskScreen(false, article);
    }

    @Override
    public void onPause() {
        // unsubscribe for bus events
        CrispBus.getInstance().removeListener(eventListener);
        // The listener is removed before super.onPause, so no new events reach a pausing fragment;
        // runnables posted earlier still recheck attachment when they run.
        super.onPause();
    }

    @Override
    public void onDetach() {
        // This undoes the registration from onAttach before the fragment detaches.
        PermissionRequester.getInstance().unregister(this);

        super.onDetach();
    }
}
