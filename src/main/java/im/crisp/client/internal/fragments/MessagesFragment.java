/*
 * Displays the conversation in a RecyclerView backed by a MessageListAdapter, which onAttach
 * builds from the cache store's messages and settings. While the fragment is resumed, CrispBus
 * events keep the list up to date. Each bus callback posts its work to the main thread and drops
 * it if the fragment is no longer attached or the adapter was cleared in onDetach. A scroll
 * listener sums vertical movement, reports it in dp when scrolling stops and marks visible
 * messages read. On session join a stored position is restored once. Parent code adjusts the list
 * padding through setTopPadding and setBottomPadding.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.EdgeEffectFactory;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ResourceUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.Collections;
import java.util.List;

public final class MessagesFragment extends Fragment {

    private RecyclerView messagesList;
    private MessageListAdapter messagesAdapter;

    /**
     * These two flags make the restore scroll in scrollOnSessionJoined happen at most once per
     * fragment instance. The pending flag is set when the scroll is posted, and the next idle
     * state turns it into done instead of reporting a scroll offset.
     */
    private boolean pendingInitialScroll = false;
    private boolean initialScrollDone = false;

    /**
     * Static, so it is shared by all instances and computed once on the first attach as 15 dp, for
     * example 30 px at density 2. Zero means it has not been computed yet.
     */
    private static int defaultPadding;

    /**
     * Kept in a field so the same listener object is added in onCreateView and removed in
     * onDestroyView.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Sum of the signed dy values since the listener was created. Scrolling down 300 px and
        // then up 100 px leaves 200.
        private int totalDy = 0;

        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            totalDy += dy;
        }

        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // The first idle state after the posted restore scroll only consumes the
                    // pending flag. This keeps the programmatic scroll from being reported back as
                    // a scroll position.
                    if (pendingInitialScroll && !initialScrollDone) {
                        pendingInitialScroll = false;
                        initialScrollDone = true;
                    } else {
                        /* Report the total scroll offset in dp */
                        int scrollTop = ResourceUtils.pxToDp(recyclerView.getContext(), totalDy);
                        // The total is converted to dp before reporting; at density 2, 300 px is
                        // reported as 150.
                        CrispBus.getInstance().setScrollTop(scrollTop);
                    }
                    // Runs on every idle state, including the one that ends the restore scroll, so
                    // messages revealed by any scroll get marked read.
                    updateReadPosition();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                default:
                    /* Ignore */
                    break;
            }
        }
    };

    /**
     * Each handler that touches the list posts to the main thread and re-checks attachment there,
     * because the event may arrive after detach, when messagesAdapter is null. Handlers marked as
     * having no support ignore their event.
     */
    private final CrispBus.Listener eventListener = new CrispBus.Listener() {
        @Override
        public void onSettings(@NonNull SettingsEvent event) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this)) {
                    applyEdgeEffect(requireContext());
                    if (messagesAdapter != null) {
                        messagesAdapter.setSettings(event);
                    }
                }
            });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this)) {
                    scrollOnSessionJoined(requireContext(), event);
                }
            });
        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                // Created messages are only inserted; unlike onMessageReceived, they get no read
                // check.
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessageAdded(message);
                }
            });
        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessageRead(message);
                }
            });
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessagesSeen(messageIds);
                }
            });
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessageUpdated(message);
                }
            });
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessageAdded(message);
                    // A zero delay still queues the read check behind the insertion, so it runs in
                    // a later main-thread turn with the new item already in the adapter.
                    // Attachment and the adapter are checked again because the fragment may detach
                    // in between.
                    ThreadUtils.postToMainDelayed(() -> {
                        if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                            markVisibleMessageRead(message);
                        }
                    }, 0L);
                }
            });
        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessageStatusChanged(message);
                }
            });
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this) && messagesAdapter != null) {
                    messagesAdapter.onMessageRemoved(message);
                }
            });
        }

        @Override
        public void onScrollToBottom() {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this)) {
                    scrollToBottom();
                }
            });
        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType contactType) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this)) {
                    scrollToSystemItem(contactType);
                }
            });
        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(MessagesFragment.this)) {
                    scrollToMessage(message.getMessageId());
                }
            });
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {
            /* No support */
        }

        @Override
        public void onToggleMedia(boolean fromButton) {
            /* No support */
        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {
            /* No support */
        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent animationListEvent) {
            /* No support */
        }

        @Override
        public void onAnimationPayload(AnimationPayload gif) {
            /* No support */
        }

        @Override
        public void onToggleFeedback(boolean fromButton) {
            /* No support */
        }

        @Override
        public void onFailure(@NonNull Throwable error) {
            /* No support */
        }

        @Override
        public void onCloseWebView() {
            /* No support */
        }

        @Override
        public void onCloseGame() {
            /* No support */
        }

        @Override
        public void onConnect() {
            /* No support */
        }

        @Override
        public void onDisconnect() {
            /* No support */
        }

        @Override
        public void onDeclineNotifications() {
            /* No support */
        }

        @Override
        public void onSessionPurged() {
            /* No support */
        }

        @Override
        public void onOpenHelpdesk() {
            /* No support */
        }

        @Override
        public void onAcceptNotifications() {
            /* No support */
        }

        @Override
        public void onCloseChannels() {
            /* No support */
        }

        @Override
        public void onCloseGallery() {
            /* No support */
        }

        @Override
        public void onAnimationFailed() {
            /* No support */
        }

        @Override
        public void onOpenGame() {
            /* No support */
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent event) {
            /* No support */
        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary event) {
            /* No support */
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent event) {
            /* No support */
        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> contactChannels) {
            /* No support */
        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {
            /* No support */
        }

        @Override
        public void onFilePayload(@NonNull FilePayload file) {
            /* No support */
        }
    };

    private void attachScrollListener() {
        messagesList.addOnScrollListener(scrollListener);
    }

    private void detachScrollListener() {
        messagesList.removeOnScrollListener(scrollListener);
    }

    /**
     * Only operator messages are considered. If the message's adapter position is at or before the
     * last completely visible position, it is marked read at once. For example, position 12 with
     * item 14 fully visible is marked read, while position 15 sets the unread flag instead.
     */
    private void markVisibleMessageRead(@NonNull ChatMessage message) {
        if (message.isFromOperator()) {
            long messageId = message.getMessageId();
            /* Retrieve linear layout manager */
            @NonNull LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
            /* Get the last completely visible item */
            int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            @NonNull CrispBus bus = CrispBus.getInstance();
            if (messagesAdapter.getPositionById(messageId) <= lastVisibleItemPosition) {
                /* Mark message as read */
                bus.markMessagesRead(Collections.singletonList(messageId));
            } else {
                bus.setHasUnreadMessages(true);
            }
        }
    }

    /**
     * Marks read the ids the adapter returns for the last completely visible position. The unread
     * flag is cleared only when that position is the final item: with 20 items, 19 clears it and
     * 18 leaves it unchanged. On an empty list both sides are -1, so the flag is also cleared.
     */
    private void updateReadPosition() {
        @NonNull CrispBus bus = CrispBus.getInstance();
        /* Retrieve linear layout manager */
        @NonNull LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        /* Get the last completely visible item */
        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        @NonNull List<Long> visibleMessageIds = messagesAdapter.getVisibleMessageIds(lastVisibleItemPosition);
        bus.markMessagesRead(visibleMessageIds);
        if (lastVisibleItemPosition == messagesAdapter.getItemCount() - 1) {
            /* We scrolled to bottom */
            bus.setHasUnreadMessages(false);
        }
    }

    private void applyEdgeEffect(@NonNull Context context) {
        // Called on view creation and again on each settings event, replacing the previous factory
        // each time.
        messagesList.setEdgeEffectFactory(new EdgeEffectFactory(context));
    }

    private void scrollToBottom() {
        if (messagesAdapter != null) {
            // Targets the last adapter index.
            messagesList.smoothScrollToPosition(messagesAdapter.getItemCount() - 1);
        }
    }

    private void scrollToMessage(long messageId) {
        scrollToMessageItem(messageId, null);
    }

    /**
     * The contact request is shown as a system item under the fixed
     * ChatMessage.CONTACT_REQUEST_ID. It is located like any message, with the contact type passed
     * along.
     */
    private void scrollToSystemItem(@NonNull WebsiteSettings.ContactType contactType) {
        /* Id of the system item in the messages list */
        scrollToMessageItem(ChatMessage.CONTACT_REQUEST_ID, contactType);
    }

    /**
     * Does nothing if the adapter is gone or the id has no position. When the item is already
     * completely visible, the action runs at once; otherwise the list smooth-scrolls and the
     * action runs when scrolling next goes idle. The action is updateAskAt when a contact type is
     * given and stopAudioAt otherwise, always at the position found before scrolling.
     */
    private void scrollToMessageItem(long messageId, @Nullable WebsiteSettings.ContactType contactType) {
        if (messagesAdapter != null) {
            int position = messagesAdapter.getPositionById(messageId);
            if (position != RecyclerView.NO_POSITION) {
                /* Valid message id */
                @Nullable RecyclerView.LayoutManager layoutManager = messagesList.getLayoutManager();
                @Nullable View itemView = layoutManager.findViewByPosition(position);
                // A null view means the item is not laid out, so it also needs a scroll. The true
                // argument demands complete, not partial, visibility.
                if (itemView == null || !layoutManager.isViewPartiallyVisible(itemView, true, false)) {
                    /* Item should be scrolled into view */
                    messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                                // A one-shot listener: it is removed at its first idle state, so
                                // it acts only for this scroll.
                                recyclerView.removeOnScrollListener(this);
                                if (contactType != null) {
                                    messagesAdapter.updateAskAt(position, contactType);
                                } else {
                                    messagesAdapter.stopAudioAt(position);
                                }
                            }
                        }
                    });
                    messagesList.smoothScrollToPosition(position);
                } else if (contactType != null) {
                    messagesAdapter.updateAskAt(position, contactType);
                } else {
                    messagesAdapter.stopAudioAt(position);
                }
            }
        }
    }

    private void scrollOnSessionJoined(@NonNull Context context, @NonNull SessionJoinedEvent event) {
        // Skipped once a restore has started or finished, so later session-joined events do not
        // move the list again. The stored position is in dp and converted to px; for example, 200
        // dp at density 2 with scrollY 0 scrolls by 400 px.
        if (!initialScrollDone && !pendingInitialScroll) {
            pendingInitialScroll = true;
            int scrollTo = ResourceUtils.dpToPx(context, event.getSessionData().getScrollPosition());
            /* Post the scroll to the view's message queue */
            int scrollY = messagesList.getScrollY();
            // Posting to the view's queue runs the scroll after work already queued on that view.
            messagesList.postDelayed(() -> messagesList.smoothScrollBy(0, scrollTo - scrollY), 0L);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (defaultPadding == 0) {
            defaultPadding = ResourceUtils.dpToPx(context, 15);
        }
        /* Init messages from store */
        @NonNull CacheStore cacheStore = CacheStore.getInstance(context);
        // The adapter is built here, before onCreateView attaches it to the list, and a new one is
        // created on each attach.
        messagesAdapter = new MessageListAdapter(cacheStore.getMessagesByDate(), cacheStore.getSettings());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @NonNull View view = inflater.inflate(R.layout.crisp_sdk_fragment_messages, container, false);
        messagesList = view.findViewById(R.id.crisp_sdk_fragment_messages);
        messagesList.setAdapter(messagesAdapter);
        applyEdgeEffect(requireContext());
        attachScrollListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus listener is registered only between onResume and onPause, so events sent while
        // paused never reach this fragment.
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes the field listener from the old list. Its totalDy is kept and keeps accumulating
        // once the listener is added to the next view.
        detachScrollListener();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (messagesList != null) {
            // Detaching the adapter and nulling the field is what the null checks in the bus
            // handlers and scroll helpers guard against.
            messagesList.setAdapter(null);
        }
        messagesAdapter = null;
    }

    /* Update top padding to make room for the list header */
    void setTopPadding(int listHeaderHeight) {
        // The top padding is always recomputed from defaultPadding, so repeated calls do not
        // accumulate. For example, a 30 px default plus a 120 px header gives 150. The other sides
        // are kept.
        if (messagesList != null) {
            messagesList.setPadding(
                    messagesList.getPaddingLeft(),
                    defaultPadding + listHeaderHeight,
                    messagesList.getPaddingRight(),
                    messagesList.getPaddingBottom()
            );
        }
    }

    void setBottomPadding(int bottomPadding) {
        if (messagesList != null) {
            messagesList.setPadding(
                    messagesList.getPaddingLeft(),
                    messagesList.getPaddingTop(),
                    messagesList.getPaddingRight(),
                    bottomPadding
            );
            // With positive padding, the list scrolls only when its last visible position is the
            // final item, for example 19 of 20 items, so a list already at the bottom keeps that
            // item in view above the new padding. A value of -1 means nothing is visible and no
            // scroll happens. Zero padding only updates the padding.
            if (bottomPadding > 0) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
                final int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition();
                final int itemCount = layoutManager.getItemCount();
                if (lastVisibleItemIndex > -1 && (lastVisibleItemIndex >= itemCount - 1)) {
                    messagesList.smoothScrollToPosition(lastVisibleItemIndex);
                }
            }
        }
    }
}
