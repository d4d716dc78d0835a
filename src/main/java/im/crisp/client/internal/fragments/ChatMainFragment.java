/*
 * Hosts the messages and compose child fragments and places three status surfaces over them: a
 * dead-service banner, an offline banner with a pulsing icon, and one shared alert card. The dead
 * banner and the alert are recomputed from the settings and session cached in CacheStore. The
 * offline banner follows the NetworkMonitor and CrispBus connection callbacks, and those listeners
 * are registered only between onResume and onPause. Each callback posts its work through
 * ThreadUtils.postToMain and checks that the fragment is still attached before it touches views. A
 * visible banner pushes the messages list down by the banner's height plus its top margin. A
 * visible alert adds bottom padding equal to its height and hides the compose divider.
 */
package im.crisp.client.internal.fragments;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatSocket;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.connectivity.NetworkMonitor;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WidgetState;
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
import im.crisp.client.internal.model.HealthCheck;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;

/**
 * {@link Fragment} implementation that shows a container with the {@link MessagesFragment} and the
 * {@link ComposeFragment} as children fragments, along with the dead and offline banners and the alert card.
 */
public final class ChatMainFragment extends Fragment {

    /**
     * 3 * 60 * 1000 = 180000 ms, so health must have been DEAD for more than three minutes before
     * the banner appears. For example, a DEAD state that began 120000 ms ago keeps the banner
     * hidden, and one that began 200000 ms ago shows it.
     */
    private static final int DEAD_TIMEOUT_MILLIS = 3 * 60 * 1000;

    /**
     * Bound in onCreateView. The dead banner's visibility is read back by isDeadBannerVisible, so
     * it acts as the shared state between the two banners.
     */
    private MaterialCardView deadBanner;
    private MaterialTextView deadStatus;
    private MaterialTextView deadLink;
    private MaterialTextView deadUpdates;

    private MaterialCardView offlineBanner;
    private View offlineIcon;
    /**
     * Created by initAlphaAnimation for the current offlineIcon. startAnimation and stopAnimation
     * expect it to exist already.
     */
    private ObjectAnimator offlineAnimator;
    private MaterialTextView offlineTitle;
    private MaterialTextView offlineDescription;
    /**
     * One card is reused by every alert kind. Each show method rewrites its icon, text, click
     * listener, clickable and focusable flags and colour, so nothing from the previous alert
     * carries over.
     */
    private MaterialCardView alertCard;
    private AppCompatImageView alertIcon;
    private MaterialTextView alertText;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public ChatMainFragment() {
        // Default empty constructor
    }

    /**
     * Both children are added in one transaction. The dead-banner and alert refresh waits for
     * runOnCommit because the padding helpers find the children by container id, and before the
     * commit findFragmentById returns null and the padding step would be skipped. The context is
     * captured up front and then used inside the commit callback.
     */
    private void setupChildFragments() {
        final Context context = requireContext();

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Add Messages Fragment
        final MessagesFragment messagesFragment = new MessagesFragment();
        transaction.add(R.id.crisp_sdk_fragment_messages_placeholder, messagesFragment);

        // Add Compose Fragment
        final ComposeFragment composeFragment = new ComposeFragment();
        transaction.add(R.id.crisp_sdk_fragment_compose_placeholder, composeFragment);

        transaction.runOnCommit(() -> {
            // Update dead banner and alert
            updateDeadBanner();
            updateAlert(context);
        });

        // Commit transaction
        transaction.commit();
    }

    /**
     * Reads every banner string from the theme, so this is called both at view creation and on
     * each settings event to pick up changed wording. The dead-banner link text is underlined
     * through StringUtils.
     */
    private void updateBannerTexts(@NonNull Context context) {
        deadStatus.setText(ChatTheme.ThemeStrings.getHealthMain(context));
        deadLink.setText(StringUtils.underlineText(ChatTheme.ThemeStrings.getHealthLink(context)));
        deadUpdates.setText(ChatTheme.ThemeStrings.getHealthUpdates(context));

        offlineTitle.setText(ChatTheme.ThemeStrings.getOfflineMain(context));
        offlineDescription.setText(ChatTheme.ThemeStrings.getOfflineFrozen(context));
    }

