/*
 * Static entry point that caches user, session and helpdesk calls made before a chat session
 * exists, then replays them once the session loads. While the sessionLoaded flag is false, each
 * setter stores its value in a static field or list. When the flag is true, the value goes
 * straight to CrispBus. Lifecycle hooks (onSocketConnected, onSessionLoaded, onSettingsReceived,
 * onChatboxOpened and the matching close/disconnect hooks) flip the flags and flush the pending
 * state. Log output passes through a level filter and then to every registered Logger. Registered
 * EventsCallback objects are invoked by reflection under a lock on the callback list.
 */
package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.bus.ChatSocket;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.PurgeRequestEvent;
import im.crisp.client.internal.util.MediaPlayer;
import im.crisp.client.internal.util.QuoteTrimmer;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.DefaultLogger;
import im.crisp.client.internal.theme.JsonUtils;
import im.crisp.client.internal.theme.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class Crisp {
    /**
     * Tag passed with every log line this class writes.
     */
    public static final String TAG = "Crisp";

    /**
     * Threshold for log and logError: a message is passed on only when
     * getLogLevel().isAtLeast(messageLevel) holds. The same test against DEBUG decides whether
     * keys, values and payloads are appended to the log text.
     */
    @NonNull private static Logger.Level logLevel = Logger.Level.WARN;
    /**
     * Nullable because it is set to null once a custom logger takes its place, so that replacement
     * happens at most once.
     */
    @Nullable private static DefaultLogger defaultLogger = new DefaultLogger();
    /**
     * A copy-on-write list lets log iterate the loggers without a lock while addLogger changes
     * them. It starts with the default logger as its only entry.
     */
    @NonNull private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<>(Collections.singleton(defaultLogger));

    /**
     * Set only through setAppContext, which stores the application context.
     */
    @Nullable private static Context appContext;
    /**
     * Each user field that is non-null holds a value waiting to be sent. It is reset to null when
     * CrispBus accepts the value or when clearSession runs.
     */
    @Nullable private static String userAvatar;
    @Nullable private static Company userCompany;
    @Nullable private static String userEmail;
    @Nullable private static String userNickname;
    @Nullable private static String userPhone;
    /**
     * Key/value pairs set before the session loads. A later call with the same key replaces the
     * earlier value in the JSON object.
     */
    @NonNull private static final JsonObject sessionData = new JsonObject();
    /**
     * Events queued before load; flushSessionEvents sends them and empties the list.
     */
    @NonNull private static final ArrayList<SessionEvent> sessionEvents = new ArrayList<>();
    /**
     * Not final because an overwrite request before load replaces the whole list with the caller's
     * sanitized batch.
     */
    @NonNull private static ArrayList<String> sessionSegments = new ArrayList<>();
    /**
     * True once an overwrite was requested before load. Later appends join the replacement list,
     * and the whole batch is then sent with overwrite set.
     */
    private static boolean overwriteSegments;
    @NonNull private static final ArrayList<Content> localMessages = new ArrayList<>();
    /**
     * A pending helpdesk search and a pending article exclude each other: setting one clears the
     * other. When both hooks replay, the article is checked first.
     */
    private static boolean pendingHelpdeskSearch;
    @Nullable private static ArticleSearchEvent.ArticleSummary pendingArticle;
    /**
     * Guarded by synchronized(callbacks) in addCallback, removeCallback and dispatchEvent.
     */
    @NonNull private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();
    /**
     * Flags set only by the lifecycle hooks. socketConnected blocks configure, setTokenID and
     * enableNotifications. sessionLoaded decides between caching a call and forwarding it.
     */
    private static boolean chatboxOpened;
    private static boolean socketConnected;
    private static boolean sessionLoaded;

    /**
     * Keys of 1 to 50 ASCII letters, digits, underscores or hyphens. For example "plan_tier-2"
     * matches, while "plan tier" (space) or a 51-character key is rejected.
     */
    @NonNull private static final Pattern SESSION_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");

    /**
     * The confirmation is logged after the assignment, so the new level decides whether it is
     * printed.
     */
    public static void setLogLevel(@NonNull final Logger.Level level) {
        logLevel = level;
        log(Logger.Level.INFO, TAG, "Log level set to " + level);
    }

    /**
     * Duplicates are detected with equals via contains.
     */
    public static void addLogger(@NonNull final Logger logger) {
        if (loggers.contains(logger)) {
            log(Logger.Level.WARN, TAG, "Logger already added, ignoring...");
        } else {
            // The first custom logger replaces the default one
            if (loggers.add(logger) && defaultLogger != null) {
                loggers.remove(defaultLogger);
                defaultLogger = null;
                log(Logger.Level.INFO, TAG, "Logger " + logger + " added");
            }
        }
    }

    /**
     * Keeps whatever token is already cached.
     */
    public static void configure(@NonNull final Context context, @NonNull final String website) {
        applyConfiguration(context, website, null, false);
    }

    /**
     * Passing true replaces the cached token with null; passing false keeps it.
     */
    public static void configure(@NonNull final Context context, @NonNull final String website, final boolean clearExistingToken) {
        applyConfiguration(context, website, null, clearExistingToken);
    }

    /**
     * Always replaces the cached token, including with null.
     */
    public static void configure(@NonNull final Context context, @NonNull final String website, @Nullable final String tokenId) {
        applyConfiguration(context, website, tokenId, true);
    }

    /**
     * Shared by all configure overloads and ignored while the socket is connected. A first
     * configure (no cached website) or a different website clears every pending cached call. The
     * same website keeps them: configure("A"), setUserEmail, configure("A") keeps the email, while
     * configure("B") drops it.
     */
    private static void applyConfiguration(@NonNull final Context context,
                                           @NonNull final String website,
                                           @Nullable final String tokenId,
                                           final boolean replaceToken) {
        if (socketConnected) {
            log(Logger.Level.WARN, TAG, "Crisp.configure called while socket is already connected, " +
                    "ignoring...");
            return;
        }
        final CacheStore cache = CacheStore.getInstance(context.getApplicationContext());
        final String cachedWebsite = cache.getWebsite();
        // Computed before setWebsite overwrites the cached value it compares against.
        boolean resetSession = cachedWebsite == null || !cachedWebsite.equals(website);
        cache.setWebsite(website);
        if (replaceToken) {
            cache.setToken(tokenId);
        }
        if (resetSession) {
            clearSession();
            log(Logger.Level.INFO, TAG, "Website has changed, any waiting calls has been cleared...");
        }
    }

    /**
     * Requires a website cached by an earlier configure and no connected socket; otherwise the
     * token is left unchanged.
     */
    public static void setTokenID(@NonNull final Context context, @Nullable final String tokenId) {
        final CacheStore cache = CacheStore.getInstance(context.getApplicationContext());
        if (socketConnected || cache.getWebsite() == null) {
            log(Logger.Level.WARN, TAG, "Crisp.setTokenID called before Crisp.configure or while " +
                    "socket is already connected, ignoring...");
            return;
        }
        cache.setToken(tokenId);
    }

    /**
     * Once a session is loaded, the purge is requested by posting a PurgeRequestEvent on the bus
     * rather than reset here. Before that it runs a non-immediate resetSession.
     */
    public static void resetChatSession(@NonNull final Context context) {
        if (sessionLoaded) {
            log(Logger.Level.INFO, TAG, "Session is already loaded, requesting purge from app...");
            CrispBus.getInstance().onAction(new PurgeRequestEvent());
        } else {
            resetSession(context, false);
        }
    }

    /**
     * Pending cached calls are dropped first. The cache is reset on the spot when immediate is
     * true, no push token is stored, or no session is cached. Otherwise the reset is handed to
     * ChatSocket as a SessionResetTask carrying the push token and the cache.
     */
    public static void resetSession(@NonNull final Context context, final boolean immediate) {
        clearSession();
        log(Logger.Level.INFO, TAG, "Session reset has been requested, " +
                "any waiting calls has been cleared...");
        final CacheStore cache = CacheStore.getInstance(context.getApplicationContext());
        final String pushTokenId = cache.getNotificationToken();
        final SessionJoinedEvent session = cache.getSession();
        if (immediate || pushTokenId == null || session == null) {
            cache.resetSession();
        } else {
            ChatSocket.requestReset(new SessionResetTask(pushTokenId, cache));
        }
    }

    /**
     * Returns null before the session loads, and also when no session is cached.
     */
    @Nullable
    public static String getSessionIdentifier(@NonNull final Context context) {
        if (!sessionLoaded) {
            log(Logger.Level.WARN, TAG, "Session is not loaded yet");
            return null;
        }
        final SessionJoinedEvent session = CacheStore.getInstance(context.getApplicationContext())
                .getSession();
        return session != null ? session.getSessionId() : null;
    }

    /**
     * An invalid key is dropped after an ERROR log. Before load the pair goes into sessionData;
     * after load it is sent at once and no result is checked.
     */
    public static void setSessionBool(@NonNull final String key, final boolean value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!sessionLoaded) {
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" +
                    (getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " {\"" + key + "\": " + value + '}' : "") +
                    "...");
            sessionData.addProperty(key, value);
        } else {
            CrispBus.getInstance().setSessionBoolean(key, value);
        }
    }

    /**
     * Same flow as setSessionBool, for an int value.
     */
    public static void setSessionInt(@NonNull final String key, final int value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!sessionLoaded) {
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" +
                    (getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " {\"" + key + "\": " + value + '}' : "") +
                    "...");
            sessionData.addProperty(key, value);
        } else {
            CrispBus.getInstance().setSessionInt(key, value);
        }
    }

    /**
     * Same flow as setSessionBool; the debug log quotes the string value.
     */
    public static void setSessionString(@NonNull final String key, @NonNull final String value) {
        if (!isValidSessionKey(key)) {
            return;
        }
        if (!sessionLoaded) {
            final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" +
                    (verbose ? " {\"" + key + "\": \"" + value + "\"}" : "") +
                    "...");
            sessionData.addProperty(key, value);
        } else {
            CrispBus.getInstance().setSessionString(key, value);
        }
    }

    /**
     * Appends a single segment.
     */
    public static void setSessionSegment(@NonNull final String segment) {
        setSessionSegment(segment, false);
    }

    /**
     * Wraps the segment in a one-element list for setSessionSegments.
     */
    public static void setSessionSegment(@NonNull final String segment, final boolean overwrite) {
        setSessionSegments(Collections.singletonList(segment), overwrite);
    }

    /**
     * Appends the segments without overwriting.
     */
    public static void setSessionSegments(@NonNull final List<String> segments) {
        setSessionSegments(segments, false);
    }

    /**
     * Before load, overwrite replaces the cache and sets the flag. For example, ["a"] appended,
     * then ["b"] with overwrite, then ["c"] appended leaves ["b","c"] with overwriteSegments true.
     * After load the batch goes to CrispBus. On success the cache and flag are cleared; on failure
     * nothing from this batch is cached.
     */
    public static void setSessionSegments(@NonNull final List<String> segments, final boolean overwrite) {
        // Sanitizing works on this copy, so the caller's list is never modified.
        final ArrayList<String> trimmedSegments = new ArrayList<>(segments);
        sanitizeSegments(trimmedSegments);
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded) {
            if (overwrite) {
                sessionSegments = trimmedSegments;
                overwriteSegments = true;
                log(Logger.Level.INFO, TAG, "Session is not loaded yet, setting session segments" +
                        (verbose ? ": " + trimmedSegments : "") +
                        "...");
            } else {
                sessionSegments.addAll(trimmedSegments);
                log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session segments" +
                        (verbose ? ": " + trimmedSegments : "") +
                        "...");
            }
        } else {
            if (CrispBus.getInstance().setSessionSegments(trimmedSegments, overwrite)) {
                sessionSegments.clear();
                overwriteSegments = false;
            }
        }
    }

    /**
     * Wrapped in a mutable list so both paths can use the list-based method.
     */
    public static void pushSessionEvent(@NonNull final SessionEvent event) {
        pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * After load the events are forwarded immediately and nothing is queued.
     */
    public static void pushSessionEvents(@NonNull final List<SessionEvent> events) {
        if (!sessionLoaded) {
            sessionEvents.addAll(events);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session events" +
                    (getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ": " + events : "") +
                    "...");
        } else {
            CrispBus.getInstance().pushSessionEvents(events);
        }
    }

    /**
     * Returns false only when StringUtils.toUrl yields null. A failed send after load still
     * returns true. On failure userAvatar keeps whatever was cached earlier; when called from
     * onSessionLoaded that is this same URL, so it stays for the next load.
     */
    public static boolean setUserAvatar(@NonNull final String avatarUrl) {
        final URL url = StringUtils.toUrl(avatarUrl);
        if (url == null) {
            return false;
        }
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded) {
            userAvatar = avatarUrl;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user avatar" +
                    (verbose ? " " + avatarUrl : "") +
                    "...");
        } else {
            if (CrispBus.getInstance().setUserAvatar(url)) {
                userAvatar = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user avatar" +
                        (verbose ? " " + avatarUrl : "") +
                        ". We'll retry automatically on next session loading or try again later");
            }
        }
        return true;
    }

    /**
     * No validation and no result. Caching and clearing follow the same rules as the avatar.
     */
    public static void setUserCompany(@NonNull final Company company) {
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded) {
            userCompany = company;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user company" +
                    (verbose ? " " + company : "") +
                    "...");
        } else {
            if (CrispBus.getInstance().setUserCompany(company)) {
                userCompany = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user company" +
                        (verbose ? " " + company : "") +
                        ". We'll retry automatically on next session loading or try again later");
            }
        }
    }

    /**
     * Returns false only when StringUtils.isEmail rejects the address, in which case nothing is
     * cached or sent. The log names the platform EMAIL_ADDRESS pattern.
     */
    public static boolean setUserEmail(@NonNull final String email) {
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!StringUtils.isEmail(email)) {
            log(Logger.Level.WARN, TAG, "User email " +
                    (verbose ? email + ' ' : "") +
                    "does not match platform pattern " + Patterns.EMAIL_ADDRESS + ", aborting...");
            return false;
        }
        if (!sessionLoaded) {
            userEmail = email;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user email" +
                    (verbose ? " " + email : "") +
                    "...");
        } else {
            if (CrispBus.getInstance().setUserEmail(email)) {
                userEmail = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user email" +
                        (verbose ? " " + email : "") +
                        ". We'll retry automatically on next session loading or try again later");
            }
        }
        return true;
    }

    /**
     * Accepted without validation; caching and clearing follow the same rules as the avatar.
     */
    public static void setUserNickname(@NonNull final String nickname) {
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded) {
            userNickname = nickname;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user nickname" +
                    (verbose ? " " + nickname : "") +
                    "...");
        } else {
            if (CrispBus.getInstance().setUserNickname(nickname)) {
                userNickname = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user nickname" +
                        (verbose ? " " + nickname : "") +
                        ". We'll retry automatically on next session loading or try again later");
            }
        }
    }

    /**
     * Returns false only when StringUtils.isPhone rejects the number. The log names the platform
     * PHONE pattern.
     */
    public static boolean setUserPhone(@NonNull final String phone) {
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!StringUtils.isPhone(phone)) {
            log(Logger.Level.WARN, TAG, "User phone " +
                    (verbose ? phone + ' ' : "") +
                    "does not match platform pattern " + Patterns.PHONE + ", aborting...");
            return false;
        }
        if (!sessionLoaded) {
            userPhone = phone;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user phone" +
                    (verbose ? " " + phone : "") +
                    "...");
        } else {
            if (CrispBus.getInstance().setUserPhone(phone)) {
                userPhone = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user phone" +
                        (verbose ? " " + phone : "") +
                        ". We'll retry automatically on next session loading or try again later");
            }
        }
        return true;
    }

    /**
     * Writes the preference only when a website is configured and the socket is not connected.
     */
    public static void enableNotifications(@NonNull final Context context, final boolean enabled) {
        final CacheStore cache = CacheStore.getInstance(context.getApplicationContext());
        if (socketConnected || cache.getWebsite() == null) {
            log(Logger.Level.WARN, TAG, "No website has been configured or session is not loaded " +
                    "yet, aborting...");
            return;
        }
        cache.setNotificationEnabled(enabled);
    }

    /**
     * After load the message is pushed at once as a one-element list.
     */
    public static void showMessage(@NonNull final Content content) {
        final boolean verbose = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded) {
            localMessages.add(content);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching local message" +
                    (verbose ? " " + content : "") +
                    "...");
        } else {
            CrispBus.getInstance().pushLocalMessages(Collections.singletonList(content));
        }
    }

    /**
     * The list is emptied right after the push; the push returns nothing that is checked here.
     */
    private static void flushMessages() {
        CrispBus.getInstance().pushLocalMessages(localMessages);
        localMessages.clear();
    }

    /**
     * With cached settings, openHelpdesk may still defer if the chatbox is closed. Without
     * settings the search is marked pending and any pending article is dropped, so the newest
     * request wins.
     */
    public static void searchHelpdesk(@NonNull final Context context) {
        final CacheStore cache = CacheStore.getInstance(context.getApplicationContext());
        final SettingsEvent settings = cache.getSettings();
        if (settings != null) {
            openHelpdesk(settings);
        } else {
            pendingArticle = null;
            pendingHelpdeskSearch = true;
            final String websiteId = cache.getWebsite();
            log(Logger.Level.INFO, TAG,
                (websiteId != null ? "Website settings are not loaded yet" :
                                "No website is configured") +
                    ", caching Open Helpdesk...");
        }
    }

    /**
     * Once the chatbox is open the pending flag is cleared whether or not the helpdesk is enabled,
     * so a disabled helpdesk is not retried. A closed chatbox re-marks the request as pending for
     * onChatboxOpened.
     */
    private static void openHelpdesk(@NonNull final SettingsEvent settings) {
        if (chatboxOpened) {
            if (settings.isHelpdeskEnabled()) {
                CrispBus.getInstance().notifyOpenHelpdesk();
            } else {
                log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not " +
                        "configured for website" +
                        (getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ' ' + settings.getWebsiteId() : "") +
                        ", aborting...");
            }
            pendingHelpdeskSearch = false;
        } else {
            pendingArticle = null;
            pendingHelpdeskSearch = true;
            log(Logger.Level.INFO, TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
        }
    }

    /**
     * Opens the article with no category and no title.
     */
    public static void openHelpdeskArticle(@NonNull final Context context, @NonNull final String slug,
                                           @NonNull final String locale) {
        openHelpdeskArticle(context, slug, locale, null, null);
    }

    /**
     * Opens the article with no title.
     */
    public static void openHelpdeskArticle(@NonNull final Context context, @NonNull final String slug,
                                           @NonNull final String locale, @Nullable final String category) {
        openHelpdeskArticle(context, slug, locale, category, null);
    }

    /**
     * The newest request replaces any pending search or article.
     */
    public static void openHelpdeskArticle(@NonNull final Context context, @NonNull final String slug,
                                           @NonNull final String locale, @Nullable final String category,
                                           @Nullable final String title) {
        pendingHelpdeskSearch = false;
        // The ArticleSummary constructor takes title before category, the reverse of this method's
        // parameters.
        final ArticleSearchEvent.ArticleSummary article = new ArticleSearchEvent.ArticleSummary(slug, locale, title, category);
        pendingArticle = article;
        openArticle(context, article);
    }

    /**
     * Without cached settings the article stays in pendingArticle for onSettingsReceived.
     */
    private static void openArticle(@NonNull final Context context,
                                    @NonNull final ArticleSearchEvent.ArticleSummary article) {
        final CacheStore cache = CacheStore.getInstance(context.getApplicationContext());
        final SettingsEvent settings = cache.getSettings();
        if (settings != null) {
            openPendingArticle(settings, article);
        } else {
            final String websiteId = cache.getWebsite();
            log(Logger.Level.INFO, TAG,
                    (websiteId != null ? "Website settings are not loaded yet" :
                            "No website is configured") +
                            ", caching Open Helpdesk Article...");
        }
    }

    /**
     * With the chatbox closed this does nothing and keeps pendingArticle for onChatboxOpened.
     * Otherwise the article is cleared after one attempt, enabled or not.
     */
    private static void openPendingArticle(@NonNull final SettingsEvent settings,
                                           @NonNull final ArticleSearchEvent.ArticleSummary article) {
        if (chatboxOpened) {
            if (settings.isHelpdeskEnabled()) {
                CrispBus.getInstance().notifyArticleSummary(article);
            } else {
                log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not " +
                        "configured for website" +
                        (getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ' ' + settings.getWebsiteId() : "") +
                        ", aborting...");
            }
            pendingArticle = null;
        }
    }

    /**
     * A callback equal to one already registered is rejected.
     */
    public static void addCallback(@NonNull final EventsCallback callback) {
        synchronized (callbacks) {
            if (indexOfCallback(callback) == -1) {
                callbacks.add(callback);
            } else {
                log(Logger.Level.WARN, TAG, "Callback is already added, aborting...");
            }
        }
    }

    /**
     * Removes the first callback equal to the given one.
     */
    public static void removeCallback(@NonNull final EventsCallback callback) {
        synchronized (callbacks) {
            final int index = indexOfCallback(callback);
            if (index > -1) {
                callbacks.remove(index);
            } else {
                log(Logger.Level.WARN, TAG, "Callback not found, aborting...");
            }
        }
    }

    /**
     * Linear search by equals; both callers hold the lock on callbacks.
     */
    private static int indexOfCallback(@NonNull final EventsCallback callback) {
        int i = 0;
        for (final EventsCallback cb : callbacks) {
            if (callback.equals(cb)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * For callback methods that take no parameters.
     */
    private static void dispatchEvent(@NonNull final Method method) {
        dispatchEvent(method, null);
    }

    // Invokes the given EventsCallback method on every registered callback
    private static void dispatchEvent(@NonNull final Method method, @Nullable final Object event) {
        // The lock is held while callbacks run, over a copy of the list, so a callback may add or
        // remove callbacks. An exception thrown by one callback is logged and the rest still
        // receive the event.
        synchronized (callbacks) {
            for (final EventsCallback callback : new ArrayList<>(callbacks)) {
                try {
                    // A null event selects the no-argument invoke, so a one-parameter method
                    // cannot be given null.
                    if (event != null) {
                        method.invoke(callback, event);
                    } else {
                        method.invoke(callback);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    log(Logger.Level.WARN, TAG, "Failed to call EventsCallback." + method.getName() + '(' + (event != null ? event.getClass().getSimpleName() : "") + ')');
                }
            }
        }
    }

    /**
     * Each notify method looks up its EventsCallback method by name on every call. A
     * NoSuchMethodException is only logged at DEBUG and no callback is invoked.
     */
    private static void notifySessionLoaded(@NonNull final String sessionId) {
        try {
            final Method method = EventsCallback.class.getMethod("onSessionLoaded", String.class);
            dispatchEvent(method, sessionId);
        } catch (NoSuchMethodException e) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
    }

    /**
     * Invokes onChatOpened() on each registered callback.
     */
    private static void notifyChatOpened() {
        try {
            final Method method = EventsCallback.class.getMethod("onChatOpened");
            dispatchEvent(method);
        } catch (NoSuchMethodException e) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatOpened() method not found");
        }
    }

    /**
     * Invokes onChatClosed() on each registered callback.
     */
    private static void notifyChatClosed() {
        try {
            final Method method = EventsCallback.class.getMethod("onChatClosed");
            dispatchEvent(method);
        } catch (NoSuchMethodException e) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatClosed() method not found");
        }
    }

    /**
     * Invokes onMessageSent(Message) with the sent message.
     */
    private static void notifyMessageSent(@NonNull final Message message) {
        try {
            final Method method = EventsCallback.class.getMethod("onMessageSent", Message.class);
            dispatchEvent(method, message);
        } catch (NoSuchMethodException e) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
    }

    /**
     * Invokes onMessageReceived(Message) with the received message.
     */
    private static void notifyMessageReceived(@NonNull final Message message) {
        try {
            final Method method = EventsCallback.class.getMethod("onMessageReceived", Message.class);
            dispatchEvent(method, message);
        } catch (NoSuchMethodException e) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
    }

    @NonNull
    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    /**
     * Filtered at ERROR level; each logger receives the Throwable itself.
     */
    public static void logError(@Nullable final String tag, @NonNull final Throwable t) {
        if (!getLogLevel().isAtLeast(Logger.Level.ERROR)) {
            return;
        }
        for (final Logger logger : loggers) {
            logger.log(tag, t);
        }
    }

    /**
     * Returns before any string is passed on when the level is filtered out. The message text is
     * already built by the caller at that point.
     */
    public static void log(@NonNull final Logger.Level level, @Nullable final String tag,
                           @NonNull final String message) {
        if (!getLogLevel().isAtLeast(level)) {
            return;
        }
        for (final Logger logger : loggers) {
            logger.log(level, tag, message);
        }
    }

    /**
     * Before the session loads the token is dropped, not cached.
     */
    public static void setPushToken(@NonNull final Context context, @NonNull final String token) {
        if (!sessionLoaded) {
            return;
        }
        CrispBus.getInstance().sendNotificationToken(context, token);
    }

    static void setAppContext(@NonNull final Context context) {
        appContext = context.getApplicationContext();
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Used by all three typed session setters before anything is cached or sent.
     */
    private static boolean isValidSessionKey(@NonNull final String key) {
        final boolean valid = SESSION_KEY_PATTERN.matcher(key).matches();
        if (!valid) {
            log(Logger.Level.ERROR, TAG, "Trying to set session data with invalid \"" + key + "\" key, ignoring...\nSession data key must match the " + SESSION_KEY_PATTERN.pattern() + " pattern");
        }
        return valid;
    }

    /**
     * sessionData is cleared only when CrispBus accepts it; otherwise it waits for the next
     * onSessionLoaded.
     */
    private static void flushSessionData() {
        if (CrispBus.getInstance().setSessionData(sessionData)) {
            JsonUtils.clear(sessionData);
        }
    }

    // Invalid segments are logged and dropped from the list
    private static void sanitizeSegments(@NonNull final List<String> segmentList) {
        // A ListIterator lets each segment be replaced by QuoteTrimmer.trimQuotes in place, or
        // removed when that throws IllegalArgumentException, during one pass.
        final ListIterator<String> it = segmentList.listIterator();
        while (it.hasNext()) {
            final String segment = it.next();
            try {
                it.set(QuoteTrimmer.trimQuotes(segment));
            } catch (IllegalArgumentException e) {
                logError(TAG, e);
                it.remove();
            }
        }
    }

    /**
     * The queue is emptied right after the push; no result is checked.
     */
    private static void flushSessionEvents() {
        CrispBus.getInstance().pushSessionEvents(sessionEvents);
        sessionEvents.clear();
    }

    /**
     * Drops every pre-load cache and any pending helpdesk request. The lifecycle flags, callbacks,
     * loggers and CacheStore are left untouched.
     */
    private static void clearSession() {
        userAvatar = null;
        userCompany = null;
        userEmail = null;
        userNickname = null;
        userPhone = null;
        JsonUtils.clear(sessionData);
        sessionEvents.clear();
        sessionSegments.clear();
        overwriteSegments = false;
        localMessages.clear();
        pendingHelpdeskSearch = false;
        pendingArticle = null;
    }

    /**
     * Callbacks are notified first, then any pending helpdesk request is replayed with
     * chatboxOpened already true. A pending article takes precedence over a pending search.
     */
    static void onChatboxOpened(@NonNull final Context context) {
        chatboxOpened = true;
        notifyChatOpened();
        final ArticleSearchEvent.ArticleSummary article = pendingArticle;
        if (article != null) {
            openArticle(context, article);
        } else if (pendingHelpdeskSearch) {
            searchHelpdesk(context);
        }
    }

    /**
     * The media player is released before callbacks hear that the chat closed.
     */
    static void onChatboxClosed(@NonNull final Context context) {
        chatboxOpened = false;
        MediaPlayer.release();
        notifyChatClosed();
    }

    /**
     * Uses the received settings directly rather than the cache. If the chatbox is still closed,
     * the request stays pending.
     */
    public static void onSettingsReceived(@NonNull final SettingsEvent event) {
        final ArticleSearchEvent.ArticleSummary article = pendingArticle;
        if (article != null) {
            openPendingArticle(event, article);
        } else if (pendingHelpdeskSearch) {
            openHelpdesk(event);
        }
    }

    /**
     * From here on, configure, setTokenID and enableNotifications are ignored.
     */
    public static void onSocketConnected() {
        socketConnected = true;
    }

    /**
     * Clearing sessionLoaded makes later setter calls cache again until the next onSessionLoaded.
     */
    public static void onSocketDisconnected() {
        socketConnected = false;
        sessionLoaded = false;
    }

    // Replays every call cached while the session was not loaded
    public static void onSessionLoaded(@NonNull final String sessionId) {
        // Must be set before the replay so each setter forwards to CrispBus instead of caching its
        // value again.
        sessionLoaded = true;
        notifySessionLoaded(sessionId);

        // Each field is read into a local first, because the setter sets the field to null when
        // CrispBus accepts the value.
        final String avatar = userAvatar;
        if (avatar != null) {
            setUserAvatar(avatar);
        }
        final Company company = userCompany;
        if (company != null) {
            setUserCompany(company);
        }
        final String email = userEmail;
        if (email != null) {
            setUserEmail(email);
        }
        final String nickname = userNickname;
        if (nickname != null) {
            setUserNickname(nickname);
        }
        final String phone = userPhone;
        if (phone != null) {
            setUserPhone(phone);
        }
        // Data and events are flushed directly, since they are already validated and sanitized.
        if (!JsonUtils.isEmpty(sessionData)) {
            flushSessionData();
        }
        if (!sessionEvents.isEmpty()) {
            flushSessionEvents();
        }
        // This passes the cached list back into setSessionSegments. It is copied and re-sanitized
        // there, then cleared only if CrispBus.setSessionSegments succeeds. overwriteSegments
        // carries over a pending overwrite.
        if (!sessionSegments.isEmpty()) {
            setSessionSegments(sessionSegments, overwriteSegments);
        }
        // Local messages are replayed last, after user and session data.
        if (!localMessages.isEmpty()) {
            flushMessages();
        }
    }

    /**
     * Forwards a sent message to the registered callbacks.
     */
    public static void onMessageSent(@NonNull final Message message) {
        notifyMessageSent(message);
    }

    /**
     * Forwards a received message to the registered callbacks.
     */
    public static void onMessageReceived(@NonNull final Message message) {
        notifyMessageReceived(message);
    }
}
