/*
 * Runs the chat compose bar: a text field, send, smiley, attachment, feedback and branding
 * buttons. While resumed, it listens on CrispBus and rebuilds its state from the settings and
 * session held in CacheStore, which decide whether input is enabled, which hint shows, and whether
 * attachments and feedback are offered. A text message is kept as pendingMessage after it is sent,
 * and the field is cleared only when the bus reports that same message as created. An attachment
 * goes from the dialog choice to the picker or camera, then to an upload-URL request, then to
 * onUploadUrl, which starts an UploadTask whose success or failure callback sends the file message
 * or shows an error. onCreateView must call setupListeners before applyTheme, because applyTheme
 * ends in setInputEnabled, which uses the counter watcher that setupListeners creates.
 */
package im.crisp.client.internal.fragments;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.attachment.AttachmentDialogFragment;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.contract.ImageCaptureContract;
import im.crisp.client.internal.contract.ImagePickContract;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.settings.SettingsFeature;
import im.crisp.client.internal.theme.BundleUtils;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.CharCounterWatcher;
import im.crisp.client.internal.theme.DateConstants;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.theme.ViewTintHelper;
import im.crisp.client.internal.upload.UploadTask;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.util.PermissionRequester;
import im.crisp.client.internal.util.ThreadUtils;
import im.crisp.client.internal.util.UrlLauncher;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * <p>
 * Fragment containing elements to compose a new message.
 * </p>
 */
public final class ComposeFragment extends Fragment implements UploadTask.UploadListener {

    /**
     * Languages accepted by the branding link; the first entry is the fallback that openBranding
     * uses when no device locale appears in this list, so the order matters.
     */
    private static final List<String> SUPPORTED_LOCALES = Arrays.asList("en", "fr", "de", "es", "fi", "nl", "pt", "tr", "pl", "ru", "zh");

    // Upload errors
    private static final int ERROR_CANCELLED = 0;
    /**
     * Each of these codes selects one snackbar text in showError; any other value falls back to
     * the access text there.
     */
    private static final int ERROR_LAUNCH = 1;
    private static final int ERROR_ACCESS = 2;
    private static final int ERROR_QUOTA = 3;
    private static final int ERROR_SIZE = 4;
    /**
     * Used for upload failures that have no more specific code, and when an upload succeeds but no
     * stored upload draft is found.
     */
    private static final int ERROR_GENERIC = 5;
    // Message errors
    private static final int ERROR_RETRY = 6;

    /**
     * Root of the inflated layout; setInputEnabled sets its alpha to 0.25 to dim the whole bar
     * while input is disabled.
     */
    private LinearLayout rootLayout;
    private View divider;
    private TextInputLayout inputLayout;
    private TextInputEditText inputEditText;
    /**
     * Created on the first setupListeners call and reused afterwards, so repeated settings events
     * change its limit instead of stacking extra text watchers; setInputEnabled dereferences it,
     * so it must exist first.
     */
    private CharCounterWatcher counterWatcher;
    private MaterialButton sendButton;
    private MaterialCheckBox smileyButton;
    private LinearLayout attachmentLayout;
    private Button attachmentButton;
    /**
     * Takes the place of attachmentButton while an upload is being prepared or sent; setUploading
     * swaps the visibility of the two.
     */
    private LinearLayout attachmentProgress;
    private CircularProgressIndicator attachmentProgressIndicator;
    private TextView attachmentProgressText;
    private MaterialCheckBox feedbackButton;
    private Button brandingButton;