    /**
     * Pads the top of the messages list so it starts below the given banner. The banner may have
     * just switched from GONE to VISIBLE and not been measured yet, with height 0. In that case a
     * one-shot layout listener calls this method again once measured, and if the height is still 0
     * then, another listener is added. Example: a banner 48 px tall with an 8 px top margin gives
     * a padding of 56.
     */
    private void updateMessagesTopPadding(@NonNull View view) {
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        if (fragment instanceof MessagesFragment) {
            final int height = view.getMeasuredHeight();
            if (height > 0) {
                // Add height of banner + top margin
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                ((MessagesFragment) fragment).setTopPadding(layoutParams.topMargin + height);
            } else {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        updateMessagesTopPadding(v);
                        // Removing the listener after its first call keeps layout passes from
                        // recomputing the padding again and again.
                        v.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    /**
     * Does nothing if the messages child is not attached yet, as before the child transaction
     * commits.
     */
    private void clearMessagesTopPadding() {
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        if (fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).setTopPadding(0);
        }
    }

    /**
     * Sets the bottom padding to the alert height so the last messages stay above the alert card.
     * It also hides the compose fragment's divider. The divider is hidden immediately, even when
     * the padding is deferred until layout.
     */
    private void applyComposeLayout(@NonNull View alert) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment messagesFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        final Fragment composeFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);
        if (messagesFragment instanceof MessagesFragment) {
            final int height = alert.getMeasuredHeight();
            if (height > 0) {
                // Add height of alert
                ((MessagesFragment) messagesFragment).setBottomPadding(height);
            } else {
                // Same one-shot deferral as in updateMessagesTopPadding: retry after the first
                // layout, then detach.
                alert.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        applyComposeLayout(view);
                        view.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
        // The divider is handled even when the messages child is missing, so the two children are
        // treated independently.
        if (composeFragment instanceof ComposeFragment) {
            ((ComposeFragment) composeFragment).setDividerVisible(false);
        }
    }

    /**
     * Undoes applyComposeLayout: bottom padding goes back to 0 and the compose divider is shown
     * again. hideAlert calls it.
     */
    private void resetComposeLayout() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment messagesFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
        final Fragment composeFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);
        if (messagesFragment instanceof MessagesFragment) {
            ((MessagesFragment) messagesFragment).setBottomPadding(0);
        }
        if (composeFragment instanceof ComposeFragment) {
            ((ComposeFragment) composeFragment).setDividerVisible(true);
        }
    }

    /**
     * Acts only when the requested state differs from the current one, so repeated offline or
     * online callbacks do not restart the animation or stack layout listeners. A request to show
     * is dropped while the dead banner is visible. A later call with true shows the offline banner
     * once the dead banner is gone.
     */
    private void setOfflineVisible(boolean visible) {
        final boolean isVisible = offlineBanner.getVisibility() == View.VISIBLE;
        if (visible != isVisible) {
            if (visible) {
                if (!isDeadBannerVisible()) {
                    offlineBanner.setVisibility(View.VISIBLE);
                    startAnimation();
                    updateMessagesTopPadding(offlineBanner);
                }
            } else {
                offlineBanner.setVisibility(View.GONE);
                stopAnimation();
                // The top padding stays while the dead banner is still visible.
                if (!isDeadBannerVisible()) {
                    clearMessagesTopPadding();
                }
            }
        }
    }

