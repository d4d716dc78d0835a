/*
 * Keeps one process-wide socket.io connection to the chat bus and passes its traffic to weakly
 * held listeners. Callers get the shared instance through requestInstance, which loads settings
 * (falling back to cached ones), builds the socket and hands the instance to every queued
 * InstanceCallback. Adding the first listener connects. On connect the cached session is joined or
 * a new one is created, and only after session:joined does the heartbeat start and the actions
 * queued while offline get sent. Inbound events are parsed into typed events, routed by name in
 * dispatchAction and forwarded to listeners, while a 15-second timer abandons a connection that
 * never reaches a joined session.
 */
package im.crisp.client.internal.bus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.SessionResetTask;
import im.crisp.client.internal.exception.ApiException;
import im.crisp.client.internal.exception.InvalidEmailException;
import im.crisp.client.internal.exception.SettingsUnavailableException;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.ComposeEvent;
import im.crisp.client.internal.events.FeedbackRatedEvent;
import im.crisp.client.internal.events.FeedbackRequestEvent;
import im.crisp.client.internal.events.MessageReadAckEvent;
import im.crisp.client.internal.events.MessageReceivedEvent;
import im.crisp.client.internal.events.MessageRemovedEvent;
import im.crisp.client.internal.events.MessageSentEvent;
import im.crisp.client.internal.events.MessageUpdatedEvent;
import im.crisp.client.internal.events.PurgeRequestEvent;
import im.crisp.client.internal.events.SessionCreatedEvent;
import im.crisp.client.internal.events.SessionErrorEvent;
import im.crisp.client.internal.events.StorageSyncEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.events.UsersAvailableEvent;
import im.crisp.client.internal.outgoing.HeartbeatEvent;
import im.crisp.client.internal.outgoing.SessionCreateEvent;
import im.crisp.client.internal.outgoing.SessionJoinEvent;
import im.crisp.client.internal.settings.SettingsLoader;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ListenerRef;
import im.crisp.client.internal.theme.LoggerBridge;
import im.crisp.client.internal.cache.CacheStore;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.json.JSONObject;

import static im.crisp.client.external.Logger.Level.DEBUG;
import static im.crisp.client.external.Logger.Level.ERROR;
import static im.crisp.client.external.Logger.Level.INFO;

/**
 * Static state (instance, initializing, pendingCallbacks) is guarded by the class monitor.
 * requestInstance is static synchronized and the settings callbacks synchronize on
 * ChatSocket.class, so all of them share one lock.
 */
public final class ChatSocket {
  private static final String TAG = "CrispSocket";

  /**
   * Given to socket.io as its reconnection backoff: attempts start 10 s apart and the delay grows
   * to at most 30 s.
   */
  private static final long RECONNECT_DELAY_MS = 10000L;
  private static final long RECONNECT_DELAY_MAX_MS = 30000L;
  /**
   * Bounds a single socket.io connect attempt. INIT_TIMEOUT_MS is separate and bounds the whole
   * path from connect() up to session:joined.
   */
  private static final long SOCKET_TIMEOUT_MS = 15000L;
  /**
   * How often the keep-alive heartbeat will be sent to the Bus - in milliseconds.
   */
  public static final int HEARTBEAT_PERIOD_MS = 210000; // 3min 30s
  /**
   * Idle Timeout value - in milliseconds.
   */
  public static final int IDLE_TIMEOUT_MS = 300000; // 5min
  /**
   * Socket.io connection timeout after which, provided no successful connection has been
   * established, it is abandoned.
   */
  private static final long INIT_TIMEOUT_MS = 15000L; // 15 sec

  /**
   * Filled by every requestInstance call that passes a callback. It is emptied once the instance
   * is delivered or reported unavailable, so a queued callback is called once for the request that
   * served it.
   */
  private static final ArrayList<InstanceCallback> pendingCallbacks = new ArrayList<>();
  /**
   * True while a settings load is in flight. Later requests only enqueue their callback and
   * return, to be served when that load completes.
   */
  private static boolean initializing = false;
  /**
   * Null before the first successful build, between a forced refresh and its rebuild, and after
   * the socket URL was rejected.
   */
  private static ChatSocket instance;