    /**
     * Assigned in onCreateView rather than here, because its contract must be rebuilt with the
     * pending photo Uri restored from saved state; launchCamera and onSaveInstanceState both read
     * it.
     */
    private ActivityResultLauncher<Uri> captureLauncher;
    /**
     * Launched with either the file or the photo request code; every result goes through
     * onImagePicked and so reaches uploadUri as a non-camera upload.
     */
    private final ActivityResultLauncher<Integer> pickLauncher = registerForActivityResult(new ImageCaptureContract(), this::onImagePicked);
    /**
     * Registered on the parent FragmentManager each time the attachment button is clicked; it
     * reads the chosen option as an int from the result bundle.
     */
    private final FragmentResultListener attachmentResultListener = (requestKey, result) -> {
        // The file and photo choices open the picker, the camera choice takes a photo
        //noinspection SwitchIntDef
        switch (result.getInt(AttachmentDialogFragment.RESULT_EXTRA)) {
            case AttachmentDialogFragment.RESULT_FILE:
                pickLauncher.launch(ImageCaptureContract.FILE_REQUEST);
                break;
            case AttachmentDialogFragment.RESULT_PHOTO:
                pickLauncher.launch(ImageCaptureContract.PHOTO_REQUEST);
                break;
            case AttachmentDialogFragment.RESULT_CAMERA:
                // This check comes before requireContext, which throws once the fragment is
                // detached.
                if (!FragmentUtils.isAttached(this)) break;
                Context context = requireContext();
                PermissionRequester requester = PermissionRequester.getInstance();
                // When the camera permission is not declared in the manifest, the camera is
                // launched directly without asking for anything.
                if (!requester.hasManifestPermission(context, Manifest.permission.CAMERA)) {
                    launchCamera();
                    break;
                }
                // The rationale dialog is titled with the app name and tinted with the theme
                // colour; the callback receives a map from each permission to whether it was
                // granted.
                requester.requestPermissionsWithRationale(this, new String[]{ Manifest.permission.CAMERA },
                        getString(R.string.crisp_sdk_permission_camera_title, DateConstants.getAppName(context)),
                        getString(R.string.crisp_sdk_permission_camera_why),
                        ChatTheme.ThemeColor.getThemeColor().getRegular(context),
                        permissions -> {
                            // Boolean.TRUE.equals also covers a missing entry; a denied or missing
                            // camera permission just returns, with no error shown.
                            if (!Boolean.TRUE.equals(permissions.get(Manifest.permission.CAMERA))) return;
                            launchCamera();
                        });
                break;
        }
    };

    /**
     * <p>
     * Whether the next checked-change event of the smiley or feedback button is ignored.
     * </p>
     */
    private boolean suppressCheckEvents;

    /**
     * <p>
     * Message we're currently trying to send.
     * </p>
     */
    @Nullable
    private ChatMessage pendingMessage;

    /**
     * <p>
     * Controller of the upload in progress.
     * </p>
     */
    @Nullable
    private UploadTask uploadTask;

    /**
     * Added in onResume and removed in onPause, so events that arrive while paused are not seen
     * here. Bus callbacks can arrive on other threads, so UI work is posted to the main thread,
     * and the attachment check is repeated inside each posted block because the fragment may
     * detach before it runs.
     */
    private final CrispBus.Listener busListener = new CrispBus.Listener() {
        @Override
        public void onAnimationList(@NonNull AnimationListEvent animationListEvent) {
        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary articleSummary) {
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent articleSuggestEvent) {
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent articleSearchEvent) {
        }

        @Override
        public void onCloseGallery() {
        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> channels) {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {
            // Only the message this fragment sent clears the field, so messages created elsewhere
            // leave the typed draft alone.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this) || !message.equals(pendingMessage)) return;
                pendingMessage = null;
                inputEditText.setText(null);
            });
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
        }

        @Override
        public void onDeclineNotifications() {
        }

        @Override
        public void onCloseChannels() {
        }