    /**
     * Over the 3000 ms cycle, alpha holds at 1 until 750 ms, dips to 0.1 at 1500 ms, is back at 1
     * by 2250 ms and stays there until 3000 ms. The cycle repeats without limit until
     * stopAnimation.
     */
    private void initAlphaAnimation() {
        Keyframe keyframe1 = Keyframe.ofFloat(0f, 1f);
        Keyframe keyframe2 = Keyframe.ofFloat(0.25f, 1f);
        Keyframe keyframe3 = Keyframe.ofFloat(0.5f, 0.1f);
        Keyframe keyframe4 = Keyframe.ofFloat(0.75f, 1f);
        Keyframe keyframe5 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder animationHolder = PropertyValuesHolder.ofKeyframe("alpha", keyframe1, keyframe2, keyframe3, keyframe4, keyframe5);
        offlineAnimator = ObjectAnimator.ofPropertyValuesHolder(offlineIcon, animationHolder);
        offlineAnimator.setDuration(3000);
        offlineAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    private void startAnimation() {
        offlineAnimator.start();
    }

    private void stopAnimation() {
        // end() rather than cancel() moves the property to its final keyframe value, alpha 1, so
        // the icon is left fully opaque while it is hidden.
        offlineAnimator.end();
    }

    private boolean isDeadBannerVisible() {
        return deadBanner.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the dead banner only when settings enable it, the session's health is DEAD, and the
     * DEAD state began more than DEAD_TIMEOUT_MILLIS ago; hides it otherwise.
     */
    private void updateDeadBanner() {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SettingsEvent settings = cacheStore.getSettings();
        final SessionJoinedEvent session = cacheStore.getSession();
        // Before a session has joined, session is null. Health is then null too and the banner
        // stays hidden.
        final HealthCheck healthCheck = session != null ? session.getStatus() : null;
        if (settings != null
                && settings.settings.statusHealthDead
                && healthCheck != null
                && healthCheck.getHealth() == HealthCheck.HealthState.DEAD
                && (new Date().getTime() - healthCheck.getSince().getTime()) > DEAD_TIMEOUT_MILLIS) {
            // requireContext() is resolved at click time, so it reads the context attached then.
            deadBanner.setOnClickListener(v -> settings.channels.getStatusChannel().open(requireContext()));
            deadBanner.setVisibility(View.VISIBLE);
            updateMessagesTopPadding(deadBanner);
        } else if (isDeadBannerVisible()) {
            // Reached only when the banner was showing. If it was already hidden and the
            // conditions still fail, nothing is touched, so the offline banner's padding is left
            // alone.
            deadBanner.setVisibility(View.GONE);
            deadBanner.setOnClickListener(null);
            // An offline banner shown before it keeps its own padding.
            if (offlineBanner.getVisibility() == View.VISIBLE) {
                updateMessagesTopPadding(offlineBanner);
            } else {
                clearMessagesTopPadding();
            }
        }
    }

    /**
     * Picks at most one alert by priority. The order is: invalid email, then reply warning with
     * identity required, then a message with an invalid answer, then reply warning alone, then
     * waiting for a reply, then new messages. Reordering these branches changes which alert wins
     * when several conditions hold at once.
     */
    private void updateAlert(@NonNull Context context) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SettingsEvent settings = cacheStore.getSettings();
        final SessionJoinedEvent session = cacheStore.getSession();

        // The first message with an invalid answer matters only for the third branch below. It is
        // looked up before the null check.
        final ChatMessage pendingMessage = cacheStore.findFirstInvalidMessage();

        // With no settings or no session, even an invalid-email warning or a pending form is not
        // shown.
        if (settings == null || session == null) {
            hideAlert();
            return;
        }

        final boolean warnReplyAlert = session.isWarnReplyAlert();
        final boolean identityRequired = settings.settings.requiresIdentify();

        final WidgetState sessionData = session.getSessionData();
        final boolean isWaitReplyAlert = sessionData.isWaitReplyAlert();
        final boolean isNewMessageAlert = sessionData.isNewMessageAlert();

        // Example: warnReplyAlert true, identity not required and a pending message present. The
        // second branch fails, the third matches, and the form alert wins over the plain contact
        // alert.
        if (session.isEmailInvalidAlert()) {
            showEmailInvalidAlert(context);
        } else if (warnReplyAlert && identityRequired) {
            showContactAlert(settings, true, context);
        } else if (pendingMessage != null) {
            showFormAlert(pendingMessage, context);
        } else if (warnReplyAlert) {
            showContactAlert(settings, false, context);
        } else if (isWaitReplyAlert) {
            showWaitReplyAlert(session, context);
        } else if (isNewMessageAlert) {
            showNewMessagesAlert(context);
        } else {
            hideAlert();
        }
    }

    /**
     * Red, with no icon. A tap asks CrispBus to request contact details.
     */
    private void showEmailInvalidAlert(@NonNull Context context) {
        alertIcon.setVisibility(View.GONE);
        alertText.setText(ChatTheme.ThemeStrings.getEmailInvalidAlert(context));
        alertCard.setOnClickListener(v -> CrispBus.getInstance().requestContact());
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_red_background));
        alertCard.setVisibility(View.VISIBLE);
        applyComposeLayout(alertCard);
    }

    /**
     * The phone variant is used only when PHONE is the single contact type. A set with PHONE and
     * EMAIL, or an empty set, falls through to the email text and the EMAIL notification.
     * identityRequired only selects the wording of the string.
     */
    private void showContactAlert(@NonNull SettingsEvent settings, boolean identityRequired, @NonNull Context context) {
        final AbstractCollection<WebsiteSettings.ContactType> contactTypes = settings.settings.getContactTypes();
        final boolean hasPhoneOnly = contactTypes.contains(WebsiteSettings.ContactType.PHONE) && contactTypes.size() == 1;
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_notification_icon);
        alertIcon.setVisibility(View.VISIBLE);
        if (hasPhoneOnly) {
            alertText.setText(ChatTheme.ThemeStrings.getWarnReplyPhoneAlert(context, identityRequired));
            alertCard.setOnClickListener(v -> CrispBus.getInstance().notifyContactType(WebsiteSettings.ContactType.PHONE));
        } else {
            alertText.setText(ChatTheme.ThemeStrings.getWarnReplyEmailAlert(context, identityRequired));
            alertCard.setOnClickListener(v -> CrispBus.getInstance().notifyContactType(WebsiteSettings.ContactType.EMAIL));
        }
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_yellow_background));
        alertCard.setVisibility(View.VISIBLE);
        applyComposeLayout(alertCard);
    }

    /**
     * A tap asks CrispBus to scroll to the message whose answer is invalid. The text comes from a
     * fixed string resource, not from ThemeStrings.
     */
    private void showFormAlert(@NonNull ChatMessage message, @NonNull Context context) {
        final Resources resources = context.getResources();
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_form_icon);
        alertIcon.setVisibility(View.VISIBLE);
        alertText.setText(resources.getText(R.string.crisp_sdk_chat_chat_alerts_warn_prompt));
        alertCard.setOnClickListener(v -> CrispBus.getInstance().notifyScrollToMessage(message));
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(resources.getColor(R.color.crisp_sdk_chat_alert_yellow_background));
        alertCard.setVisibility(View.VISIBLE);
        applyComposeLayout(alertCard);
    }

    /**
     * The only alert shown without a tap action. The listener, clickable and focusable flags are
     * cleared explicitly because the shared card may still hold them from an earlier alert. The
     * wording depends on session.isUsersAvailable().
     */
    private void showWaitReplyAlert(@NonNull SessionJoinedEvent session, @NonNull Context context) {
        alertIcon.setVisibility(View.GONE);
        alertText.setText(ChatTheme.ThemeStrings.getWaitReplyAlert(context, session.isUsersAvailable()));
        alertCard.setOnClickListener(null);
        alertCard.setClickable(false);
        alertCard.setFocusable(false);
        alertCard.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_alert_blue_background));
        alertCard.setVisibility(View.VISIBLE);
        applyComposeLayout(alertCard);
    }

    /**
     * Blue with an icon. A tap asks CrispBus to scroll the list to the bottom.
     */
    private void showNewMessagesAlert(@NonNull Context context) {
        final Resources resources = context.getResources();
        alertIcon.setImageResource(R.drawable.crisp_sdk_alert_new_messages_icon);
        alertIcon.setVisibility(View.VISIBLE);
        alertText.setText(ChatTheme.ThemeStrings.getNewMessagesAlert(context));
        alertCard.setOnClickListener(v -> CrispBus.getInstance().notifyScrollToBottom());
        alertCard.setClickable(true);
        alertCard.setFocusable(true);
        alertCard.setCardBackgroundColor(resources.getColor(R.color.crisp_sdk_chat_alert_blue_background));
        alertCard.setVisibility(View.VISIBLE);
        applyComposeLayout(alertCard);
    }

    /**
     * Clears the tap action before hiding, then restores the compose layout so the list loses its
     * bottom padding.
     */
    private void hideAlert() {
        alertCard.setOnClickListener(null);
        alertCard.setClickable(false);
        alertCard.setFocusable(false);
        alertCard.setVisibility(View.GONE);
        resetComposeLayout();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_chat_main, container, false);
        // Setup views
        deadBanner = rootView.findViewById(R.id.crisp_sdk_banner_dead);
        deadStatus = rootView.findViewById(R.id.crisp_sdk_banner_dead_status);
        deadLink = rootView.findViewById(R.id.crisp_sdk_banner_dead_link);
        deadUpdates = rootView.findViewById(R.id.crisp_sdk_banner_dead_updates);
        offlineBanner = rootView.findViewById(R.id.crisp_sdk_banner_offline);
        offlineIcon = rootView.findViewById(R.id.crisp_sdk_offline_icon);
        offlineTitle = rootView.findViewById(R.id.crisp_sdk_offline_title);
        offlineDescription = rootView.findViewById(R.id.crisp_sdk_offline_description);
        alertCard = rootView.findViewById(R.id.crisp_sdk_alert_card);
        alertIcon = rootView.findViewById(R.id.crisp_sdk_alert_icon);
        alertText = rootView.findViewById(R.id.crisp_sdk_alert_text);
        // Children are added only on first creation. After recreation the child FragmentManager
        // restores them, and adding them again would create duplicates. The commit-time refresh
        // then does not run, and the banners and alert update on later bus callbacks.
        if (savedInstanceState == null) {
            setupChildFragments();
        }
        // Runs after all views are bound. The animator must exist before any setOfflineVisible
        // call, which holds because the listeners are only attached in onResume.
        updateBannerTexts(requireContext());
        initAlphaAnimation();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to resume and pause, so connection, settings and message callbacks
        // reach this fragment only while it is resumed.
        CrispBus.getInstance().addListener(chatListener);
        NetworkMonitor.addConnectivityListener(connectivityListener);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(chatListener);
        NetworkMonitor.removeConnectivityListener(connectivityListener);
        super.onPause();
    }

    /**
     * Together with onConnect below, the offline banner hides only when the network is online and
     * the socket is connected, whichever of the two events comes last. Either a network loss or a
     * disconnect shows it.
     */
    private final NetworkMonitor.ConnectivityListener connectivityListener = new NetworkMonitor.ConnectivityListener() {
        @Override
        public void onOnline() {
            ThreadUtils.postToMain(() -> {
                // Coming back online hides the offline banner only if the socket is also
                // connected. Otherwise the socket's own onConnect callback hides it later.
                if (FragmentUtils.isAttached(ChatMainFragment.this) && ChatSocket.isConnected()) {
                    setOfflineVisible(false);
                }
            });
        }

        @Override
        public void onOffline() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    setOfflineVisible(true);
                }
            });
        }
    };

    /**
     * Only connection, settings, session-join and message removed, updated or received events
     * change the view. Every other callback is left empty.
     */
    private final CrispBus.Listener chatListener = new CrispBus.Listener() {
        @Override
        public void onCloseChannels() {
            // No-op
        }

        @Override
        public void onConnect() {
            // Mirrors onOnline: a socket connect hides the banner only if the network also reports
            // online.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)
                        && NetworkMonitor.isOnline(requireContext().getApplicationContext())) {
                    setOfflineVisible(false);
                }
            });
        }

        @Override
        public void onDisconnect() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    setOfflineVisible(true);
                }
            });
        }

        @Override
        public void onFailure(@NonNull Throwable error) {
            // No-op
        }

        @Override
        public void onSettings(@NonNull SettingsEvent settings) {
            // Only the banner texts are refreshed. The dead banner and the alert are recomputed on
            // session and message events, not here.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    updateBannerTexts(requireContext());
                }
            });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent session) {
            // Both surfaces read the cached session, so both are recomputed when a session joins.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    updateDeadBanner();
                    updateAlert(requireContext());
                }
            });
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
            // Removing, updating or receiving a message can change which message has an invalid
            // answer or whether new-message and wait-reply alerts apply, so the alert is
            // re-evaluated each time.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    updateAlert(requireContext());
                }
            });
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    updateAlert(requireContext());
                }
            });
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
            // No-op
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(ChatMainFragment.this)) {
                    updateAlert(requireContext());
                }
            });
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