  /**
   * Kept so that every listener added later gets these settings replayed first.
   */
  private final SettingsEvent settings;
  private final Socket socket;
  /**
   * Entries are iterated as WeakReference, so a garbage-collected listener stops being notified
   * without being removed explicitly. The copy-on-write list lets notification loops run while
   * listeners are added or removed.
   */
  private final CopyOnWriteArrayList<ListenerRef<Listener>> listeners = new CopyOnWriteArrayList<>();
  /**
   * Provides a mean to stop the
   * chat module from trying to connect indefinitely if the Bus doesn't respond
   * in a timely fashion.
   */
  private final Timer initTimer = new Timer();
  /**
   * Non-null from connect() until session:joined or disconnect(). handleConnectError and
   * handleFailure read it as the sign that initialization is still running.
   */
  private TimerTask initTimeoutTask;
  private final Timer heartbeatTimer = new Timer();
  /**
   * Non-null while heartbeats are scheduled, which is between session:joined and the next
   * disconnect.
   */
  private TimerTask heartbeatTask;
  /**
   * <p><b>Note that value should be <code>null</code>, unless associated with a socket that
   * is currently in the <code>CONNECTED/found</code> state.</b></p>
   * <p>Stored once the WebSocket is subscribed to the server.</p>
   */
  private SessionJoinedEvent session;
  /**
   * <p>Contains the list of actions which haven't been emitted yet because of a lost connection
   * but will be emitted as soon as the connection is restored.</p>
   * <p>Concurrent modifications should be avoided at all cost.</p>
   */
  private ArrayList<BasicEvent> pendingActions = new ArrayList<>();
  /**
   * <p>Lock used to enforced atomicity of the initialization timeout:
   * timeout cancel should be atomic with timeout scheduling.</p>
   */
  private final Lock lock = new ReentrantLock();

  /**
   * Never forces a rebuild. An existing instance is handed over without reconnecting, unless a
   * load is already running, in which case the callback waits for that load.
   */
  public static void getInstance(@Nullable InstanceCallback callback) {
    requestInstance(false, callback);
  }

  /**
   * With force, the current socket is disconnected and dropped and settings are reloaded. No
   * callback is queued, and if a load is already running the call has no effect, force included.
   */
  public static void refreshInstance(boolean force) {
    requestInstance(force, null);
  }

  /**
   * The task gets the instance like any other caller, then joins the cached session through it.
   */
  public static void requestReset(@NonNull SessionResetTask task) {
    // The task is passed as an InstanceCallback, so it shares the queue and the same ready or
    // unavailable outcome as other callers.
    getInstance(task);
  }

  public static synchronized void requestInstance(boolean shouldDisconnectBeforeInitializing, @Nullable InstanceCallback callback) {
    if (callback != null) {
      pendingCallbacks.add(callback);
    }

    // The callback is queued before this check, so a caller arriving during a load is still served
    // when that load completes.
    if (initializing) {
      // Prevent from calling the initialization process twice
      return;
    } else {
      initializing = true;
    }

    if (instance != null && !shouldDisconnectBeforeInitializing) {
      // Instance already exists, and we are not disconnecting it before reinitializing
      for (InstanceCallback pendingCallback : new ArrayList<>(pendingCallbacks)) {
        pendingCallback.onReady(instance);
      }
      pendingCallbacks.clear();
      initializing = false;
      return;
    }

    // Reached only with force or with no instance. The old socket has its timeout cancelled and is
    // disconnected before it is dropped.
    if (instance != null) {
      // Reset instance & disconnect it before reinitializing
      instance.disconnect();
      instance = null;
    }

    // Cached settings are read before the load so they can stand in if the fetch fails or the
    // fresh settings cannot be saved.
    final CacheStore cache = CacheStore.getInstance();
    final SettingsEvent cachedSettings = cache.getSettings();

    // The initializing phase ends only inside one of these callbacks. Until then, further requests
    // accumulate in pendingCallbacks.
    SettingsLoader.load(new SettingsLoader.SettingsLoadCallback() {
      @Override
      public void onSuccess(SettingsEvent settings) {
        // Synchronizing on the class gives this callback the same monitor as the static
        // synchronized requestInstance.
        synchronized (ChatSocket.class) {
          // Fresh settings win only when saveSettings reports success. For example, a failed save
          // with settings cached earlier builds the socket from the cached copy instead.
          if (cache.saveSettings(settings)) {
            createInstance(settings);
          } else if (cachedSettings != null) {
            createInstance(cachedSettings);
          } else {
            SettingsUnavailableException settingsUnavailableException = new SettingsUnavailableException("Settings not saved");
            // We didn't have any settings stored yet, or settings fetch is failing
            for (InstanceCallback pendingCallback : new ArrayList<>(pendingCallbacks)) {
              pendingCallback.onUnavailable(settingsUnavailableException);
            }
          }
          // Cleared in every outcome, including after createInstance delivered the instance, so no
          // callback carries over to the next request.
          pendingCallbacks.clear();
          initializing = false;
        }
      }

      @Override
      public void onFailure(@NonNull Throwable throwable) {
        synchronized (ChatSocket.class) {
          // A failed fetch still yields a working instance when settings were cached earlier.
          if (cachedSettings != null) {
            createInstance(cachedSettings);
          } else {
            // We didn't have any settings stored yet, or settings fetch is failing
            for (InstanceCallback pendingCallback : new ArrayList<>(pendingCallbacks)) {
              pendingCallback.onUnavailable(throwable);
            }
          }
          pendingCallbacks.clear();
          initializing = false;
        }
      }
    });
  }

