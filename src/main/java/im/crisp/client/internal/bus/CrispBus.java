/*
 * Routes chat events between the socket, the local cache and the UI. ChatSocket delivers
 * connection changes, errors and parsed actions through the ChatSocket.Listener callbacks, and
 * handleAction sends each action to a handler. Each handler updates the CacheStore session or
 * message cache, notifies the weakly held UI listeners, and usually emits a StorageSyncUpdateEvent
 * or an acknowledgement back through the socket once it is ready. Public setters follow the same
 * path: change the cached session, save it, then emit the matching outbound action. Five
 * java.util.Timer instances run delayed work: 6000 ms batching of session data and segments, the
 * 60000 ms wait-game offer, the typing-indicator timeout, and a 5000 ms sweep that expires stale
 * pending messages.
 */
package im.crisp.client.internal.bus;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.exception.ApiException;
import im.crisp.client.internal.exception.InvalidEmailException;
import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.ComposeEvent;
import im.crisp.client.internal.events.MessageReadAckEvent;
import im.crisp.client.internal.events.MessageReceivedEvent;
import im.crisp.client.internal.events.MessageRemovedEvent;
import im.crisp.client.internal.events.MessageSentEvent;
import im.crisp.client.internal.events.MessageUpdatedEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.events.UsersAvailableEvent;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.outgoing.ComposeSendEvent;
import im.crisp.client.internal.outgoing.HelpdeskArticleSearchEvent;
import im.crisp.client.internal.outgoing.HelpdeskArticleSuggestEvent;
import im.crisp.client.internal.outgoing.LocalReceivedMessageEvent;
import im.crisp.client.internal.outgoing.MediaAnimationListEvent;
import im.crisp.client.internal.outgoing.MessageDeliveredAcknowledge;
import im.crisp.client.internal.outgoing.MessagePendingAcknowledge;
import im.crisp.client.internal.outgoing.MessageReadAcknowledge;
import im.crisp.client.internal.outgoing.MessageSendEvent;
import im.crisp.client.internal.outgoing.MessageUpdateEvent;
import im.crisp.client.internal.outgoing.MirrorReceivedMessageEvent;
import im.crisp.client.internal.outgoing.NotificationRegisterEvent;
import im.crisp.client.internal.outgoing.SessionEventsEvent;
import im.crisp.client.internal.outgoing.SessionFeedbackRateEvent;
import im.crisp.client.internal.outgoing.SessionPurgeEvent;
import im.crisp.client.internal.outgoing.SessionSetAvatarEvent;
import im.crisp.client.internal.outgoing.SessionSetCompanyEvent;
import im.crisp.client.internal.outgoing.SessionSetDataEvent;
import im.crisp.client.internal.outgoing.SessionSetEmailEvent;
import im.crisp.client.internal.outgoing.SessionSetNicknameEvent;
import im.crisp.client.internal.outgoing.SessionSetPhoneEvent;
import im.crisp.client.internal.outgoing.SessionSetSegmentsEvent;
import im.crisp.client.internal.outgoing.StorageSyncUpdateEvent;
import im.crisp.client.internal.theme.JsonUtils;
import im.crisp.client.internal.theme.ListenerRef;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * As a ChatSocket.Listener, the bus receives onConnected, onDisconnected, onError and onAction
 * from the socket. It is registered on the socket when the first UI listener is added and
 * unregistered when the last one leaves.
 */
public final class CrispBus implements ChatSocket.Listener {

    private static final String TAG = "CrispBus";

    /**
     * Created lazily by getInstance. The constructor is public, so code that calls new CrispBus()
     * gets a separate bus with its own listeners and timers.
     */
    private static CrispBus instance;

    /**
     * Age limit for pending sent messages in the cleanup sweep. A message whose timestamp is more
     * than 30000 ms older than the sweep time is released from pending and reported through
     * onMessageExpired.
     */
    private static final int STALE_MESSAGE_MS = 30000;
    /**
     * Debounce delay shared by session data and segments. setSessionData and setSessionSegments
     * cancel the pending task and schedule a new one, so the send happens 6000 ms after the last
     * call in a burst.
     */
    private static final int SESSION_DATA_DELAY_MS = 6000; // 6 seconds
    /**
     * Used as both the initial delay and the period of the cleanup sweep, so the first check runs
     * 5000 ms after scheduling and then every 5000 ms.
     */
    private static final int CLEANUP_PERIOD_MS = 5 * 1000;
    /**
     * Delay before the game is offered.
     */
    private static final int GAME_OFFER_DELAY_MS = 60 * 1000;

    /**
     * Each entry holds its listener through a weak reference, so registering here does not keep a
     * UI object alive. Entries whose listener was collected are dropped by purgeListeners. The
     * list object is also the lock for add, remove and every dispatch.
     */
    private final ArrayList<ListenerRef<Listener>> listeners;
    /**
     * Captured once at construction. It is used for pending messages and the compose placeholder,
     * while most other methods call CacheStore.getInstance() each time.
     */
    private final CacheStore store;

    // Advanced session data

    private final JsonObject sessionData;
    /**
     * Thread for sessionDataTask. The JsonObject declared just above holds keys merged by
     * setSessionData until that task drains them, and the object itself serves as the lock for
     * merging and draining.
     */
    private final Timer sessionDataTimer;
    /**
     * The most recently scheduled drain. cancelSessionDataSending cancels it and sets it to null.
     */
    private TimerTask sessionDataTask;

    /**
     * Segments queued by setSessionSegments until segmentsTask sends them. The list is also the
     * lock for its own updates and for the drain.
     */
    private final ArrayList<String> segments;
    /**
     * Set by an OR of every replace flag received since the last drain. Once any call asks to
     * replace, the next batch is sent as a replacement even if later calls only add. The drain
     * resets it to false.
     */
    private boolean replaceSegments;
    /**
     * Each new Timer() starts its own background thread, so tasks on different timers can run at
     * the same time as each other and as socket callbacks.
     */
    private final Timer segmentsTimer;
    private TimerTask segmentsTask;

    private final Timer gameOfferTimer;
    /**
     * Pending task that sets the game state to POSSIBLE. cancelGameOffer cancels it and sets it to
     * null.
     */
    private TimerTask gameOfferTask;

    private final Timer composeTimer;
    /**
     * Task that sends a STOP into handleCompose when the typing indicator times out.
     */
    private TimerTask composeTimeoutTask;

    private final Timer cleanupTimer;
    /**
     * A null value means no sweep is running. scheduleCleanup checks this so that a second
     * repeating sweep is never started while one exists.
     */
    private TimerTask cleanupTask;

    /**
     * Returns the shared bus, creating it on the first call. Later calls return that same object.
     */
    @NonNull
    public static CrispBus getInstance() {
        if (instance == null)
            instance = new CrispBus();
        return instance;
    }

    /**
     * Only allocates the collections and timers. No socket work starts until addListener registers
     * the bus with ChatSocket.
     */
    public CrispBus() {
        listeners = new ArrayList<>();
        store = CacheStore.getInstance();

        sessionData = new JsonObject();
        sessionDataTimer = new Timer();
        segments = new ArrayList<>();
        segmentsTimer = new Timer();

        gameOfferTimer = new Timer();

        composeTimer = new Timer();
        cleanupTimer = new Timer();
    }

    /**
     * Stores an email or phone in the cached session and sends it. Returns true only if all of
     * these hold: a session exists, the type is EMAIL or PHONE, the save succeeds, and any cached
     * contact request message is removed. Any other contact type returns false and leaves the
     * session unchanged. The return value does not depend on whether the socket later becomes
     * ready.
     */
    private boolean setContact(@NonNull WebsiteSettings.ContactType contactType, @NonNull String value) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        // The contact request message is read before the session changes, so it can still be
        // passed to dispatchMessageRemoved after it is removed from the cache.
        final ChatMessage chatMessage = cacheStore.getMessage(ChatMessage.CONTACT_REQUEST_ID);