        @Override
        public void onCloseGame() {
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            // A received, removed or updated message can change whether the store holds an invalid
            // message, which is one of the conditions for input being enabled, so that state is
            // recomputed.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                final CacheStore store = CacheStore.getInstance(requireContext());
                final SettingsEvent settings = store.getSettings();
                final SessionJoinedEvent session = store.getSession();
                setInputEnabled(isInputEnabled(settings, session));
            });
        }

        @Override
        public void onOpenHelpdesk() {
        }

        @Override
        public void onAcceptNotifications() {
        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {
        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {
        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType contactType) {
        }

        @Override
        public void onFilePayload(@NonNull FilePayload filePayload) {
        }

        @Override
        public void onSessionPurged() {
        }

        @Override
        public void onMessageRemoved(@NonNull final ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                final CacheStore store = CacheStore.getInstance(requireContext());
                final SettingsEvent settings = store.getSettings();
                final SessionJoinedEvent session = store.getSession();
                setInputEnabled(isInputEnabled(settings, session));
            });
        }

        @Override
        public void onCloseWebView() {
        }

        @Override
        public void onSettings(@NonNull final SettingsEvent settings) {
            // Re-theming and rebinding listeners on every settings event is allowed:
            // setupListeners reuses the counter watcher and replaces, rather than adds, the key
            // and click listeners.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                applyTheme(settings);
                setupListeners(settings);
            });
        }

        @Override
        public void onSessionJoined(@NonNull final SessionJoinedEvent session) {
            // Settings come from the cache and the session from the event; updateState also
            // refills an empty field with the draft text stored in the session.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                final CacheStore store = CacheStore.getInstance(requireContext());
                final SettingsEvent settings = store.getSettings();
                updateState(settings, session);
            });
        }

        @Override
        public void onOpenGame() {
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                final CacheStore store = CacheStore.getInstance(requireContext());
                final SettingsEvent settings = store.getSettings();
                final SessionJoinedEvent session = store.getSession();
                setInputEnabled(isInputEnabled(settings, session));
            });
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {
            // Unlike the other handlers, this one works on the calling thread and posts only its
            // UI changes to the main thread.
            if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
            final Context context = requireContext();
            final CacheStore store = CacheStore.getInstance(context);
            final BucketUrlUploadGenerateEvent draft = store.loadUpload();
            // An event whose upload id differs from the stored draft's id, or that arrives when no
            // draft is stored, is ignored.
            if (draft == null || !draft.getId().equals(event.getUploadId())) return;
            final int maxUploadSize = event.getSizeLimit();
            final int uploadSize = draft.getSize();
            // The limit is in bytes and shown using integer division: 20,000,000 logs as 20MB, and
            // 1,500,000 logs as 1MB.
            Crisp.log(Logger.Level.DEBUG, "UPLOAD", "(limit: " + (maxUploadSize / 1000 / 1000) + "MB, resource: " + event.getResourceUrl() + ", signed: " + event.hasSignedUrl() + ')');
            // Each of the three rejections below reverts the attachment button, shows its own
            // error and clears the stored draft, so onCreateView will not restore a progress state
            // for it.
            if (!event.hasSignedUrl()) {
                ThreadUtils.postToMain(() -> {
                    if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                    setUploading(false, false);
                    showError(ERROR_QUOTA);
                });
                store.clearUpload();
                return;
            }
            // Only a strictly larger file is rejected: with a limit of 10,000,000 bytes, a
            // 12,000,000-byte draft gets the size error and a 10,000,000-byte draft passes.
            if (uploadSize > maxUploadSize) {
                ThreadUtils.postToMain(() -> {
                    if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                    setUploading(false, false);
                    showError(ERROR_SIZE);
                });
                store.clearUpload();
                return;
            }
            // The resource URL is stored on the draft here; onUploadSuccess later reads it into
            // the FilePayload, and onCreateView uses its presence to choose the "uploading" rather
            // than the "preparing" text.
            if (!store.attachUploadUrl(draft, event.getResourceUrl())) {
                ThreadUtils.postToMain(() -> {
                    if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                    setUploading(false, false);
                    showAccessError();
                });
                store.clearUpload();
                return;
            }
            // The progress text switches from "preparing" to "uploading" (abortable) before the
            // transfer starts.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                setUploading(true, true);
            });
            // Keeping the task in a field lets onStop cancel it; this fragment is the listener, so
            // the result arrives at onUploadSuccess or onUploadFailure.
            uploadTask = new UploadTask(context, draft.getUri(), event.getSignedUrl(), draft.getMimeType(), uploadSize, ComposeFragment.this);
            uploadTask.execute();
        }

        @Override
        public void onToggleMedia(boolean fromButton) {
            // A toggle that started at this button already changed the checkbox itself; only
            // toggles from other sources flip it here, without echoing back to the bus.
            if (fromButton) return;
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                setSmileyChecked(!smileyButton.isChecked());
            });
        }

        @Override
        public void onSmileySelected(@NonNull final ChatEvent smiley) {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                // The emoji text, padded with a space on each side, replaces the current
                // selection, or is inserted at the cursor when start equals end; the smiley panel
                // is then unchecked quietly.
                final String emojiText = ' ' + smiley.toText() + ' ';
                final int start = inputEditText.getSelectionStart();
                final int end = inputEditText.getSelectionEnd();
                final Editable text = inputEditText.getText();
                text.replace(start, end, emojiText);
                setSmileyChecked(false);
            });
        }

        @Override
        public void onAnimationPayload(AnimationPayload content) {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                // Unchecks the smiley button once an animation has been sent, without echoing the
                // change to the bus.
                setSmileyChecked(false);
            });
        }

        @Override
        public void onAnimationFailed() {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                // Shows the retry snackbar after an animation fails to send.
                showError(ERROR_RETRY);
            });
        }

        @Override
        public void onFailure(@NonNull Throwable error) {
        }

        @Override
        public void onToggleFeedback(boolean fromButton) {
            // Same handling as the smiley toggle: only a deselection from the bus changes the
            // button.
            if (fromButton) return;
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                setFeedbackChecked(!feedbackButton.isChecked());
            });
        }

        @Override
        public void onScrollToBottom() {
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
                // Moves focus back to the text field.
                inputEditText.requestFocus();
            });
        }
    };

    private void setupListeners(@Nullable SettingsEvent settings) {
        // When both the argument and the cache have no settings, the character limit stays on,
        // because lengthLimited is true for null settings.
        if (settings == null) settings = CacheStore.getInstance(requireContext()).getSettings();
        final boolean lengthLimited = settings == null || settings.isVisitorCompose();
        if (counterWatcher == null) {
            counterWatcher = new CharCounterWatcher(sendButton, lengthLimited);
            inputEditText.addTextChangedListener(counterWatcher);
        } else {
            counterWatcher.setLimitEnabled(lengthLimited);
        }
        inputEditText.setOnKeyListener((view, keyCode, event) -> {
            // Only Enter key-down is handled; everything else, including Enter key-up, returns
            // false so the field keeps its default handling.
            if (event == null || keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Without a hardware keyboard, Enter only inserts a newline; sending then goes through
            // the send button.
            if (!KeyboardUtils.hasHardwareKeyboard(view)) {
                inputEditText.append("\n");
                return true;
            }
            // With a hardware keyboard, plain Enter sends a non-empty field, Shift+Enter inserts a
            // newline, and Enter with any other modifier is passed on.
            if (event.hasNoModifiers()) {
                if (Objects.requireNonNull(inputEditText.getText()).length() <= 0) return false;
                sendMessage();
                return true;
            }
            if (event.isShiftPressed()) {
                inputEditText.append("\n");
                return true;
            }
            return false;
        });
        sendButton.setOnClickListener(view -> sendMessage());
        // Programmatic changes are swallowed through the flag; a user toggle tells the bus with
        // fromButton set to true, which onToggleMedia ignores, so the button is not flipped back.
        smileyButton.setOnCheckedChangeListener((button, isChecked) -> {
            if (suppressCheckEvents) {
                suppressCheckEvents = false;
                return;
            }
            CrispBus.getInstance().notifyToggleMedia(true);
        });
        attachmentButton.setOnClickListener(view -> {
            if (!isAdded()) return;
            FragmentManager fragmentManager = getParentFragmentManager();
            // The result listener is registered with this fragment as its lifecycle owner before
            // the dialog is shown, so the choice is delivered to attachmentResultListener.
            fragmentManager.setFragmentResultListener(AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE, this, attachmentResultListener);
            BottomSheetDialogFragment dialogFragment = AttachmentDialogFragment.newInstance();
            dialogFragment.show(fragmentManager, null);
        });
        feedbackButton.setOnCheckedChangeListener((button, isChecked) -> {
            if (suppressCheckEvents) {
                suppressCheckEvents = false;
                return;
            }
            CrispBus.getInstance().notifyToggleFeedback(true);
        });
        brandingButton.setOnClickListener(v -> openBranding());
    }

    /**
     * The field is not cleared here; onMessageCreated clears it once the bus reports the message
     * stored in pendingMessage. When ChatMessage.create returns null, the retry error is shown and
     * the text stays.
     */
    private void sendMessage() {
        String messageText = StringUtils.normalizeNewlines(Objects.requireNonNull(inputEditText.getText()).toString());
        final ChatMessage message = ChatMessage.create(new TextInput(messageText));
        if (message != null) {
            pendingMessage = message;
            CrispBus.getInstance().sendMessage(pendingMessage);
        } else {
            showError(ERROR_RETRY);
        }
    }

    private void openBranding() {
        final Context context = getContext();
        final SettingsEvent settings = CacheStore.getInstance().getSettings();
        // Returns silently when there is no context or no cached settings.
        if (context == null || settings == null) return;
        final String websiteDomain = settings.getDomain();
        final String websiteName = settings.getWebsite();
        String locale = null;
        //  Get first supported locale
        final ListIterator<String> iterator = DateConstants.getLocales(true).listIterator();
        // Picks the first device locale in the supported list: device locales [it, de] give "de",
        // and [it] alone falls back to "en".
        while (locale == null && iterator.hasNext()) {
            final String language = iterator.next();
            if (SUPPORTED_LOCALES.contains(language)) {
                locale = language;
            }
        }
        if (locale == null) locale = SUPPORTED_LOCALES.get(0);
        //  Open branding URL
        UrlLauncher.open(context,
                getString(R.string.crisp_sdk_branding_url, locale, websiteDomain, websiteName)
        );
    }

    /**
     * Null settings are replaced from the cache. The hint depends on whether composing is
     * available, and attachments are shown only when file transfer is enabled. Ends with branding
     * and updateState, which needs counterWatcher to exist already.
     */
    private void applyTheme(@Nullable SettingsEvent settings) {
        final Context context = requireContext();
        final CacheStore store = CacheStore.getInstance();
        if (settings == null) settings = store.getSettings();
        final ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        final int themeColorRegular = themeColor.getRegular(context);
        final int themeColorShade = themeColor.getShade100(context);
        final int themeReverse = themeColor.getReverse(context);
        // The feedback button's checked tint comes from a fixed colour resource rather than the
        // theme colour.
        final int feedbackCheckedColor = context.getResources().getColor(R.color.crisp_sdk_chat_form_feedback_checked);
        ViewTintHelper.tintCursor(inputLayout, themeColorRegular);
        ViewTintHelper.tintSelectHandles(inputEditText, themeColorRegular);
        inputEditText.setHighlightColor(themeColorShade);
        inputEditText.setHint(ChatTheme.ThemeStrings.getFormField(context, isComposeAvailable(settings)));
        sendButton.setBackgroundTintList(ColorUtils.singleColorStateList(themeColorRegular));
        sendButton.setIconTint(ColorUtils.singleColorStateList(themeReverse));
        String tooltip = ChatTheme.ThemeStrings.getSendHint(context);
        sendButton.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(sendButton, tooltip);

        tooltip = ChatTheme.ThemeStrings.getSmileyTooltip(context);
        smileyButton.setButtonTintList(ChatTheme.ThemeColor.getCheckableIconTint(context, themeColorRegular));
        smileyButton.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(smileyButton, tooltip);

        tooltip = ChatTheme.ThemeStrings.getAttachTooltip(context);
        attachmentButton.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(attachmentButton, tooltip);
        attachmentLayout.setVisibility(isFileTransferEnabled(settings) ? View.VISIBLE : View.GONE);
        attachmentProgressIndicator.setIndicatorColor(themeColorRegular);
        // The progress track uses the theme colour at 20% alpha.
        attachmentProgressIndicator.setTrackColor(ColorUtils.withAlpha(themeColorRegular, 0.2f));
        attachmentProgressText.setTextColor(themeColorRegular);

        tooltip = ChatTheme.ThemeStrings.getFeedbackTooltip(context);
        feedbackButton.setButtonTintList(ChatTheme.ThemeColor.getCheckableIconTint(context, feedbackCheckedColor));
        feedbackButton.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(feedbackButton, tooltip);

        applyBranding(settings);
        updateState(settings, store.getSession());
    }

    /**
     * Applies the session-dependent parts: the enabled state, the draft restore and whether
     * feedback is shown.
     */
    private void updateState(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {
        setInputEnabled(isInputEnabled(settings, session));
        restoreDraft(session);
        feedbackButton.setVisibility(isFeedbackAvailable(session) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the field only when it is empty and the session holds different draft text: an empty
     * field with a stored "hi" becomes "hi", while a field holding "x" keeps "x".
     */
    private void restoreDraft(@Nullable SessionJoinedEvent session) {
        final Editable editable = inputEditText.getText();
        final String text = editable != null ? editable.toString() : "";
        final String persistedText = session != null ? session.getSessionData().getTextarea() : null;
        if (!text.isEmpty() || persistedText == null || persistedText.equals(text)) return;
        inputEditText.setText(persistedText);
    }

    /**
     * These predicates return false for a null event or session, so missing data disables or hides
     * the matching feature.
     */
    private boolean isFileTransferEnabled(@Nullable SettingsEvent event) {
        return event != null && event.settings.fileTransfer;
    }

    private boolean isFeedbackAvailable(@Nullable SessionJoinedEvent session) {
        return session != null && session.getSessionData().isFeedbackDefaultOrRate();
    }

    private boolean isComposeAvailable(@Nullable SettingsEvent settings) {
        return settings != null && !settings.isVacationHidden() && !settings.areAllLocalesBlocked();
    }

    private boolean isPromptingDetails(@Nullable SessionJoinedEvent session) {
        return session != null && session.shouldPromptDetails();
    }

    /**
     * Any invalid message in the store disables input, through isInputEnabled.
     */
    private boolean hasInvalidMessage() {
        return CacheStore.getInstance().findFirstInvalidMessage() != null;
    }

    /**
     * Input is enabled only when composing is available in the settings, the session is not asking
     * for the user's details, and the store has no invalid message.
     */
    private boolean isInputEnabled(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {
        return isComposeAvailable(settings) && !isPromptingDetails(session) && !hasInvalidMessage();
    }

    private boolean isDebranded(@Nullable SettingsEvent settings) {
        return settings != null && settings.hasPlugin(SettingsFeature.DEBRANDING);
    }

    /**
     * A debranded site hides the button. Otherwise the branding string gets a bold span over its
     * characters 15 to 21 and, when a context is available, an image span over characters 10 to 15
     * showing the drawable at its intrinsic size.
     */
    private void applyBranding(@Nullable SettingsEvent settings) {
        if (isDebranded(settings)) {
            brandingButton.setVisibility(View.GONE);
            return;
        }
        // Update branding text
        final Context context = getContext();
        final String brandingText = getString(R.string.crisp_sdk_branding);
        SpannableStringBuilder spannableBranding = new SpannableStringBuilder(brandingText);
        spannableBranding.setSpan(new StyleSpan(Typeface.BOLD), 15, 21, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (context != null) {
            final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.crisp_sdk_branding);
            Objects.requireNonNull(drawable).setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            spannableBranding.setSpan(new ImageSpan(drawable), 10, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        brandingButton.setText(spannableBranding);
        brandingButton.setVisibility(View.VISIBLE);
    }

    /**
     * The send button is not toggled directly; its state goes through
     * counterWatcher.setInputEnabled.
     */
    private void setInputEnabled(boolean enabled) {
        inputEditText.setEnabled(enabled);
        counterWatcher.setInputEnabled(enabled);
        smileyButton.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        feedbackButton.setEnabled(enabled);
        rootLayout.setAlpha(enabled ? 1f : 0.25f);
    }

    /**
     * Sets the flag first, so the checked-change listener consumes the change instead of reporting
     * it to the bus as a user toggle.
     */
    private void setSmileyChecked(boolean checked) {
        suppressCheckEvents = true;
        smileyButton.setChecked(checked);
    }

    private void setFeedbackChecked(boolean checked) {
        suppressCheckEvents = true;
        feedbackButton.setChecked(checked);
    }

    /**
     * Camera results are uploaded as taken photos, so uploadUri builds them with createImage.
     */
    private void onPhotoCaptured(@NonNull Uri capturedUri) {
        uploadUri(capturedUri, true);
    }

    private void onImagePicked(@Nullable Uri chosenUri) {
        uploadUri(chosenUri, false);
    }

    /**
     * Uri.EMPTY marks a cancelled pick and is ignored; null marks a file that could not be read
     * and shows the access error. A failed draft build or a refused URL request also shows the
     * access error. On success the bar shows the non-abortable "preparing" state until onUploadUrl
     * answers.
     */
    private void uploadUri(@Nullable Uri chosenUri, boolean taken) {
        // Cancelled: no error is shown
        if (Uri.EMPTY.equals(chosenUri)) return;
        // Invalid file: unable to access it
        if (chosenUri == null) {
            showAccessError();
            return;
        }
        final Context context = getContext();
        if (context == null) {
            showAccessError();
            return;
        }
        final BucketUrlUploadGenerateEvent pendingUpload = (
                taken
                        ? BucketUrlUploadGenerateEvent.createImage(context, chosenUri)
                        : BucketUrlUploadGenerateEvent.createFromUri(context, chosenUri)
        );
        if (pendingUpload == null || !CrispBus.getInstance().requestUploadUrl(pendingUpload)) {
            showAccessError();
            return;
        }
        setUploading(true, false);
    }

    private void launchCamera() {
        if (!FragmentUtils.isAttached(this)) return;
        // A null destination Uri shows the launch error instead of starting the camera.
        Uri photoUri = ImagePickContract.createImageUri(requireContext());
        if (photoUri != null) {
            captureLauncher.launch(photoUri);
        } else {
            showError(ERROR_LAUNCH);
        }
    }

    private void showAccessError() {
        showError(ERROR_ACCESS);
    }

    /**
     * The snackbar is anchored on attachmentButton and coloured with the theme's regular and
     * reverse colours.
     */
    private void showError(int reason) {
        if (!FragmentUtils.isAttached(this)) return;
        final Context context = requireContext();
        final Resources resources = getResources();
        final ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        final int backgroundColor = themeColor.getRegular(context);
        final int textColor = themeColor.getReverse(context);
        String errorMessage;
        //noinspection SwitchIntDef
        switch (reason) {
            case ERROR_CANCELLED:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_cancelled);
                break;
            case ERROR_LAUNCH:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_launch);
                break;
            case ERROR_ACCESS:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
                break;
            case ERROR_QUOTA:
                errorMessage = ChatTheme.ThemeStrings.getAttachAlertQuota(context);
                break;
            case ERROR_SIZE:
                errorMessage = ChatTheme.ThemeStrings.getAttachAlertSize(context);
                break;
            case ERROR_GENERIC:
                errorMessage = ChatTheme.ThemeStrings.getAttachAlertError(context);
                break;
            case ERROR_RETRY:
                errorMessage = ChatTheme.ThemeStrings.getMessageRetry(context);
                break;
            default:
                errorMessage = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
                break;
        }
        final Snackbar snackbar = Snackbar.make(attachmentButton, errorMessage, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(backgroundColor).setTextColor(textColor).show();
    }

    /**
     * Uses requireContext, so it must run only while attached; the posted callers check this
     * first. The action text is applied only when uploading is true.
     */
    private void setUploading(boolean uploading, boolean abortable) {
        final Context context = requireContext();
        final String action = abortable ? ChatTheme.ThemeStrings.getAttachWaitUploading(context) : ChatTheme.ThemeStrings.getAttachWaitPreparing(context);
        if (uploading) {
            attachmentProgressText.setText(action);
            attachmentProgress.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDetach, which pairs with the permission request in
        // the attachment listener.
        PermissionRequester.getInstance().register(this);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = rootLayout.findViewById(R.id.crisp_sdk_divider);
        inputLayout = rootLayout.findViewById(R.id.crisp_sdk_compose_input_layout);
        inputEditText = rootLayout.findViewById(R.id.crisp_sdk_compose_input_edittext);
        inputEditText.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        sendButton = rootLayout.findViewById(R.id.crisp_sdk_send);
        smileyButton = rootLayout.findViewById(R.id.crisp_sdk_smiley_button);
        attachmentLayout = rootLayout.findViewById(R.id.crisp_sdk_attachment);
        attachmentButton = rootLayout.findViewById(R.id.crisp_sdk_attachment_button);
        attachmentProgress = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress);
        attachmentProgressIndicator = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_indicator);
        attachmentProgressText = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_text);
        feedbackButton = rootLayout.findViewById(R.id.crisp_sdk_feedback_button);
        brandingButton = rootLayout.findViewById(R.id.crisp_sdk_branding);
        // The order matters: setupListeners creates the counter watcher that applyTheme needs
        // through updateState.
        setupListeners(null);
        applyTheme(null);
        // A draft that is still stored brings back the progress state: "uploading" when it already
        // has a URL, otherwise "preparing".
        BucketUrlUploadGenerateEvent pendingUpload = CacheStore.getInstance(requireContext()).loadUpload();
        if (pendingUpload != null) setUploading(true, pendingUpload.getUrl() != null);
        // After recreation, the contract is rebuilt with the saved photo Uri so that a camera
        // result can still find its file.
        if (savedInstanceState == null) {
            captureLauncher = registerForActivityResult(new ImagePickContract(), this::onPhotoCaptured);
        } else {
            Uri capturedUri = BundleUtils.getParcelable(savedInstanceState, ImagePickContract.STATE_URI_KEY, Uri.class);
            captureLauncher = registerForActivityResult(new ImagePickContract(capturedUri), this::onPhotoCaptured);
        }
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addListener(busListener);
        // Asks PermissionRequester to report its current results for this fragment each time it
        // resumes.
        PermissionRequester.getInstance().reportCurrentResults(this);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(busListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the camera contract's pending Uri so onCreateView can rebuild it.
        outState.putParcelable(ImagePickContract.STATE_URI_KEY, ((ImagePickContract) captureLauncher.getContract()).getPendingUri());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // A running transfer is cancelled and its draft cleared when the fragment stops. A draft
        // still waiting for its URL has no task, so it stays stored and onCreateView restores the
        // progress state for it.
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
            CacheStore.getInstance(requireContext()).clearUpload();
            setUploading(false, false);
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        PermissionRequester.getInstance().unregister(this);
        super.onDetach();
    }

    /**
     * INVISIBLE keeps the divider's space, so toggling it does not shift the layout.
     */
    void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onUploadSuccess() {
        // Builds the file message from the stored draft, whose URL was set in onUploadUrl. The
        // send and any error run on the calling thread; only the button reset is posted.
        final CacheStore store = CacheStore.getInstance();
        final BucketUrlUploadGenerateEvent pendingUpload = store.loadUpload();
        if (pendingUpload != null) {
            final ChatMessage chatMessage = ChatMessage.create(
                    new FilePayload(
                            pendingUpload.getFileName(),
                            pendingUpload.getMimeType(),
                            pendingUpload.getUrl()
                    )
            );
            if (chatMessage != null) {
                CrispBus.getInstance().sendMessage(chatMessage);
            } else {
                showError(ERROR_RETRY);
            }
        } else {
            showError(ERROR_GENERIC);
        }
        uploadTask = null;
        store.clearUpload();
        ThreadUtils.postToMain(() -> {
            if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
            setUploading(false, false);
        });
    }

    @Override
    public void onUploadFailure(int code) {
        //noinspection SwitchIntDef
        switch (code) {
            case UploadTask.CODE_NO_ACCESS:
                showError(ERROR_ACCESS);
                break;
            case UploadTask.CODE_CANCELLED:
                showError(ERROR_CANCELLED);
                break;
            default:
                showError(ERROR_GENERIC);
                break;
        }
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", "FAILURE: " + code);
        uploadTask = null;
        CacheStore.getInstance().clearUpload();
        ThreadUtils.postToMain(() -> {
            if (!FragmentUtils.isAttached(ComposeFragment.this)) return;
            setUploading(false, false);
        });
    }
}