  /**
   * The caller holds the class monitor and clears pendingCallbacks afterwards, so this method only
   * delivers the result.
   */
  private static void createInstance(SettingsEvent settings) {
    try {
      instance = new ChatSocket(settings);
      for (InstanceCallback pendingCallback : new ArrayList<>(pendingCallbacks)) {
        pendingCallback.onReady(instance);
      }
    } catch (URISyntaxException error) {
      // Resetting to null keeps isConnected false and lets the next request attempt a fresh build.
      instance = null;
      for (InstanceCallback pendingCallback : new ArrayList<>(pendingCallbacks)) {
        pendingCallback.onUnavailable(error);
      }
    }
  }

  private ChatSocket(@NonNull SettingsEvent settings) throws URISyntaxException {
    configureLogging();
    this.settings = settings;
    URL socketUrl = settings.getSocketUrl();
    String host = socketUrl.getProtocol() + "://" + socketUrl.getHost();
    String path = socketUrl.getPath();
    IO.Options options = new IO.Options();
    options.reconnectionDelay = RECONNECT_DELAY_MS;
    options.reconnectionDelayMax = RECONNECT_DELAY_MAX_MS;
    options.timeout = SOCKET_TIMEOUT_MS;
    // Websocket only, so the engine never falls back to HTTP long polling.
    options.transports = new String[]{"websocket"};
    options.path = path;
    // IO.socket only builds the client and may throw URISyntaxException. Nothing connects until
    // connect() runs for the first listener.
    socket = IO.socket(host, options);
    // Handlers are registered before any connect, so no early event is missed.
    registerEventHandlers();
  }

  public static boolean isConnected() {
    // Static check that is false when no instance exists yet.
    return instance != null && instance.isSocketConnected();
  }

  private void removeStaleListeners() {
    // Dead references are collected first and removed in a single call, rather than removing one
    // by one while iterating.
    ArrayList<ListenerRef<Listener>> deadListeners = new ArrayList<>(listeners.size());
    for (ListenerRef<Listener> listener : listeners) {
      if (listener.get() == null) {
        // Add outdated weak references to the list of pending removals.
        deadListeners.add(listener);
      }
    }
    listeners.removeAll(deadListeners);
  }

  private void flushPendingActions() {
    // The queue is copied and cleared before re-emitting. An action that emitAction has to queue
    // again lands in the emptied list for the next flush, instead of being iterated again or lost.
    ArrayList<BasicEvent> actions = new ArrayList<>(pendingActions);
    pendingActions.clear();
    for (BasicEvent action : actions) {
      emitAction(action);
    }
  }

  private void connect() {
    // The timeout starts before connecting, so a server that never answers is abandoned after
    // INIT_TIMEOUT_MS.
    startInitTimeout();

    Crisp.log(DEBUG, TAG, "Connecting…");

    socket.connect();
  }