        if (sessionEvent != null) {
            final BasicEvent action;
            switch (contactType) {
                case EMAIL:
                    sessionEvent.setEmail(value);
                    action = new SessionSetEmailEvent(value);
                    break;
                case PHONE:
                    sessionEvent.setPhone(value);
                    action = new SessionSetPhoneEvent(value);
                    break;
                default:
                    action = null;
                    break;
            }

            if (action != null && cacheStore.saveSession(sessionEvent)) {
                // An existing contact request must be removed first; if removal fails the contact
                // change is not announced or sent.
                if (chatMessage == null || cacheStore.removeMessage(ChatMessage.CONTACT_REQUEST_ID)) {
                    // Listeners receive the updated session before they are told that the request
                    // message was removed.
                    dispatchSessionJoined(sessionEvent);
                    if (chatMessage != null) {
                        dispatchMessageRemoved(chatMessage);
                    }
                    // The outbound actions are sent only when the socket reports ready. If it is
                    // unavailable, the cache already holds the new contact and the method still
                    // returns true.
                    ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                        @Override
                        public void onReady(@NonNull ChatSocket instance) {
                            instance.emitAction(action);
                            // The widget-state sync follows the contact action, so storage
                            // receives the session state that includes the new email or phone.
                            instance.emitAction(StorageSyncUpdateEvent.ofState(sessionEvent.getSessionData()));
                        }

                        @Override
                        public void onUnavailable(@NonNull Throwable throwable) {
                        }
                    });
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs when the server confirms a session. The order matters: the session start message first,
     * then the replayed session messages and the synced history. The email request, notification
     * prompt, game and feedback steps come after, because they read hasVisitorMessage and
     * hasReceivedMessage, which depend on the messages cached just before.
     */
    private void handleSessionJoined(@NonNull final SessionJoinedEvent event) {
        final CacheStore cacheStore = CacheStore.getInstance();
        // The session is saved and its state synced only when initIdentityIfNeeded returns true.
        // Otherwise the event passes through without a save here.
        if (event.initIdentityIfNeeded() && cacheStore.saveSession(event)) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(StorageSyncUpdateEvent.ofState(event.getSessionData()));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
        }

        // The public API learns the session id before any message from the session is processed.
        Crisp.onSessionLoaded(event.getSessionId());

        updateSessionStartMessage();

        handleSessionMessages(event);
        handleSessionHistory(event);

        updateEmailRequestMessage();

        refreshNotificationPrompt();

        updateGameState(event);
        updateFeedbackMessage(event);

        // Both debounce tasks are scheduled after each join. Values queued earlier are drained
        // 6000 ms later if the socket is connected by then.
        scheduleSessionDataSending();
        scheduleSegmentsSending();

        // Listeners get the joined session last, after every message dispatch triggered by the
        // steps above.
        dispatchSessionJoined(event);
    }