  private void disconnect() {
    Crisp.log(DEBUG, TAG, "Disconnecting…");

    // Cancelling first stops a pending timeout from firing against a socket that was closed on
    // purpose.
    cancelInitTimeout();
    socket.disconnect();
  }

  private synchronized void startInitTimeout() {
    // The lock makes the null check and the scheduling one step relative to cancelInitTimeout, so
    // a second connect() cannot schedule a second task.
    lock.lock();
    try {
      if (initTimeoutTask == null) {
        Crisp.log(DEBUG, TAG, "Starting chat initialization timeout of 15 seconds.");

        initTimeoutTask = new TimerTask() {
          @Override
          public void run() {
            Crisp.log(INFO, TAG, "Chat initialization timeout has been exceeded.");

            // Runs on the init Timer thread. disconnect() cancels and nulls initTimeoutTask before
            // handleFailure, so handleFailure takes its else branch and passes this ApiException,
            // built with connect, straight to listeners.
            disconnect();
            handleFailure(new ApiException(ChatSocket.this::connect));
          }
        };

        initTimer.schedule(initTimeoutTask, INIT_TIMEOUT_MS);
      }
    } finally {
      lock.unlock();
    }
  }

  private synchronized void cancelInitTimeout() {
    lock.lock();
    try {
      if (initTimeoutTask != null) {
        Crisp.log(DEBUG, TAG, "Clearing chat initialization timeout.");

        // Nulling the field is what lets the next startInitTimeout schedule a new task; cancel
        // alone would leave its null check blocked.
        initTimeoutTask.cancel();
        initTimeoutTask = null;
      }
    } finally {
      lock.unlock();
    }
  }

  private void startHeartbeat() {
    // Guarded so that a second session:joined without a disconnect in between keeps a single
    // repeating task.
    if (heartbeatTask == null) {
      Crisp.log(DEBUG, TAG, "Scheduling heartbeat timer…");

      heartbeatTask = new TimerTask() {
        @Override
        public void run() {
          // Heartbeats go through emitAction, so one that fires while the socket reports
          // disconnected is queued rather than sent.
          emitAction(new HeartbeatEvent());
        }
      };

      // The first beat comes after one period, then one every 210000 ms. At 3.5 min that stays 90
      // s below the 300000 ms idle timeout.
      heartbeatTimer.schedule(heartbeatTask, HEARTBEAT_PERIOD_MS, HEARTBEAT_PERIOD_MS);
    }
  }

  private void stopHeartbeat() {
    if (heartbeatTask != null) {
      Crisp.log(DEBUG, TAG, "Invalidating heartbeat timer…");

      // Nulled after cancel so startHeartbeat creates a new task, because a cancelled TimerTask
      // cannot be scheduled again.
      heartbeatTask.cancel();
      heartbeatTask = null;
    }
  }

  private void onSocketConnected() {
    Crisp.log(DEBUG, TAG, "Connected to WebSocket.");

    // Listeners learn of the connection before any session exists. The session itself reaches them
    // later through onAction with session:joined.
    notifyConnected();

    Crisp.log(DEBUG, TAG, "SESSION CACHE - WEBSOCKET CONNECT");

    CacheStore cache = CacheStore.getInstance();
    SessionJoinedEvent cachedSession = cache.getSession();
    // A cached session id is rejoined; otherwise a new session is requested with the cached token.
    // If the server answers invalid_session, handleConnectError resets the cache and falls back to
    // creating a session.
    String sessionId = cachedSession != null ? cachedSession.getSessionId() : null;

    BasicEvent action;

    if (sessionId != null) {
      Crisp.log(DEBUG, TAG, "Found saved session.");

      action = new SessionJoinEvent(sessionId);
    } else {
      action = new SessionCreateEvent(cache.getToken());
    }

    // Goes through emitAction, which sends at once when the socket reports connected and queues
    // otherwise.
    emitAction(action);
  }

  private void onSocketDisconnected() {
    Crisp.log(INFO, TAG, "Disconnected from WebSocket.");

    // Keeps the rule stated on the field: session is set only while connected, so listeners added
    // while offline get no stale session replayed.
    session = null;
    // The init timeout is left running. A connect that started it still ends after INIT_TIMEOUT_MS
    // if no session is joined.
    stopHeartbeat();

    notifyDisconnected();
  }

  /**
   * <p>Logs a socket error, then handles an invalid session, an invalid email format,
   * or a failure during initialization.</p>
   *
   * @param event name of the failing event
   * @param args  array of errors
   */
  private void handleConnectError(String event, Object... args) {
    this.logSocketError(event, args);
    // With no arguments the error is only logged.
    if (args.length > 0) {
      if ("invalid_session".equals(args[0])) {
        // The cached session is dropped. Only when resetSession succeeds is a new session
        // requested; its session:created reply then triggers a join.
        if (CacheStore.getInstance().resetSession()) {
          session = null;
          emitAction(new SessionCreateEvent(CacheStore.getInstance().getToken()));
        }
      } else if ("email:invalid_format".equals(args[0])) {
        // Reported to listeners as an error; the connection and the timeout are left as they are.
        notifyError(new InvalidEmailException("email:invalid_format"));
      } else {
        // Any other error acts only during initialization, that is while the timeout is pending.
        // After a session was joined it is only logged. disconnect() clears the timeout first, so
        // handleFailure then reports this ApiException as given.
        if (initTimeoutTask != null) {
          disconnect();
          handleFailure(new ApiException(ChatSocket.this::connect));
        }
      }
    }
  }

  private void handleFailure(Throwable exception) {
    // Logs, then notifies listeners. While the timeout is pending, the socket is disconnected
    // first and a fresh ApiException built with connect is reported; otherwise the given exception
    // is passed on.
    logError(exception);

    if (initTimeoutTask != null) {
      this.disconnect();
      notifyError(new ApiException(ChatSocket.this::connect));
    } else {
      notifyError(exception);
    }
  }

  private void dispatchAction(ErrorEvent action) {
    String socketError = action.getError();
    // A non-null error string short-circuits routing. It is handled like a socket error under this
    // event's name, so for example invalid_session goes through the session reset path.
    if (socketError != null) {
      handleConnectError(action.getEventName(), socketError);
      return;
    }

    // Each cast relies on the event name matching the class parsed in registerEventHandlers. Names
    // with no case here are dropped without notice.
    switch (action.getEventName()) {
      case "session:created":
        handleSessionCreated((SessionCreatedEvent) action);
        break;

      case "session:joined":
        handleSessionJoined((SessionJoinedEvent) action);
        break;

      case "session:request:purge":
        handleSessionPurge((PurgeRequestEvent) action);
        break;

      case "session:request:feedback":
        handleFeedbackRequest((FeedbackRequestEvent) action);
        break;

      case "session:feedback:rated":
        handleFeedbackRated((FeedbackRatedEvent) action);
        break;

      case "storage:sync:updated":
        handleStorageSync((StorageSyncEvent) action);
        break;

      case "message:compose:received":
        handleComposeReceived((ComposeEvent) action);
        break;

      case "message:sent":
        handleMessageSent((MessageSentEvent) action);
        break;

      case "message:acknowledge:read:send":
        handleMessageAcknowledged((MessageReadAckEvent) action);
        break;

      case "message:received":
        handleMessageReceived((MessageReceivedEvent) action);
        break;

      case "message:updated":
        handleMessageUpdated((MessageUpdatedEvent) action);
        break;

      case "message:removed":
        handleMessageRemoved((MessageRemovedEvent) action);
        break;

      case "bucket:url:upload:generated":
        handleUploadUrl((UploadUrlEvent) action);
        break;

      case "media:animation:listed":
        handleAnimationListed((AnimationListEvent) action);
        break;

      case "helpdesk:article:suggested":
        handleArticleSuggested((ArticleSuggestEvent) action);
        break;

      case "helpdesk:article:searched":
        handleArticleSearched((ArticleSearchEvent) action);
        break;

      case "website:users:available":
        handleUsersAvailable((UsersAvailableEvent) action);
        break;
    }
  }

  private void handleSessionCreated(SessionCreatedEvent sessionCreatedEvent) {
    logReceivedAction(sessionCreatedEvent);

    // A created session is not used until joined; the join reply drives handleSessionJoined.
    String sessionId = sessionCreatedEvent.getSessionId();
    emitAction(new SessionJoinEvent(sessionId));
  }