    /**
     * Without a website id there is nothing to purge, so listeners are only told the session was
     * purged.
     */
    private void handleSessionPurgeRequest() {
        final String website = CacheStore.getInstance().getWebsite();
        if (website != null) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    // The purge action is emitted before listeners are told, so a listener that
                    // resets state runs after the request has been queued on the socket.
                    instance.emitAction(new SessionPurgeEvent(website));
                    dispatchSessionPurged();
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                    // Listeners are told even when the socket is unavailable, so the UI does not
                    // wait on the purge.
                    dispatchSessionPurged();
                }
            });
        } else {
            dispatchSessionPurged();
        }
    }

    /**
     * Logs only when a task was actually pending. Nulling the field makes repeated cancels do
     * nothing. A task that has already started its run method finishes regardless.
     */
    private void cancelSessionDataSending() {
        if (sessionDataTask != null) {
            sessionDataTask.cancel();
            sessionDataTask = null;

            Crisp.log(Logger.Level.INFO, "Crisp", "Session data sending cancelled");
        }
    }

    /**
     * Assigns a new task without cancelling the previous one. setSessionData cancels before
     * calling this; handleSessionJoined calls it directly.
     */
    private void scheduleSessionDataSending() {
        sessionDataTask = new TimerTask() {
            @Override
            public void run() {
                // An empty batch is skipped. When the socket is disconnected, the data stays in
                // sessionData until a later scheduled run finds the socket connected.
                if (!JsonUtils.isEmpty(sessionData) && ChatSocket.isConnected()) {
                    // A deep copy is sent because the shared object is cleared on the next line
                    // and filled again by later calls; copy and clear hold its lock, as the merge
                    // does, so no key merged in between is lost.
                    final JsonObject data;
                    synchronized (sessionData) {
                        data = sessionData.deepCopy();
                        JsonUtils.clear(sessionData);
                    }
                    sendSessionData(data);
                }
            }
        };
        sessionDataTimer.schedule(sessionDataTask, SESSION_DATA_DELAY_MS);

        Crisp.log(Logger.Level.INFO, "Crisp", "Session data sending scheduled");
    }

    /**
     * Merges the batch into the cached session and emits SessionSetDataEvent only after the save
     * succeeds. With no session, the drained batch is not merged or emitted. For example, a queued
     * {"plan":"pro"} is merged into the session data and then emitted as the same object.
     */
    private void sendSessionData(@NonNull final JsonObject data) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            sessionEvent.mergeData(data);
            if (cacheStore.saveSession(sessionEvent)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(new SessionSetDataEvent(data));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * Same cancel-and-log behaviour as cancelSessionDataSending, applied to the segments task.
     */
    private void cancelSegmentsSending() {
        if (segmentsTask != null) {
            segmentsTask.cancel();
            segmentsTask = null;

            Crisp.log(Logger.Level.INFO, "Crisp", "Session segments sending cancelled");
        }
    }

    /**
     * Debounced segment drain. Like the session data task, it is replaced without a cancel when
     * called from handleSessionJoined.
     */
    private void scheduleSegmentsSending() {
        segmentsTask = new TimerTask() {
            @Override
            public void run() {
                // The replace flag alone is enough to send. setSessionSegments with an empty list
                // and replace true produces a send of an empty batch with replace true, which
                // replaces the stored segments with none.
                if ((!segments.isEmpty() || replaceSegments) && ChatSocket.isConnected()) {
                    // The list is copied before clearing, since the send runs later on the socket
                    // callback; copy and clear hold its lock, as the additions do.
                    final List<String> batch;
                    final boolean replace;
                    synchronized (segments) {
                        batch = new ArrayList<>(segments);
                        replace = replaceSegments;
                        segments.clear();
                        replaceSegments = false;
                    }
                    sendSegments(batch, replace);
                }
            }
        };
        segmentsTimer.schedule(segmentsTask, SESSION_DATA_DELAY_MS);

        Crisp.log(Logger.Level.INFO, "Crisp", "Session segments sending scheduled");
    }

    /**
     * Applies the segments to the cached session and emits SessionSetSegmentsEvent only after a
     * successful save. The parameter shadows the field and holds the copied batch, not the live
     * queue.
     */
    private void sendSegments(@NonNull final List<String> segments, final boolean replace) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            sessionEvent.setSegments(segments, replace);
            if (cacheStore.saveSession(sessionEvent)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(new SessionSetSegmentsEvent(segments, replace));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * Records operator availability and stamps the current time as the last availability update.
     * The session is saved, and listeners are told only when the save succeeds.
     */
    private void handleUsersAvailable(@NonNull UsersAvailableEvent event) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            sessionEvent.setUsersAvailable(event.isAvailable());
            sessionEvent.setLastAvailable(new Date());
            if (cacheStore.saveSession(sessionEvent)) {
                dispatchSessionJoined(sessionEvent);
            }
        }
    }

    /**
     * Replays the joined session's messages through handleAction with fromStorage true, so no
     * acknowledgements or public reports are produced. A cached fingerprint becomes an update;
     * otherwise isSent chooses a sent or received replay. Example: sent read A, received read B
     * and sent unread C give sent-read [A] and received-read [B].
     */
    private void handleSessionMessages(@NonNull SessionJoinedEvent event) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final List<ChatMessage> sessionMessages = event.getMessages();
        // Each list is sized to the message count, since at most every message can land in one
        // list.
        final List<Long> receivedReadFingerprints = new ArrayList<>(sessionMessages.size());
        final List<Long> sentReadFingerprints = new ArrayList<>(sessionMessages.size());
        for (ChatMessage next : sessionMessages) {
            long fingerprint = next.getFingerprint();
            boolean isSent = next.isSent();
            if (cacheStore.containsMessage(fingerprint)) {
                handleAction(MessageUpdatedEvent.fromChatMessage(next), true);
            } else if (isSent) {
                handleAction(MessageSentEvent.fromChatMessage(next), true);
            } else {
                handleAction(MessageReceivedEvent.fromChatMessage(next), true);
            }
            if (next.isRead()) {
                if (isSent) {
                    sentReadFingerprints.add(fingerprint);
                } else {
                    receivedReadFingerprints.add(fingerprint);
                }
            }
        }
        // Read states of received messages are stored without notifying listeners. Only sent
        // messages that changed state reach listeners through onMessagesRead.
        cacheStore.updateMessageStates(receivedReadFingerprints);
        if (cacheStore.updateMessageStates(sentReadFingerprints)) {
            dispatchMessagesRead(sentReadFingerprints);
        }
    }

    /**
     * Unlike handleSessionMessages, synced messages go through onAction, which passes fromStorage
     * false. They therefore get acknowledgements, storage sync and public reports like live socket
     * events.
     */
    private void handleSessionHistory(@NonNull SessionJoinedEvent event) {
        final CacheStore cacheStore = CacheStore.getInstance();
        for (ChatMessage next : event.getSyncedMessages()) {
            if (cacheStore.containsMessage(next.getFingerprint())) {
                onAction(MessageUpdatedEvent.fromChatMessage(next));
            } else {
                onAction(MessageReceivedEvent.fromChatMessage(next));
            }
        }
    }

    /**
     * fromStorage is true when the event is replayed from storage during a session join, and false
     * when it comes from the socket.
     */
    private void handleMessageSent(@NonNull final MessageSentEvent event, final boolean fromStorage) {
        final CacheStore cacheStore = CacheStore.getInstance();
        ChatMessage chatMessage = event.toChatMessage();
        long fingerprint = chatMessage.getFingerprint();
        // Copies local fields from any cached message with the same fingerprint into the copy
        // built from the event before it is stored.
        chatMessage.mergeFrom(cacheStore.getMessage(fingerprint));
        // A replayed message that is new is added and announced as created. A live event, or a
        // replayed one that addMessage rejected, is replaced in the cache or added if absent.
        // Either way, the stored instance is re-read by fingerprint.
        if (fromStorage && cacheStore.addMessage(chatMessage)) {
            chatMessage = cacheStore.getMessage(fingerprint);
            dispatchMessageCreated(chatMessage);
        } else if (cacheStore.replaceMessage(chatMessage, true) || cacheStore.addMessage(chatMessage)) {
            chatMessage = cacheStore.getMessage(fingerprint);
        }
        // A non-null result means a pending message was released and is now delivered. A message
        // that was not pending yields nothing to dispatch.
        final ChatMessage dbChatMessage = cacheStore.releasePendingMessage(chatMessage, true);
        if (dbChatMessage != null) {
            dispatchMessageDelivered(dbChatMessage);
            if (!fromStorage) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofMessage(dbChatMessage));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                // Only live events reach Crisp.onMessageSent, so replayed history is not reported
                // again each time a session is joined.
                reportMessageSent(dbChatMessage);
            }
        }
        // Stops the cleanup sweep once no pending message remains, so the timer does not keep
        // running with nothing to expire.
        if (store.getPendingMessages().isEmpty()) {
            cancelCleanup();
        }
    }

    /**
     * Does nothing for a fingerprint that is not cached. A pending message treats the update as
     * delivery confirmation. Otherwise the new content is applied only when its payload class maps
     * to the same content type as the cached message.
     */
    private void handleMessageUpdated(@NonNull MessageUpdatedEvent event, boolean fromStorage) {
        final CacheStore cacheStore = CacheStore.getInstance();
        long fingerprint = event.getFingerprint();
        final ChatMessage chatMessage = cacheStore.getMessage(fingerprint);
        if (chatMessage != null) {
            if (cacheStore.isPendingMessage(fingerprint)) {
                ChatMessage dbChatMessage = cacheStore.releasePendingMessage(chatMessage, true);
                if (dbChatMessage != null) {
                    if (!fromStorage) {
                        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                            @Override
                            public void onReady(@NonNull ChatSocket instance) {
                                // The delivered acknowledgement and the storage sync are emitted
                                // only for live socket events, never for replays.
                                instance.emitAction(new MessageDeliveredAcknowledge(dbChatMessage));
                                instance.emitAction(StorageSyncUpdateEvent.ofMessage(dbChatMessage));
                            }

                            @Override
                            public void onUnavailable(@NonNull Throwable throwable) {
                            }
                        });
                        reportMessageReceived(dbChatMessage);
                    }
                    dispatchMessageDelivered(dbChatMessage);
                }
                // The sweep is stopped as soon as this release leaves the pending set empty.
                if (store.getPendingMessages().isEmpty()) {
                    cancelCleanup();
                }
            } else {
                ContentPayload newPayload = event.getContent();
                // An update whose payload maps to a different content type than the cached message
                // is dropped without any dispatch.
                ChatMessage.ContentType newType = ChatMessage.ContentType.CLASS_TO_TYPE.get(newPayload.getClass());
                if (newType == chatMessage.getType()) {
                    chatMessage.setContent(newPayload);
                    if (cacheStore.replaceMessage(chatMessage, false)) {
                        if (!fromStorage) {
                            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                                @Override
                                public void onReady(@NonNull ChatSocket instance) {
                                    instance.emitAction(new MessageDeliveredAcknowledge(chatMessage));
                                    instance.emitAction(StorageSyncUpdateEvent.ofMessage(chatMessage));
                                }

                                @Override
                                public void onUnavailable(@NonNull Throwable throwable) {
                                }
                            });
                            reportMessageReceived(chatMessage);
                        }
                        // Listeners are notified for both replayed and live updates. Only the
                        // socket echo and the public report depend on fromStorage.
                        dispatchMessageUpdated(chatMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the server's read acknowledgement. Listeners and storage sync are triggered only
     * when updateMessageStates reports a change, and the sync is skipped when none of the
     * fingerprints resolve to cached messages.
     */
    private void handleMessagesAcknowledged(@NonNull MessageReadAckEvent event) {
        final CacheStore cacheStore = CacheStore.getInstance();
        List<Long> fingerprints = event.getFingerprints();
        if (cacheStore.updateMessageStates(fingerprints)) {
            dispatchMessagesRead(fingerprints);
            final List<ChatMessage> chatMessages = cacheStore.getMessagesByIds(fingerprints);
            if (!chatMessages.isEmpty()) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofMessages(chatMessages));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * For live events, a pending acknowledgement is emitted before the message is stored. When
     * addMessage returns false, only that pending acknowledgement has been sent and nothing is
     * dispatched.
     */
    private void handleMessageReceived(@NonNull MessageReceivedEvent event, boolean fromStorage) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final ChatMessage chatMessage = event.toChatMessage();
        if (!fromStorage) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(new MessagePendingAcknowledge(chatMessage));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
        }
        if (cacheStore.addMessage(chatMessage)) {
            dispatchMessageReceived(chatMessage);
            if (!fromStorage) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(new MessageDeliveredAcknowledge(chatMessage));
                        instance.emitAction(StorageSyncUpdateEvent.ofMessage(chatMessage));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                reportMessageReceived(chatMessage);
                // A new operator message updates the widget state and withdraws any game offer
                // through updateStateAfterMessage.
                updateStateAfterMessage(chatMessage);
                // A received message ends the typing indicator: STOP removes the compose
                // placeholder and cancels its timeout.
                handleCompose(ComposeEvent.createStop());
            }
        }
    }

    /**
     * Stores a locally created message and, if it is new, announces it, reports it and emits a
     * MirrorReceivedMessageEvent plus a storage sync. Returns whether the message was stored;
     * pushLocalMessages uses this to collect fingerprints for its read acknowledgement.
     */
    private boolean handleMessageCreated(@NonNull final ChatMessage chatMessage) {
        boolean isSaved = CacheStore.getInstance().addMessage(chatMessage);
        if (isSaved) {
            dispatchMessageReceived(chatMessage);
            reportMessageReceived(chatMessage);
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(MirrorReceivedMessageEvent.fromChatMessage(chatMessage));
                    instance.emitAction(StorageSyncUpdateEvent.ofMessage(chatMessage));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
            updateStateAfterMessage(chatMessage);
        }
        return isSaved;
    }

    /**
     * Does nothing unless the fingerprint is cached and its removal succeeds.
     */
    private void handleMessageRemoved(@NonNull MessageRemovedEvent event) {
        final CacheStore cacheStore = CacheStore.getInstance();
        long fingerprint = event.getFingerprint();
        final ChatMessage chatMessage = cacheStore.getMessage(fingerprint);
        if (chatMessage != null && cacheStore.removeMessage(fingerprint)) {
            // The removed flag is set on the detached instance, so listeners and the storage sync
            // both see it marked as removed.
            chatMessage.setRemoved(true);
            dispatchMessageRemoved(chatMessage);
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(StorageSyncUpdateEvent.ofMessage(chatMessage));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
        }
    }

    /**
     * Runs after an operator message is stored. The dirty flag limits the save, dispatch and sync
     * to cases where the operator changed or the widget was closed. Example: a message from the
     * current operator while the widget is open saves nothing. The game handling below runs either
     * way.
     */
    private void updateStateAfterMessage(@NonNull final ChatMessage chatMessage) {
        boolean dirty = false;
        CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        if (session != null) {
            final WidgetState widgetState = session.getSessionData();

            Sender sender = chatMessage.getSender();
            if (!sender.equals(widgetState.getOperator())) {
                widgetState.setOperator(sender);
                dirty = true;
            }
            if (widgetState.isClosed()) {
                widgetState.setClosed(false);
                dirty = true;
            }
            // A possible game is cleared through setGameState, which saves separately and removes
            // the game message. Otherwise any scheduled offer is cancelled.
            if (widgetState.isGamePossible()) {
                setGameState(null);
            } else {
                cancelGameOffer();
            }
            if (dirty && cacheStore.saveSession(session)) {
                dispatchSessionJoined(session);
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * Writes the game state, saves, notifies and syncs. After a successful save, POSSIBLE adds or
     * refreshes the game message, and null or any other state removes it. This also runs on the
     * game offer timer thread when the offer fires.
     */
    private void setGameState(@Nullable WidgetState.Intent.GameState gameState) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        if (session != null) {
            final WidgetState widgetState = session.getSessionData();
            widgetState.setGame(gameState);
            if (cacheStore.saveSession(session)) {
                dispatchSessionJoined(session);
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                if (gameState == WidgetState.Intent.GameState.POSSIBLE) {
                    showGameMessage();
                } else {
                    removeGameMessage();
                }
            }
        }
    }

    private void cancelGameOffer() {
        if (gameOfferTask != null) {
            gameOfferTask.cancel();
            gameOfferTask = null;
        }
    }

    /**
     * Cancels any earlier offer first, so only the latest call's 60000 ms countdown can fire.
     */
    private void scheduleGameOffer() {
        cancelGameOffer();
        gameOfferTask = new TimerTask() {
            @Override
            public void run() {
                setGameState(WidgetState.Intent.GameState.POSSIBLE);
            }
        };
        gameOfferTimer.schedule(gameOfferTask, GAME_OFFER_DELAY_MS);
    }

    /**
     * Acts only when the widget has no feedback state yet. It sets DEFAULT, saves, syncs, and then
     * adds the feedback message. Repeated requests after that change nothing.
     */
    private void handleFeedbackRequest() {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        final WidgetState widgetState = session != null ? session.getSessionData() : null;
        if (widgetState != null && !widgetState.hasFeedback()) {
            widgetState.setFeedback(WidgetState.Intent.FeedbackType.DEFAULT);
            if (cacheStore.saveSession(session)) {
                dispatchSessionJoined(session);
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                ChatMessage chatMessage = ChatMessage.createFeedbackMessage();
                if (chatMessage != null && cacheStore.addMessage(chatMessage)) {
                    dispatchMessageReceived(chatMessage);
                }
            }
        }
    }

    /**
     * Runs when the server confirms a rating. setFeedbackType removes the feedback message, and
     * the submitted-feedback message is added in its place only when that state was saved.
     */
    private void handleFeedbackRated() {
        if (setFeedbackType(WidgetState.Intent.FeedbackType.SUBMITTED)) {
            final ChatMessage message = ChatMessage.createFeedbackSubmittedMessage();
            if (message != null && CacheStore.getInstance().addMessage(message)) {
                dispatchMessageReceived(message);
            }
        }
    }

    /**
     * Returns true only when the session exists and was saved; the feedback message is removed in
     * that case.
     */
    private boolean setFeedbackType(@NonNull WidgetState.Intent.FeedbackType feedbackType) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        if (session != null) {
            final WidgetState widgetState = session.getSessionData();
            widgetState.setFeedback(feedbackType);
            if (cacheStore.saveSession(session)) {
                dispatchSessionJoined(session);
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                ChatMessage chatMessage = cacheStore.getMessage(ChatMessage.FEEDBACK_ID);
                if (chatMessage != null && cacheStore.removeMessage(ChatMessage.FEEDBACK_ID)) {
                    dispatchMessageRemoved(chatMessage);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reached from onError for an invalid email format. It sets the alert in the cached session
     * and syncs it, and dispatches no error to listeners.
     */
    private void handleEmailInvalid() {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        if (session != null) {
            session.showEmailInvalidAlert();
            if (cacheStore.saveSession(session)) {
                dispatchSessionJoined(session);
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(session.getSessionData()));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * The message is rebuilt on every call; a null result from the factory leaves the cache
     * untouched. The else branch refreshes the existing message only when operators exist and it
     * is already cached.
     */
    private void updateSessionStartMessage() {
        final CacheStore cacheStore = CacheStore.getInstance();

        final ChatMessage message = ChatMessage.createSessionStartMessage();

        // When there are no operators, addMessage is tried even if the message exists and then only
        // succeeds if it was missing.
        if (cacheStore.getOperators().isEmpty() || !cacheStore.containsMessage(ChatMessage.SESSION_START_ID)) {
            if (message != null && cacheStore.addMessage(message)) {
                dispatchMessageReceived(message);
            }
        } else {
            if (message != null && cacheStore.replaceMessage(message, false)) {
                dispatchMessageUpdated(message);
            }
        }
    }

    /**
     * Runs only after the visitor has written. The factory's result decides the outcome: a message
     * means add or refresh, null means remove any cached request.
     */
    private void updateEmailRequestMessage() {
        final CacheStore cacheStore = CacheStore.getInstance();

        if (cacheStore.hasVisitorMessage()) {
            final ChatMessage message = ChatMessage.createEmailRequestMessage();

            if (message != null) { // should be added / updated
                final ChatMessage optionalMessage = cacheStore.getMessage(ChatMessage.CONTACT_REQUEST_ID);
                message.mergeFrom(optionalMessage);
                // A refresh is done as remove then add, carrying merged fields from the old
                // message. If the removal fails, nothing is added or dispatched.
                if (optionalMessage != null && cacheStore.removeMessage(ChatMessage.CONTACT_REQUEST_ID)) {
                    // update
                    if (cacheStore.addMessage(message)) {
                        dispatchMessageUpdated(message);
                    }
                } else if (optionalMessage == null) {
                    // add
                    if (cacheStore.addMessage(message)) {
                        dispatchMessageReceived(message);
                    }
                }
            } else { // removed
                final ChatMessage optionalMessage = cacheStore.getMessage(ChatMessage.CONTACT_REQUEST_ID);
                if (optionalMessage != null && cacheStore.removeMessage(ChatMessage.CONTACT_REQUEST_ID)) {
                    dispatchMessageRemoved(optionalMessage);
                }
            }
        }
    }

    /**
     * Nothing changes unless the wait game is on and the visitor has written; an operator reply
     * withdraws or cancels the offer.
     */
    private void updateGameState(@NonNull SessionJoinedEvent session) {
        CacheStore cacheStore = CacheStore.getInstance();
        SettingsEvent settings = cacheStore.getSettings();
        boolean isWaitGame = settings != null && settings.isWaitGame();
        boolean hasVisitorMessage = cacheStore.hasVisitorMessage();
        if (isWaitGame && hasVisitorMessage) {
            // When a game is already possible and no operator has replied, the message is shown at
            // once instead of waiting another 60000 ms.
            boolean gamePossible = session.getSessionData().isGamePossible();
            boolean hasOperatorMessage = cacheStore.hasReceivedMessage();
            if (!hasOperatorMessage) {
                if (gamePossible) {
                    showGameMessage();
                } else {
                    scheduleGameOffer();
                }
            } else if (gamePossible) {
                setGameState(null);
            } else {
                cancelGameOffer();
            }
        }
    }

    /**
     * Same remove then add pattern as the email request, at GAME_ID.
     */
    private void showGameMessage() {
        final CacheStore cacheStore = CacheStore.getInstance();
        // A null from the factory leaves any cached game message unchanged.
        final ChatMessage chatMessage = ChatMessage.createGameMessage();
        if (chatMessage != null) {
            final ChatMessage optionalMessage = cacheStore.getMessage(ChatMessage.GAME_ID);
            chatMessage.mergeFrom(optionalMessage);
            if (optionalMessage != null && cacheStore.removeMessage(ChatMessage.GAME_ID)) {
                // update
                if (cacheStore.addMessage(chatMessage)) {
                    dispatchMessageUpdated(chatMessage);
                }
            } else if (optionalMessage == null) {
                // add
                if (cacheStore.addMessage(chatMessage)) {
                    dispatchMessageReceived(chatMessage);
                }
            }
        }
    }

    /**
     * Announces removal only when a cached game message existed and was removed.
     */
    private void removeGameMessage() {
        final ChatMessage chatMessage = CacheStore.getInstance().getMessage(ChatMessage.GAME_ID);

        if (chatMessage != null && CacheStore.getInstance().removeMessage(ChatMessage.GAME_ID)) {
            dispatchMessageRemoved(chatMessage);
        }
    }

    /**
     * The DEFAULT feedback state adds or refreshes the feedback message by remove then add. Any
     * other state removes it. This keeps the message consistent with the session state on each
     * join.
     */
    private void updateFeedbackMessage(@NonNull SessionJoinedEvent session) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final ChatMessage optionalMessage = cacheStore.getMessage(ChatMessage.FEEDBACK_ID);

        if (session.getSessionData().isFeedbackDefault()) {
            // Feedback message add or update
            final ChatMessage feedbackMessage = ChatMessage.createFeedbackMessage();
            if (feedbackMessage != null) {
                feedbackMessage.mergeFrom(optionalMessage);
                if (optionalMessage != null
                        && cacheStore.removeMessage(ChatMessage.FEEDBACK_ID)) {
                    // update
                    if (cacheStore.addMessage(feedbackMessage)) {
                        dispatchMessageUpdated(feedbackMessage);
                    }
                } else if (optionalMessage == null) {
                    // add
                    if (cacheStore.addMessage(feedbackMessage)) {
                        dispatchMessageReceived(feedbackMessage);
                    }
                }
            }
        } else {
            if (optionalMessage != null && cacheStore.removeMessage(ChatMessage.FEEDBACK_ID)) {
                dispatchMessageRemoved(optionalMessage);
            }
        }
    }

    private void handleCompose(@NonNull ComposeEvent event) {
        ComposeEvent.ComposeType composeType = event.getType();
        boolean isExpired = event.isExpired();

        // The typing placeholder always uses the fixed COMPOSE_ID. The containsMessage check keeps
        // a repeated START from adding a second one; the repeat only restarts the timeout.
        final long fingerprint = ChatMessage.COMPOSE_ID;
        ChatMessage composeMessage;
        switch (composeType) {
            case START:
                // Only a START that is not expired adds the placeholder at COMPOSE_ID and restarts
                // the timeout; the break below sits inside this branch on purpose.
                if (!isExpired) {
                    if (!store.containsMessage(fingerprint)) {
                        final ChatMessage message = ChatMessage.createComposeMessage();
                        if (store.addMessage(message)) {
                            dispatchMessageReceived(message);
                        }
                    }
                    // Example: a START with 4000 ms remaining schedules a STOP 4000 ms later,
                    // unless another START arrives first and reschedules it.
                    scheduleComposeTimeout(event.getRemainingMillis());
                    break;
                }
            // A START that is expired falls through to this case, so it removes the typing
            // placeholder instead of adding one.
            case STOP:
                if ((composeMessage = store.getMessage(fingerprint)) != null
                        && store.removeMessage(fingerprint)) {
                    dispatchMessageRemoved(composeMessage);
                    // The timeout is cancelled only when a placeholder was actually removed.
                    cancelComposeTimeout();
                    break;
                }
                break;
        }
    }

    private void cancelComposeTimeout() {
        if (composeTimeoutTask != null) {
            composeTimeoutTask.cancel();
            composeTimeoutTask = null;
        }
    }

    /**
     * The scheduled STOP runs handleCompose on the compose timer thread, so the resulting removal
     * dispatch reaches listeners on that thread.
     */
    private void scheduleComposeTimeout(long delayMs) {
        cancelComposeTimeout();
        composeTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleCompose(ComposeEvent.createStop());
            }
        };
        composeTimer.schedule(composeTimeoutTask, delayMs);
    }

    /**
     * Does nothing while a sweep exists. Otherwise it starts a repeating check every 5000 ms that
     * releases pending messages past the 30000 ms age limit.
     */
    private void scheduleCleanup() {
        if (cleanupTask == null) {
            cleanupTask = new TimerTask() {
                @Override
                public void run() {
                    Date now = new Date();
                    boolean hasPending = false;

                    // The pending list is copied because releasePendingMessage removes entries
                    // from it during the loop.
                    List<ChatMessage> pendingMessages = new ArrayList<>(store.getPendingMessages());

                    for (ChatMessage message : pendingMessages) {
                        // Example: a pending message stamped 31000 ms before the sweep has age
                        // 31000, which is above 30000, so it is released and reported as expired.
                        // At 29000 ms it stays pending and keeps the sweep alive.
                        long age = now.getTime() - message.getTimestamp().getTime();
                        if (age > STALE_MESSAGE_MS) {
                            // Null when the message went meanwhile (removed, or confirmed and
                            // released).
                            ChatMessage removed = store.releasePendingMessage(message, false);
                            if (removed != null) {
                                dispatchMessageExpired(removed);
                            }
                        } else {
                            hasPending = true;
                        }
                    }

                    // The sweep stops itself when no younger pending message remains, including
                    // when the pending list was already empty.
                    if (!hasPending) {
                        cancelCleanup();
                    }
                }
            };
            cleanupTimer.schedule(cleanupTask, CLEANUP_PERIOD_MS, CLEANUP_PERIOD_MS);
        }
    }


    private void cancelCleanup() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }


    /**
     * Registers the bus on the socket. If the socket is unavailable, onError receives an
     * ApiException whose runnable repeats this registration, and since it is not an
     * InvalidEmailException it reaches listeners through onFailure.
     */
    private void registerSocketListener() {
        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
            @Override
            public void onReady(@NonNull ChatSocket chatSocket) {
                chatSocket.addListener(CrispBus.this);
            }

            @Override
            public void onUnavailable(@NonNull Throwable ignored) {
                // Report the failure with a way to retry the registration
                CrispBus.this.onError(new ApiException(new Runnable() {
                    @Override
                    public void run() {
                        registerSocketListener();
                    }
                }));
            }
        });
    }

    /**
     * Removes entries whose listener was garbage collected. Every dispatch method calls it under
     * the listeners lock before iterating, and it relies on that lock because it changes the list.
     */
    private void purgeListeners() {
        Iterator<ListenerRef<Listener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            // ListenerRef is read here as a WeakReference, and get() returns null once its
            // listener has been collected.
            WeakReference<Listener> ref = iter.next();
            if (ref.get() == null) {
                iter.remove();
            }
        }
    }

    /**
     * Each dispatch method uses this pattern: lock the list, purge dead entries, then call the
     * callback on each remaining listener, synchronously on the calling thread.
     */
    private void dispatchConnected() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onConnect();
            }
        }
    }

    private void dispatchDisconnected() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onDisconnect();
            }
        }
    }

    private void dispatchError(Throwable throwable) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onFailure(throwable);
            }
        }
    }

    private void dispatchSettings(SettingsEvent settingsEvent) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onSettings(settingsEvent);
            }
        }
    }

    /**
     * Called from most session mutations, so listeners receive the same cached SessionJoinedEvent
     * object after each saved change.
     */
    private void dispatchSessionJoined(SessionJoinedEvent sessionEvent) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onSessionJoined(sessionEvent);
            }
        }
    }

    private void dispatchSessionPurged() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onSessionPurged();
            }
        }
    }

    private void dispatchMessageCreated(ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessageCreated(chatMessage);
            }
        }
    }

    private void dispatchMessageDelivered(ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessageDelivered(chatMessage);
            }
        }
    }

    /**
     * Called only from the cleanup sweep, so listeners receive onMessageExpired on the cleanup
     * timer thread.
     */
    private void dispatchMessageExpired(ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessageExpired(chatMessage);
            }
        }
    }

    /**
     * The list passed on is the caller's list, either the server acknowledgement or the sent-read
     * fingerprints gathered during a session replay.
     */
    private void dispatchMessagesRead(List<Long> fingerprints) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessagesRead(fingerprints);
            }
        }
    }

    private void dispatchMessageReceived(ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessageReceived(chatMessage);
            }
        }
    }

    private void dispatchMessageUpdated(@NonNull ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessageUpdated(chatMessage);
            }
        }
    }

    private void dispatchMessageRemoved(ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onMessageRemoved(chatMessage);
            }
        }
    }

    private void dispatchScrollToBottom() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onScrollToBottom();
            }
        }
    }

    private void dispatchUploadUrl(UploadUrlEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onUploadUrl(event);
            }
        }
    }

    private void dispatchToggleMedia(boolean fromButton) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onToggleMedia(fromButton);
            }
        }
    }

    private void dispatchSmileySelected(@NonNull ChatEvent smiley) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onSmileySelected(smiley);
            }
        }
    }

    private void dispatchAnimationList(AnimationListEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onAnimationList(event);
            }
        }
    }

    private void dispatchAnimationPayload(AnimationPayload animation) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onAnimationPayload(animation);
            }
        }
    }

    private void dispatchAnimationFailed() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onAnimationFailed();
            }
        }
    }

    private void dispatchToggleFeedback(boolean fromButton) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onToggleFeedback(fromButton);
            }
        }
    }

    private void dispatchOpenHelpdesk() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onOpenHelpdesk();
            }
        }
    }

    private void dispatchArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary summary) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onArticleSummary(summary);
            }
        }
    }

    private void dispatchArticleSuggested(ArticleSuggestEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onArticleSuggested(event);
            }
        }
    }

    private void dispatchArticleSearched(ArticleSearchEvent event) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onArticleSearched(event);
            }
        }
    }

    private void dispatchChannels(@NonNull List<ContactChannels.Channel> channels) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onChannels(channels);
            }
        }
    }

    private void dispatchAcceptNotifications() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onAcceptNotifications();
            }
        }
    }

    private void dispatchOpenGame() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onOpenGame();
            }
        }
    }

    private void dispatchCloseChannels() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onCloseChannels();
            }
        }
    }

    private void dispatchOpenWebView(@NonNull String title, @NonNull String url) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onOpenWebView(title, url);
            }
        }
    }

    private void dispatchDeclineNotifications() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onDeclineNotifications();
            }
        }
    }

    private void dispatchFilePayload(@NonNull FilePayload payload) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onFilePayload(payload);
            }
        }
    }

    private void dispatchCloseGallery() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onCloseGallery();
            }
        }
    }

    private void dispatchContactType(@NonNull WebsiteSettings.ContactType contactType) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onContactType(contactType);
            }
        }
    }

    private void dispatchScrollToMessage(@NonNull ChatMessage chatMessage) {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onScrollToMessage(chatMessage);
            }
        }
    }

    private void dispatchCloseGame() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onCloseGame();
            }
        }
    }

    private void dispatchCloseWebView() {
        synchronized (listeners) {
            purgeListeners();
            for (WeakReference<Listener> ref : listeners) {
                ref.get().onCloseWebView();
            }
        }
    }

    /**
     * toExternalMessage can return null, and such messages are not reported to
     * Crisp.onMessageSent.
     */
    private void reportMessageSent(@NonNull ChatMessage chatMessage) {
        final Message message = chatMessage.toExternalMessage();
        if (message != null) {
            Crisp.onMessageSent(message);
        }
    }

    /**
     * Same null rule as reportMessageSent, applied to Crisp.onMessageReceived.
     */
    private void reportMessageReceived(@NonNull ChatMessage chatMessage) {
        final Message message = chatMessage.toExternalMessage();
        if (message != null) {
            Crisp.onMessageReceived(message);
        }
    }

    /**
     * Each typed setter wraps one key in a new JsonObject and queues it through setSessionData, so
     * it also always returns true.
     */
    public boolean setSessionBoolean(@NonNull String key, boolean value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return setSessionData(data);
    }

    public boolean setSessionInt(@NonNull String key, int value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return setSessionData(data);
    }

    public boolean setSessionString(@NonNull String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return setSessionData(data);
    }

    /**
     * Debounces session data: cancel the pending drain, merge the keys into the shared object
     * under its lock, then schedule a new drain. Example: setSessionInt("a",1) followed 2000 ms
     * later by setSessionString("b","x") sends one SessionSetDataEvent {"a":1,"b":"x"} about 6000
     * ms after the second call. It returns true before anything is sent.
     */
    public boolean setSessionData(@NonNull JsonObject data) {
        cancelSessionDataSending();

        Crisp.log(
                Logger.Level.INFO,
                "Crisp",
                "Adding session data" +
                        (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + data : "") +
                        "..."
        );

        synchronized (sessionData) {
            JsonUtils.merge(data, sessionData);
        }
        scheduleSessionDataSending();

        return true;
    }

    /**
     * Debounces segments like setSessionData. Example: adding ["a"], then replacing with ["b"],
     * then adding ["c"] leaves [b, c] with the replace flag still true, so one replacement of [b,
     * c] is sent.
     */
    public boolean setSessionSegments(@NonNull List<String> newSegments, boolean replace) {
        cancelSegmentsSending();

        Crisp.log(
                Logger.Level.INFO,
                "Crisp",
                (replace ? "Setting" : "Adding") + " session segments" +
                        (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ": " + newSegments : "") +
                        "..."
        );

        synchronized (segments) {
            replaceSegments |= replace;
            if (replace) {
                segments.clear();
            }
            segments.addAll(newSegments);
        }
        scheduleSegmentsSending();

        return true;
    }

    /**
     * Sent straight to the socket without touching the cache. If the socket is unavailable, the
     * events are not sent.
     */
    public void pushSessionEvents(@NonNull final List<SessionEvent> sessionEvents) {
        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
            @Override
            public void onReady(@NonNull ChatSocket instance) {
                instance.emitAction(new SessionEventsEvent(sessionEvents));
            }

            @Override
            public void onUnavailable(@NonNull Throwable throwable) {
            }
        });
    }

    /**
     * Saves the avatar on the cached session and emits it. Returns false when no session exists or
     * the save fails, and true otherwise whether or not the socket becomes ready.
     */
    public boolean setUserAvatar(@NonNull final URL avatar) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            sessionEvent.setAvatar(avatar);
            if (cacheStore.saveSession(sessionEvent)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(new SessionSetAvatarEvent(avatar));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Same save-then-emit pattern as setUserAvatar, with SessionSetCompanyEvent.
     */
    public boolean setUserCompany(@NonNull final Company company) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            sessionEvent.setCompany(company);
            if (cacheStore.saveSession(sessionEvent)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(new SessionSetCompanyEvent(company));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Routes through setContact, which also removes any cached contact request message.
     */
    public boolean setUserEmail(@NonNull String emailAddress) {
        return setContact(WebsiteSettings.ContactType.EMAIL, emailAddress);
    }

    public boolean setUserPhone(@NonNull String phoneNumber) {
        return setContact(WebsiteSettings.ContactType.PHONE, phoneNumber);
    }

    /**
     * Same save-then-emit pattern as setUserAvatar, with SessionSetNicknameEvent.
     */
    public boolean setUserNickname(@NonNull final String nickname) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            sessionEvent.setNickname(nickname);
            if (cacheStore.saveSession(sessionEvent)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(new SessionSetNicknameEvent(nickname));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Builds local messages attributed to the session's most recent operator, or with a null
     * sender when there is none. Contents that fromContent cannot convert, and messages that are
     * not stored, are skipped. The fingerprints of the stored ones go out in a single
     * MessageReadAcknowledge, which is not sent when nothing was stored.
     */
    public void pushLocalMessages(@NonNull List<Content> contents) {
        CacheStore cacheStore = CacheStore.getInstance();
        SessionJoinedEvent sessionEvent = cacheStore.getSession();
        Operator specificOperator = sessionEvent != null ? sessionEvent.getMostRecentOperator() : null;
        Sender sender = specificOperator != null ? Sender.fromOperator(specificOperator) : null;
        final List<Long> fingerprints = new ArrayList<>(contents.size());
        ChatMessage message;
        for (Content next : contents) {
            if ((message = ChatMessage.fromContent(next, sender)) != null && handleMessageCreated(message)) {
                fingerprints.add(message.getFingerprint());
            }
        }

        if (!fingerprints.isEmpty()) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(new MessageReadAcknowledge(fingerprints));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
        }
    }

    public void notifyOpenHelpdesk() {
        dispatchOpenHelpdesk();
    }

    public void notifyArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary summary) {
        dispatchArticleSummary(summary);
    }

    /**
     * The token is sent only when notifications are enabled on the device and in the cached
     * settings; otherwise a warning is logged and nothing is emitted.
     */
    public void sendNotificationToken(@NonNull Context context, @NonNull final String tokenFcm) {
        if (CrispNotificationClient.areNotificationsEnabled(context)
                && CacheStore.getInstance().isNotificationEnabled()) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(new NotificationRegisterEvent(tokenFcm));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
        } else {
            Crisp.log(
                    Logger.Level.WARN,
                    "Crisp",
                    "Abort FCM token sending, notifications are disabled or permission is denied"
            );
        }
    }

    /**
     * isActive chooses between a START and a STOP typing event; the excerpt is passed through
     * unchanged and may be null.
     */
    public void sendCompose(@Nullable final String excerpt, final boolean isActive) {
        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
            @Override
            public void onReady(@NonNull ChatSocket instance) {
                instance.emitAction(new ComposeSendEvent(
                        excerpt,
                        isActive ? ComposeSendEvent.ComposeType.START : ComposeSendEvent.ComposeType.STOP
                ));
            }

            @Override
            public void onUnavailable(@NonNull Throwable throwable) {
            }
        });
    }

    /**
     * Saves and syncs the nickname in the widget state without notifying listeners.
     */
    public void updateStateNickname(@Nullable final String nickname) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        if (session != null) {
            final WidgetState widgetState = session.getSessionData();
            widgetState.setNickname(nickname);
            if (cacheStore.saveSession(session)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
            }
        }
    }

    /**
     * An unchanged position returns without saving or syncing.
     */
    public void setScrollTop(int scrollTop) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent session = cacheStore.getSession();
        if (session != null) {
            final WidgetState widgetState = session.getSessionData();
            if (scrollTop != widgetState.getScrollPosition()) {
                widgetState.setScroll(scrollTop);
                if (cacheStore.saveSession(session)) {
                    ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                        @Override
                        public void onReady(@NonNull ChatSocket instance) {
                            instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                        }

                        @Override
                        public void onUnavailable(@NonNull Throwable throwable) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true once the session exists and the message is cached, whatever happens to the
     * socket later. Before the visitor's first message, the cached local messages are captured and
     * emitted ahead of it as LocalReceivedMessageEvent actions.
     */
    public boolean sendMessage(@NonNull final ChatMessage chatMessage) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final boolean hasVisitorMessage = cacheStore.hasVisitorMessage();
        final boolean isFirstVisitorMessage = !hasVisitorMessage;
        final List<ChatMessage> unstacked = !hasVisitorMessage ? cacheStore.getLocalMessages() : Collections.emptyList();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null && cacheStore.addMessage(chatMessage)) {
            final ChatMessage dbChatMessage = cacheStore.getMessage(chatMessage.getFingerprint());
            // The sweep starts before the socket is requested, so it runs even when onUnavailable
            // fires.
            scheduleCleanup();
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    if (!unstacked.isEmpty()) {
                        for (ChatMessage unstackedChat : unstacked) {
                            instance.emitAction(LocalReceivedMessageEvent.fromChatMessage(unstackedChat));
                        }
                    }
                    // The instance re-read from the store is sent and dispatched, not the caller's
                    // object.
                    instance.emitAction(MessageSendEvent.fromMessage(dbChatMessage, sessionEvent.getSessionId()));
                    dispatchMessageCreated(dbChatMessage);
                    if (isFirstVisitorMessage) {
                        // isFirstVisitorMessage holds only for the visitor's first message, so the
                        // session save, the state sync and the request message below happen once
                        // per session.
                        if (cacheStore.saveSession(sessionEvent)) {
                            dispatchSessionJoined(sessionEvent);
                            instance.emitAction(StorageSyncUpdateEvent.ofState(sessionEvent.getSessionData()));
                            // Added only if the factory returns a message and the store accepts
                            // it; this happens at most once per session through the first-message
                            // branch.
                            final ChatMessage emailRequestMessage = ChatMessage.createEmailRequestMessage();
                            if (emailRequestMessage != null && cacheStore.addMessage(emailRequestMessage)) {
                                dispatchMessageReceived(emailRequestMessage);
                            }
                        }
                        refreshNotificationPrompt();
                        SettingsEvent settings = cacheStore.getSettings();
                        boolean isWaitGame = settings != null && settings.isWaitGame();
                        boolean hasOperatorMessage = cacheStore.hasReceivedMessage();
                        // When the wait game is on and no operator has answered, the game prompt is
                        // armed to appear after 60000 ms.
                        if (isWaitGame && !hasOperatorMessage) {
                            scheduleGameOffer();
                        }
                    }
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Marks the message pending with a fresh timestamp, so its 30000 ms expiry age restarts from
     * now. Unlike sendMessage, the cleanup sweep starts only when the socket reports ready.
     * Returns true once the cache accepts the replacement.
     */
    public boolean resendMessage(@NonNull final ChatMessage chatMessage) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        chatMessage.setPending(true);
        chatMessage.setTimestamp(new Date());
        if (sessionEvent != null && cacheStore.replaceMessage(chatMessage, false)) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    scheduleCleanup();
                    instance.emitAction(MessageSendEvent.fromMessage(chatMessage, sessionEvent.getSessionId()));
                    dispatchMessageCreated(chatMessage);
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Always resends: the edit is marked pending and emitted as MessageUpdateEvent.
     */
    public boolean updateMessage(final long fingerprint, @NonNull final ContentPayload payload) {
        return updateMessageContent(fingerprint, payload, true);
    }

    /**
     * The new payload must be the exact class of the cached content, or false is returned
     * unchanged. With resend false, the edit is stored locally without marking it pending,
     * starting the sweep or emitting anything.
     */
    public boolean updateMessageContent(final long fingerprint, @NonNull final ContentPayload payload, boolean resend) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final ChatMessage chatMessage = cacheStore.getMessage(fingerprint);
        if (chatMessage != null && chatMessage.getContent().getClass().equals(payload.getClass())) {
            chatMessage.setContent(payload);
            if (resend) {
                chatMessage.setPending(true);
                chatMessage.setTimestamp(new Date());
            }
            if (cacheStore.updateMessage(chatMessage, false, resend)) {
                if (resend) {
                    scheduleCleanup();
                    ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                        @Override
                        public void onReady(@NonNull ChatSocket instance) {
                            instance.emitAction(new MessageUpdateEvent(fingerprint, payload));
                        }

                        @Override
                        public void onUnavailable(@NonNull Throwable throwable) {
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list returns true without touching the cache or the socket. Otherwise the read
     * acknowledgement and sync are sent only when updateMessageStates reports a change.
     */
    public boolean markMessagesRead(@NonNull final List<Long> fingerprints) {
        if (fingerprints.isEmpty()) {
            return true;
        }
        final CacheStore cacheStore = CacheStore.getInstance();
        if (cacheStore.updateMessageStates(fingerprints)) {
            final List<ChatMessage> chatMessages = cacheStore.getMessagesByIds(fingerprints);
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(new MessageReadAcknowledge(fingerprints));
                    instance.emitAction(StorageSyncUpdateEvent.ofMessages(chatMessages));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Listeners are notified after the sync request, and only when the alert flag actually changed
     * and the session was saved.
     */
    public void setHasUnreadMessages(boolean hasUnread) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent event = cacheStore.getSession();
        if (event != null) {
            final WidgetState widgetState = event.getSessionData();
            // Saves and syncs only when updateNewMessageAlert reports a change.
            if (widgetState.updateNewMessageAlert(hasUnread) && cacheStore.saveSession(event)) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket instance) {
                        instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable throwable) {
                    }
                });
                dispatchSessionJoined(event);
            }
        }
    }

    /**
     * startUpload decides whether the request goes out. The generated URL comes back as the
     * bucket:url:upload:generated action and is passed to listeners through onUploadUrl.
     */
    public boolean requestUploadUrl(@NonNull final BucketUrlUploadGenerateEvent event) {
        CacheStore cacheStore = CacheStore.getInstance();

        if (cacheStore.startUpload(event)) {
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(event);
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Results come back as the media:animation:listed action, which handleAction passes to
     * onAnimationList.
     */
    public void searchAnimations(@NonNull String keywords) {
        final MediaAnimationListEvent event = new MediaAnimationListEvent(keywords);

        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
            @Override
            public void onReady(@NonNull ChatSocket instance) {
                instance.emitAction(event);
            }

            @Override
            public void onUnavailable(@NonNull Throwable throwable) {
            }
        });
    }

    /**
     * A payload that cannot become a message ends the flow with onAnimationFailed and returns false.
     */
    public boolean sendAnimation(@NonNull AnimationPayload payload) {
        final ChatMessage chatMessage = ChatMessage.fromAnimation(payload);
        if (chatMessage == null) {
            dispatchAnimationFailed();
            return false;
        }
        // Listeners get the payload before the message is sent. The return value is sendMessage's
        // result.
        dispatchAnimationPayload(payload);
        return sendMessage(chatMessage);
    }

    /**
     * Opens the game for listeners, then records the game as played. Because the state is not
     * POSSIBLE, setGameState also removes the game message.
     */
    public void markGamePlayed() {
        notifyOpenGame();
        setGameState(WidgetState.Intent.GameState.ALREADY_PLAYED_OR_DECLINED);
    }

    public void declineGame() {
        setGameState(WidgetState.Intent.GameState.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * Listeners receive onToggleFeedback with fromButton false, and only when the RATE state was
     * saved.
     */
    public void rateFeedback() {
        if (setFeedbackType(WidgetState.Intent.FeedbackType.RATE)) {
            notifyToggleFeedback(false);
        }
    }

    public void ignoreFeedback() {
        setFeedbackType(WidgetState.Intent.FeedbackType.IGNORE);
    }

    /**
     * The confirmation arrives as session:feedback:rated, which handleFeedbackRated turns into the
     * submitted-feedback message.
     */
    public void sendFeedback(final int rating, @NonNull final String message) {
        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
            @Override
            public void onReady(@NonNull ChatSocket instance) {
                instance.emitAction(new SessionFeedbackRateEvent(rating, message));
            }

            @Override
            public void onUnavailable(@NonNull Throwable throwable) {
            }
        });
    }

    /**
     * A suggestion request is added only for keywords longer than one character. Example: "a"
     * sends only the search; "ab" sends both the search and the suggestion.
     */
    public void searchArticles(@NonNull final String keywords) {
        final HelpdeskArticleSearchEvent event = new HelpdeskArticleSearchEvent(keywords);

        ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
            @Override
            public void onReady(@NonNull ChatSocket instance) {
                instance.emitAction(event);

                if (keywords.length() > 1) {
                    instance.emitAction(new HelpdeskArticleSuggestEvent(keywords));
                }
            }

            @Override
            public void onUnavailable(@NonNull Throwable throwable) {
            }
        });
    }

    /**
     * Unlike the other state setters, this does not save the session; the changed widget state is
     * only synced through the socket.
     */
    public void setIdentityType(@NonNull WidgetState.Intent.IdentityType identityType) {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent sessionEvent = cacheStore.getSession();
        if (sessionEvent != null) {
            final WidgetState widgetState = sessionEvent.getSessionData();
            widgetState.setIdentity(identityType);
            ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                @Override
                public void onReady(@NonNull ChatSocket instance) {
                    instance.emitAction(StorageSyncUpdateEvent.ofState(widgetState));
                }

                @Override
                public void onUnavailable(@NonNull Throwable throwable) {
                }
            });
        }
    }

    /**
     * Without a contact request message one is created; otherwise listeners are pointed at email,
     * or at phone when email is not offered.
     */
    public void requestContact() {
        final CacheStore cacheStore = CacheStore.getInstance();
        final SessionJoinedEvent event = cacheStore.getSession();

        if (event != null) {
            if (!cacheStore.containsMessage(ChatMessage.CONTACT_REQUEST_ID)) {
                // Listeners and storage are updated only when the factory returns a message and
                // the store accepts it.
                ChatMessage chatMessage = ChatMessage.createContactRequestMessage(true);
                if (chatMessage != null && cacheStore.addMessage(chatMessage)) {
                    dispatchMessageReceived(chatMessage);

                    ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                        @Override
                        public void onReady(@NonNull ChatSocket instance) {
                            instance.emitAction(StorageSyncUpdateEvent.ofState(event.getSessionData()));
                        }

                        @Override
                        public void onUnavailable(@NonNull Throwable e) {
                        }
                    });
                }
            } else {
                SettingsEvent settings = cacheStore.getSettings();
                if (settings != null) {
                    AbstractCollection<WebsiteSettings.ContactType> contactTypes =
                            settings.settings.getContactTypes();
                    // When both are offered, EMAIL takes precedence; with neither, no contact type
                    // is dispatched.
                    if (contactTypes.contains(
                            WebsiteSettings.ContactType.EMAIL
                    )) {
                        dispatchContactType(
                                WebsiteSettings.ContactType.EMAIL
                        );
                    } else if (contactTypes.contains(
                            WebsiteSettings.ContactType.PHONE
                    )) {
                        dispatchContactType(
                                WebsiteSettings.ContactType.PHONE
                        );
                    }
                }
            }
        }
    }

    public void notifyCloseWebView() {
        dispatchCloseWebView();
    }

    public void replyNotificationPrompt() {
        updateNotificationPrompt(true);
    }

    public void refreshNotificationPrompt() {
        updateNotificationPrompt(false);
    }

    /**
     * Runs only after the visitor has written. The factory's result decides whether the prompt is
     * added or refreshed by remove then add, or removed when it returns null.
     */
    public void updateNotificationPrompt(boolean replied) {
        final CacheStore cacheStore = CacheStore.getInstance();

        if (replied) {
            cacheStore.setNotificationStatus(CrispNotificationClient.NotificationStatus.REPLIED);
        }

        if (cacheStore.hasVisitorMessage()) {
            final ChatMessage message = ChatMessage.createNotificationPromptMessage();

            if (message != null) { // should be added / updated
                final ChatMessage promptMessage = cacheStore.getMessage(ChatMessage.NOTIFICATION_PROMPT_ID);
                message.mergeFrom(promptMessage);
                if (promptMessage != null && cacheStore.removeMessage(ChatMessage.NOTIFICATION_PROMPT_ID)) {
                    // update
                    if (cacheStore.addMessage(message)) {
                        dispatchMessageUpdated(message);
                    }
                } else if (promptMessage == null) {
                    // add
                    if (cacheStore.addMessage(message)) {
                        dispatchMessageReceived(message);
                    }
                }
                // The status is set to ASKED whenever a prompt message is built, whether or not
                // the store accepted it.
                cacheStore.setNotificationStatus(CrispNotificationClient.NotificationStatus.ASKED);
            } else { // removed
                final ChatMessage promptMessage = cacheStore.getMessage(ChatMessage.NOTIFICATION_PROMPT_ID);
                if (promptMessage != null && cacheStore.removeMessage(ChatMessage.NOTIFICATION_PROMPT_ID)) {
                    dispatchMessageRemoved(promptMessage);
                }
            }
        }
    }

    /**
     * The notify methods from here on forward UI-originated events to listeners through the
     * matching dispatch method, with no cache or socket work.
     */
    public void notifyMessageUpdated(@NonNull ChatMessage chatMessage) {
        dispatchMessageUpdated(chatMessage);
    }

    public void notifyScrollToBottom() {
        dispatchScrollToBottom();
    }

    public void notifyToggleMedia(boolean fromButton) {
        dispatchToggleMedia(fromButton);
    }

    public void notifySmileySelected(@NonNull ChatEvent smiley) {
        dispatchSmileySelected(smiley);
    }

    public void notifyToggleFeedback(boolean fromButton) {
        dispatchToggleFeedback(fromButton);
    }

    public void notifyChannels(@NonNull List<ContactChannels.Channel> channels) {
        dispatchChannels(channels);
    }

    public void notifyAcceptNotifications() {
        dispatchAcceptNotifications();
    }

    public void notifyOpenGame() {
        dispatchOpenGame();
    }

    public void notifyCloseChannels() {
        dispatchCloseChannels();
    }

    public void notifyOpenWebView(@NonNull String title, @NonNull String url) {
        dispatchOpenWebView(title, url);
    }

    public void notifyDeclineNotifications() {
        dispatchDeclineNotifications();
    }

    public void notifyFilePayload(@NonNull FilePayload file) {
        dispatchFilePayload(file);
    }

    public void notifyCloseGallery() {
        dispatchCloseGallery();
    }

    public void notifyContactType(@NonNull WebsiteSettings.ContactType activeContactType) {
        dispatchContactType(activeContactType);
    }

    public void notifyScrollToMessage(@NonNull ChatMessage chatMessage) {
        dispatchScrollToMessage(chatMessage);
    }

    public void notifyCloseGame() {
        dispatchCloseGame();
    }

    @Override
    public void onConnected() {
        dispatchConnected();
    }

    /**
     * Cancels every pending timer task so nothing delayed fires after the disconnect. Queued
     * session data and segments remain in their buffers for the next scheduled drain.
     */
    @Override
    public void onDisconnected() {
        cancelGameOffer();
        cancelSessionDataSending();
        cancelSegmentsSending();
        cancelComposeTimeout();
        cancelCleanup();
        dispatchDisconnected();
    }

    @Override
    public void onError(@NonNull Throwable throwable) {
        // Only an InvalidEmailException with exactly this message code becomes the in-session
        // alert; every other error reaches listeners through onFailure.
        if (throwable instanceof InvalidEmailException
                && "email:invalid_format".equals(throwable.getMessage())) {
            handleEmailInvalid();
        } else {
            dispatchError(throwable);
        }
    }

    @Override
    public void onAction(@NonNull ErrorEvent action) {
        handleAction(action, false);
    }

    /**
     * Dispatches on the event name and casts to the class that name carries; unknown names are
     * ignored. Socket events arrive with fromStorage false, while handleSessionMessages replays
     * with true so acknowledgements and reports are skipped.
     */
    public void handleAction(@NonNull ErrorEvent action, boolean fromStorage) {
        switch (action.getEventName()) {
            case "session:joined":
                handleSessionJoined((SessionJoinedEvent) action);
                break;

            case "session:request:purge":
                handleSessionPurgeRequest();
                break;

            case "session:request:feedback":
                handleFeedbackRequest();
                break;

            case "session:feedback:rated":
                handleFeedbackRated();
                break;

            case "settings":
                dispatchSettings((SettingsEvent) action);
                break;

            case "website:users:available":
                handleUsersAvailable((UsersAvailableEvent) action);
                break;

            case "message:sent":
                handleMessageSent((MessageSentEvent) action, fromStorage);
                break;

            case "message:updated":
                handleMessageUpdated((MessageUpdatedEvent) action, fromStorage);
                break;

            case "message:acknowledge:read:send":
                handleMessagesAcknowledged((MessageReadAckEvent) action);
                break;

            case "message:received":
                handleMessageReceived((MessageReceivedEvent) action, fromStorage);
                break;

            case "message:removed":
                handleMessageRemoved((MessageRemovedEvent) action);
                break;

            case "message:compose:received":
                handleCompose((ComposeEvent) action);
                break;

            case "bucket:url:upload:generated":
                dispatchUploadUrl((UploadUrlEvent) action);
                break;

            case "media:animation:listed":
                dispatchAnimationList((AnimationListEvent) action);
                break;

            case "helpdesk:article:searched":
                dispatchArticleSearched((ArticleSearchEvent) action);
                break;

            case "helpdesk:article:suggested":
                dispatchArticleSuggested((ArticleSuggestEvent) action);
                break;
        }
    }

    /**
     * contains relies on ListenerRef.equals to spot a listener that was already added. The first
     * addition registers the bus on the socket.
     */
    public void addListener(@NonNull final Listener listener) {
        final ListenerRef<Listener> ref = new ListenerRef<>(listener);
        synchronized (listeners) {
            if (!listeners.contains(ref)) {
                listeners.add(ref);
                int count = listeners.size();
                Crisp.log(Logger.Level.DEBUG, TAG, "Adding listener. Number of listeners is " + count + '.');
                if (count == 1)
                    registerSocketListener();
            }
        }
    }

    /**
     * When the last listener leaves, the socket callback cancels all timers through
     * onDisconnected, then unregisters the bus. This runs only when the socket reports ready.
     */
    public void removeListener(@NonNull final Listener listener) {
        ListenerRef<Listener> ref = new ListenerRef<>(listener);
        synchronized (listeners) {
            listeners.remove(ref);
            Crisp.log(Logger.Level.DEBUG, TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');
            if (listeners.isEmpty()) {
                ChatSocket.getInstance(new ChatSocket.InstanceCallback() {
                    @Override
                    public void onReady(@NonNull ChatSocket chatSocket) {
                        CrispBus.this.onDisconnected();
                        chatSocket.removeListener(CrispBus.this);
                    }

                    @Override
                    public void onUnavailable(@NonNull Throwable ignored) {
                    }
                });
            }
        }
    }

    /**
     * Callbacks run synchronously while the bus holds the listeners lock, on whatever thread
     * caused the dispatch: a socket callback, a timer thread, or the caller of a public method.
     */
    public interface Listener {

        void onConnect();

        void onDisconnect();

        void onFailure(@NonNull Throwable throwable);

        void onSettings(@NonNull SettingsEvent event);

        void onSessionJoined(@NonNull SessionJoinedEvent event);

        void onSessionPurged();

        void onMessageCreated(@NonNull ChatMessage message);

        void onMessageDelivered(@NonNull ChatMessage message);

        /**
         * Reached only from the cleanup sweep, after a pending message passed the 30000 ms age
         * limit.
         */
        void onMessageExpired(@NonNull ChatMessage message);

        /**
         * Receives server read acknowledgements, or the sent messages marked read during a session
         * replay.
         */
        void onMessagesRead(@NonNull List<Long> messageIds);

        void onMessageReceived(@NonNull ChatMessage message);

        void onMessageUpdated(@NonNull ChatMessage message);

        void onMessageRemoved(@NonNull ChatMessage message);

        /**
         * Carries the reply to requestUploadUrl.
         */
        void onUploadUrl(@NonNull UploadUrlEvent upload);

        void onScrollToBottom();

        void onToggleMedia(boolean fromButton);

        void onSmileySelected(@NonNull ChatEvent smiley);

        void onAnimationList(@NonNull AnimationListEvent event);

        /**
         * Called by sendAnimation before the animation message is sent.
         */
        void onAnimationPayload(AnimationPayload animation);

        /**
         * Called when sendAnimation cannot build a message from the payload.
         */
        void onAnimationFailed();

        void onCloseWebView();

        void onToggleFeedback(boolean fromButton);

        void onOpenHelpdesk();

        void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary summary);

        void onArticleSuggested(@NonNull ArticleSuggestEvent event);

        void onArticleSearched(@NonNull ArticleSearchEvent event);

        void onChannels(@NonNull List<ContactChannels.Channel> channels);

        void onAcceptNotifications();

        void onOpenGame();

        void onCloseChannels();

        void onOpenWebView(@NonNull String title, @NonNull String url);

        void onDeclineNotifications();

        void onFilePayload(@NonNull FilePayload payload);

        void onCloseGallery();

        /**
         * Reached from requestContact when a contact request already exists, and from
         * notifyContactType.
         */
        void onContactType(@NonNull WebsiteSettings.ContactType activeContactType);

        void onScrollToMessage(@NonNull ChatMessage chatMessage);

        void onCloseGame();

    }

}