  private void handleSessionJoined(SessionJoinedEvent sessionJoinedEvent) {
    // Cancelled first, because a joined session ends initialization and later connect errors no
    // longer tear the socket down.
    cancelInitTimeout();

    sessionJoinedEvent.updateSync();

    CacheStore cache = CacheStore.getInstance();
    // The session is kept for replay only if the cache accepted it; listeners are notified either
    // way.
    if (cache.saveSession(sessionJoinedEvent)) {
      this.session = sessionJoinedEvent;
    }

    // Start sending heartbeats.
    startHeartbeat();

    logReceivedAction(sessionJoinedEvent);
    notifyAction(sessionJoinedEvent);
    // Flushed last, so actions queued while offline go out only after a session exists and
    // listeners have seen it.
    flushPendingActions();
  }

  private void handleSessionPurge(PurgeRequestEvent purgeRequestEvent) {
    logReceivedAction(purgeRequestEvent);
    notifyAction(purgeRequestEvent);
  }

  private void handleFeedbackRequest(@NonNull FeedbackRequestEvent feedbackRequestEvent) {
    logReceivedAction(feedbackRequestEvent);
    notifyAction(feedbackRequestEvent);
  }

  private void handleFeedbackRated(@NonNull FeedbackRatedEvent feedbackRatedEvent) {
    logReceivedAction(feedbackRatedEvent);
    notifyAction(feedbackRatedEvent);
  }

  private void handleStorageSync(StorageSyncEvent storageSyncEvent) {
    // Storage sync is logged only and not forwarded to listeners.
    logReceivedAction(storageSyncEvent);
  }

  private void handleComposeReceived(ComposeEvent composeEvent) {
    logReceivedAction(composeEvent);
    notifyAction(composeEvent);
  }

  private void handleMessageSent(MessageSentEvent messageSentEvent) {
    logReceivedAction(messageSentEvent);
    notifyAction(messageSentEvent);
  }

  private void handleMessageAcknowledged(MessageReadAckEvent messageReadAckEvent) {
    logReceivedAction(messageReadAckEvent);
    notifyAction(messageReadAckEvent);
  }

  private void handleMessageReceived(MessageReceivedEvent messageReceivedEvent) {
    logReceivedAction(messageReceivedEvent);
    notifyAction(messageReceivedEvent);
  }

  private void handleMessageUpdated(MessageUpdatedEvent messageUpdatedEvent) {
    logReceivedAction(messageUpdatedEvent);
    notifyAction(messageUpdatedEvent);
  }

  private void handleMessageRemoved(MessageRemovedEvent messageRemovedEvent) {
    logReceivedAction(messageRemovedEvent);
    notifyAction(messageRemovedEvent);
  }

  private void handleUploadUrl(UploadUrlEvent uploadUrlEvent) {
    logReceivedAction(uploadUrlEvent);
    notifyAction(uploadUrlEvent);
  }

  private void handleAnimationListed(AnimationListEvent animationListEvent) {
    logReceivedAction(animationListEvent);
    notifyAction(animationListEvent);
  }

  private void handleArticleSuggested(ArticleSuggestEvent articleSuggestEvent) {
    logReceivedAction(articleSuggestEvent);
    notifyAction(articleSuggestEvent);
  }

  private void handleArticleSearched(ArticleSearchEvent articleSearchEvent) {
    logReceivedAction(articleSearchEvent);
    notifyAction(articleSearchEvent);
  }

  private void handleUsersAvailable(UsersAvailableEvent usersAvailableEvent) {
    logReceivedAction(usersAvailableEvent);
    notifyAction(usersAvailableEvent);
  }

  private void registerEventHandlers() {
    // The socket.io emitter returns itself from on(), which allows this chain. Payload handlers
    // cast the first argument to JSONObject and skip events that arrive without arguments or whose
    // parse yields null.
    socket
        .on(Socket.EVENT_CONNECT, args -> onSocketConnected())
        .on(Socket.EVENT_DISCONNECT, args -> onSocketDisconnected())
        .on(Socket.EVENT_CONNECT_ERROR, args -> handleConnectError(Socket.EVENT_CONNECT_ERROR, args))
        .on("session:created", args -> {
          if (args.length > 0) {
            SessionCreatedEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], SessionCreatedEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("session:joined", args -> {
          if (args.length > 0) {
            SessionJoinedEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], SessionJoinedEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("session:error", args -> {
          if (args.length > 0) {
            SessionErrorEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], SessionErrorEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("session:request:purge", args -> dispatchAction(new PurgeRequestEvent()))
        .on("session:request:feedback", args -> dispatchAction(new FeedbackRequestEvent()))
        .on("session:feedback:rated", args -> {
          if (args.length > 0) {
            FeedbackRatedEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], FeedbackRatedEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("storage:sync:updated", args -> {
          if (args.length > 0) {
            StorageSyncEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], StorageSyncEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("message:compose:received", args -> {
          if (args.length > 0) {
            ComposeEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], ComposeEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("message:sent", args -> {
          if (args.length > 0) {
            MessageSentEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], MessageSentEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("message:acknowledge:read:send", args -> {
          if (args.length > 0) {
            MessageReadAckEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], MessageReadAckEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("message:received", args -> {
          if (args.length > 0) {
            MessageReceivedEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], MessageReceivedEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("message:updated", args -> {
          if (args.length > 0) {
            MessageUpdatedEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], MessageUpdatedEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("message:removed", args -> {
          if (args.length > 0) {
            MessageRemovedEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], MessageRemovedEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("bucket:url:upload:generated", args -> {
          if (args.length > 0) {
            UploadUrlEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], UploadUrlEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("media:animation:listed", args -> {
          if (args.length > 0) {
            AnimationListEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], AnimationListEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("helpdesk:article:suggested", args -> {
          if (args.length > 0) {
            ArticleSuggestEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], ArticleSuggestEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("helpdesk:article:searched", args -> {
          if (args.length > 0) {
            ArticleSearchEvent action = BaseEvent.fromJsonObject((JSONObject) args[0], ArticleSearchEvent.class);
            if (action != null) {
              dispatchAction(action);
            }
          }
        })
        .on("website:users:available", args -> {
          // Availability arrives as a bare Boolean rather than a JSON object; any other type is
          // dropped.
          if (args.length > 0 && args[0] instanceof Boolean) {
            dispatchAction(new UsersAvailableEvent((Boolean) args[0]));
          }
        });
  }

  private void notifyConnected() {
    // Stale references are pruned before each notification. The loop still null-checks, because a
    // referent can be collected between pruning and use.
    removeStaleListeners();
    for (WeakReference<Listener> listener : listeners) {
      Listener live = listener.get();
      if (live != null) {
        live.onConnected();
      }
    }
    // The static facade is told after the listeners, so it tracks connection state even with no
    // live listener.
    Crisp.onSocketConnected();
  }

  private void notifyDisconnected() {
    removeStaleListeners();
    for (WeakReference<Listener> listener : listeners) {
      Listener live = listener.get();
      if (live != null) {
        live.onDisconnected();
      }
    }
    Crisp.onSocketDisconnected();
  }

  private void notifyError(Throwable throwable) {
    removeStaleListeners();
    for (WeakReference<Listener> listener : listeners) {
      Listener live = listener.get();
      if (live != null) {
        live.onError(throwable);
      }
    }
  }

  private void notifyAction(@NonNull ErrorEvent action) {
    removeStaleListeners();
    for (WeakReference<Listener> listener : listeners) {
      Listener live = listener.get();
      if (live != null) {
        live.onAction(action);
      }
    }
  }

  private void configureLogging() {
    LoggerBridge.install(new LoggerBridge());
    // The SDK log level is converted to a java.util.logging level and applied to the socket.io and
    // engine.io loggers, so library output follows the same threshold. This runs on every
    // construction.
    Level lvl = Crisp.getLogLevel().toJavaLevel();
    java.util.logging.Logger.getLogger(IO.class.getName()).setLevel(lvl);
    java.util.logging.Logger.getLogger(Socket.class.getName()).setLevel(lvl);
    java.util.logging.Logger.getLogger(Manager.class.getName()).setLevel(lvl);
    java.util.logging.Logger.getLogger(WebSocket.class.getName()).setLevel(lvl);
    java.util.logging.Logger.getLogger(io.socket.engineio.client.Socket.class.getName()).setLevel(lvl);
  }

  private void logReceivedAction(@NonNull ErrorEvent action) {
    // The full JSON is appended only at DEBUG level or finer; at INFO only the event name is
    // logged.
    Crisp.log(INFO, TAG, "Received action " + action.getEventName() + (Crisp.getLogLevel().isAtLeast(DEBUG) ? "\n" + action.toSerializedJsonObject() : ""));
  }

  private void logSentAction(BasicEvent action) {
    Crisp.log(INFO, TAG, "Sending action " + action.getEventName() + (Crisp.getLogLevel().isAtLeast(DEBUG) ? "\n" + action.toSerializedJsonObject() : ""));
  }

  private void logError(Throwable exception) {
    Crisp.log(ERROR, TAG, exception.toString());
  }

  private void logSocketError(String eventName, Object... args) {
    // For two args a and b this builds "Args: [", then tab a with a comma, then tab b, then "]",
    // each on its own line. argsRead puts the comma after all but the last item, and zero args
    // give an empty bracket pair.
    StringBuilder argsString = new StringBuilder("Args: [\n");
    int argsNb = args.length;
    int argsRead = 0;
    for (Object o : args) {
      argsString.append("\t").append(o);
      if (++argsRead < argsNb) {
        argsString.append(",\n");
      }
    }
    argsString.append("\n]");

    Crisp.log(ERROR, TAG, "A websocket error occured.\nName: " + eventName + "\n" + argsString);
  }

  public boolean isSocketConnected() {
    // Instance-level check, unlike the static isConnected, which also guards against a missing
    // instance.
    return socket != null && socket.connected();
  }

  // Connectivity Listeners

  public void addListener(@NonNull Listener listener) {
    // Duplicate detection relies on ListenerRef equality. A listener already present is ignored
    // entirely, with nothing replayed.
    ListenerRef<Listener> reference = new ListenerRef<>(listener);
    if (!listeners.contains(reference) && listeners.add(reference)) {
      // The size includes references not yet pruned, since no pruning happens on this path.
      int nbListeners = listeners.size();
      Crisp.log(DEBUG, TAG, "Adding listener. Number of listeners is " + nbListeners + '.');
      // A new listener is caught up by replaying the settings and, when one is joined, the session
      // event, just as live listeners first received them.
      if (settings != null) {
        listener.onAction(settings);
        Crisp.onSettingsReceived(settings);
      }
      if (session != null) {
        listener.onAction(session);
      }
      // The first listener starts the connection. Later ones are told connected at once, since the
      // socket was already started for the first.
      if (nbListeners == 1) {
        connect();
      } else {
        listener.onConnected();
      }
    }
  }

  public void removeListener(@NonNull Listener listener) {
    final ListenerRef<Listener> reference = new ListenerRef<>(listener);
    // Removing the last listener disconnects, which also cancels any init timeout. The instance
    // stays, and adding a listener again makes the size 1 and reconnects.
    if (listeners.remove(reference)) {
      Crisp.log(DEBUG, TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');

      if (listeners.isEmpty()) {
        disconnect();
      }
    }
  }

  // Actions

  public interface Listener {
    /**
     * Callbacks run on the thread that raised them: socket event threads, the init Timer thread
     * for timeout errors, or the caller of addListener for replayed actions.
     */
    void onConnected();

    void onDisconnected();

    void onError(@NonNull Throwable throwable);

    void onAction(@NonNull ErrorEvent action);
  }

  public interface InstanceCallback {
    /**
     * onReady receives the shared instance. onUnavailable receives the settings failure, a
     * SettingsUnavailableException, or the URISyntaxException from building the socket.
     */
    void onReady(@NonNull ChatSocket instance);

    void onUnavailable(@NonNull Throwable throwable);
  }

  public void emitAction(BasicEvent action) {
    // Without a connection the action is appended to pendingActions and sent, in order, after the
    // next session:joined.
    if (isSocketConnected()) {
      String eventName = action.getEventName();
      JSONObject json = action.toJsonObject();
      logSentAction(action);
      socket.emit(eventName, json);
    } else {
      pendingActions.add(action);
    }
  }
}
