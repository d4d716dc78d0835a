package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.exception.SdkException;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.theme.DateConstants;
import im.crisp.client.internal.theme.DateFormatter;
import im.crisp.client.internal.theme.VersionTolerantObjectInputStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

/**
 * CacheStore handles a persistent cache of the SDK state between app runs, mainly using session info
 * (id, metadata, token, messages, ...).
 * It's bound to the Application context implicitly.
 */
public final class CacheStore {
    //region Constants
    private static final String cacheDirPath = "/im.crisp.client/cache/data";

    /**
     * '_' is one of the characters DiskLruCache accepts in keys, so it can join a prefix and an
     * ID.
     */
    private static final char separator = '_';

    private static final String websiteKey = "website";
    private static final String settingsKey = "settings";
    private static final String sessionKey = "session";
    private static final String tokenKey = "token";
    private static final String notificationEnabledKey = "notification_enabled";
    private static final String notificationStatusKey = "notification_status";
    private static final String notificationTokenKey = "notification_token";
    private static final String messagesKey = "messages";
    private static final String pendingMessagesKey = "messages_pending";
    private static final String messageKey = "message";
    private static final String uploadKey = "upload";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. Beyond this, DiskLruCache evicts the least recently
     * used entries.
     */
    private static final int maxCacheSize = 10 * 1024 * 1024; // 10MB
    private static final int cacheVersion = 2; // app version passed to DiskLruCache.open
    //endregion

    //region Singleton
    private static CacheStore instance = null;
    //endregion

    @NonNull
    private DiskLruCache cache;

    /**
     * Website Identifier (public).
     */
    @Nullable
    private String website;
    @Nullable
    private String websiteLower;
    @Nullable
    private String token;

    @Nullable
    private SessionJoinedEvent session;

    @NonNull
    private ArrayList<Long> messageIds;
    @Nullable
    private ArrayList<ChatMessage> messages;
    @NonNull
    private ArrayList<Long> pendingMessageIds;
    @Nullable
    private ArrayList<ChatMessage> pendingMessages;

    @Nullable
    private Boolean notificationEnabled;
    @Nullable
    private CrispNotificationClient.NotificationStatus notificationStatus;
    @Nullable
    private String notificationToken;

    private SettingsEvent settings;

    @Nullable
    private String uploadId = null;

    //region Initializer

    /**
     * Build a new `CacheStore` bound to the current application context used by the SDK.
     *
     * @param context the context to bind the `CacheStore` to (application context).
     */
    private CacheStore(@NonNull Context context) {
        File cacheDir = context.getCacheDir();

        try {
            String cacheDirPathCanonicalized = cacheDir.getCanonicalPath() + cacheDirPath;
            File storePath = new File(cacheDirPathCanonicalized);

            // DiskLruCache wipes the whole directory when the stored app version differs from
            // cacheVersion, so raising it discards every cached entry. valueCount is 1, which is
            // why every read and write below uses stream index 0.
            this.cache = DiskLruCache.open(storePath, CacheStore.cacheVersion, 1, CacheStore.maxCacheSize);

            // If no website/session exists, try to restore  it from previous version
            // (hence the check against `getWebsite` for restoration)
            if (getWebsite() == null) {
                SettingsEvent oldSettings = loadGlobalSettings();
                if (oldSettings != null) {
                    restoreSession(oldSettings);
                    return;
                }
            }
            reload();
        } catch (IOException exception) {
            // Disk cache initialization failures are logged, not thrown
            Crisp.logError("Crisp", exception);
        }
    }

    /**
     * Create a new `CacheStore` instance bound to the a context (the application's context).
     * @param   context The Application context
     * @return          The newly built or pre-existing `CacheStore`
     */
    @NonNull
    public static CacheStore getInstance(@NonNull Context context) {
        // The first call builds the store and binds it to this context. Later calls return the
        // same instance whatever context is passed.
        if (instance == null) {
            instance = new CacheStore(context);
        }

        return instance;
    }

    /**
     * Get the singleton instance for `CacheStore`.
     * MUST be called after initializing `CacheStore` with `getInstance(Context)`.
     * @return The `CacheStore` instance currently initialized
     */
    @NonNull
    public static CacheStore getInstance() {
        // This returns null until getInstance(Context) has run at least once.
        return instance;
    }

    /**
     * Reload and populate all lazy attributes
     */
    private void reload() {
        loadNotificationEnabled(true);
        loadNotificationToken(true);
        loadSettings(true);
        loadToken(true);

        SessionJoinedEvent loadedSession = loadSession(true);
        if (loadedSession != null) {
            loadNotificationStatus(true);
            loadMessageIds(true);
        } else {
            // With no session there is no session ID to build the message or status keys from, so
            // these start empty instead of being read from disk.
            notificationStatus = null;
            messageIds = new ArrayList<>(0);
            messages = new ArrayList<>(0);
            pendingMessageIds = new ArrayList<>(0);
            pendingMessages = new ArrayList<>(0);
        }

        // Any upload key from the previously loaded state is dropped whenever the cached state is
        // reloaded.
        this.clearUpload();
    }

    //endregion

    private void restoreSession(@NonNull SettingsEvent oldSettings) {
        // Restore and migrate an older session using the legacy global key
        // 1. Set the session website ID
        // 2. Restore the legacy global settings
        // 3. Restore the legacy global session
        if (!setWebsite(oldSettings.getWebsiteId()) || !saveSettings(oldSettings)) {
            // The migration stops if the website cannot be set or the old settings cannot be saved
            // under the new per-website key.
            return;
        }

        // Sessions come from the legacy key without a website suffix. Their messages are stored
        // under the session ID, so they are loaded once the session is saved.
        SessionJoinedEvent oldSession = loadGlobalSession();
        if (oldSession != null && saveSession(oldSession)) {
            loadMessageIds(true);
        }
    }

    //region Notifications

    /**
     * Load and cache the value for `isNotificationEnabled` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    private synchronized boolean loadNotificationEnabled(boolean reload) {
        if (notificationEnabled == null || reload) {
            // Load the boolean for notification enabled
            DiskLruCache.Snapshot snapshot;

            try {
                // DiskLruCache keys only accept lowercase letters, digits, '_' and '-', so
                // per-website keys use the lowercased website ID.
                snapshot = cache.get(notificationEnabledKey + separator + websiteLower);
                if (snapshot == null) {
                    notificationEnabled = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    notificationEnabled = (boolean) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                Crisp.logError("Crisp", exception);
                notificationEnabled = null;
            }
        }

        // A missing or unreadable flag counts as disabled.
        return (notificationEnabled != null && notificationEnabled);
    }

    /**
     * Save notifications enabled/disabled state in `CacheStore` (used internally) for current website
     *
     * @param   enabled Do notifications are enabled or disabled for the current website
     */
    private boolean saveNotificationEnabled(boolean enabled) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        try {
            DiskLruCache.Editor editor = cache.edit(notificationEnabledKey + separator + websiteLower);
            if (editor != null) {
                ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
                oos.writeObject(enabled);
                oos.close();
                editor.commit();
                return true;
            }

            Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to " + (enabled ? "enable" : "disable") + " notifications for website" + (includeDetails ? (' ' + websiteLower) : "") + ", another cache edit is in progress...");

            return false;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Load and save the current notification status.
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @NonNull
    private synchronized CrispNotificationClient.NotificationStatus loadNotificationStatus(boolean reload) {
        // The status is stored per session ID, so with no session it is not read.
        if (session != null && (notificationStatus == null || reload)) {
            // Restore the notification status
            try {
                DiskLruCache.Snapshot snapshot = cache.get(notificationStatusKey + separator + session.getSessionId());
                if (snapshot == null) {
                    notificationStatus = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    notificationStatus = (CrispNotificationClient.NotificationStatus) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                notificationStatus = null;
                Crisp.logError("Crisp", exception);
            }
        }

        // Callers never get null: with no stored status the result is NONE.
        return notificationStatus != null ? notificationStatus : CrispNotificationClient.NotificationStatus.NONE;
    }

    /**
     * Save the current session's current notification status.
     *
     * @param   newStatus   The new notification status
     */
    private boolean saveNotificationStatus(@NonNull CrispNotificationClient.NotificationStatus newStatus) {
        try {
            DiskLruCache.Editor editor = cache.edit(notificationStatusKey + separator + session.getSessionId());
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(newStatus);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Clear current notification status.
     */
    private boolean clearNotificationStatus() {
        // A status that was never loaded or set counts as already cleared.
        if (notificationStatus == null) {
            return true;
        }

        try {
            String sessionId = session.getSessionId();
            if(cache.remove(notificationStatusKey + separator + sessionId)) {
                notificationStatus = null;
                return true;
            }

            boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear notifications permissions of session " + (includeDetails ? (sessionId + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : ""));

            return false;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Save new notification token.
     *
     * @param   newToken    The new notification token
     */
    private boolean saveNotificationToken(@NonNull String newToken) {
        try {
            // The notification token is stored under a single key shared across websites, unlike
            // the per-website entries.
            DiskLruCache.Editor editor = cache.edit(notificationTokenKey);
            if (editor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(newToken);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Save the website ID.
     *
     * @param   aWebsite    The new website ID
     */
    private boolean saveWebsite(@NonNull String aWebsite) {
        try {
            DiskLruCache.Editor editor = cache.edit(websiteKey);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(aWebsite);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    //endregion

    //region  Message IDs list

    /**
     * Save the message ID in the main list.
     *
     * @param   messageId    Message ID to add to the main list.
     * @param   targetIndex  Index where to insert the messageID.
     * @return               Whether the job succeeded or not
     */
    private boolean insertMessageId(long messageId, int targetIndex) {
        ArrayList<Long> newMessageIds = new ArrayList<>(messageIds);
        newMessageIds.add(targetIndex, messageId);

        return saveMessageIds(newMessageIds);
    }

    /**
     * Remove a message ID from the main list (used to delete messages)
     *
     * @param   messageId    Message ID to delete from the main list.
     * @return               Whether the job succeeded or not
     */
    private boolean removeMessageId(long messageId) {
        ArrayList<Long> updatedMessageIds = new ArrayList<>(messageIds);

        // messageId is a primitive long, which cannot widen to int, so this calls remove(Object)
        // with a boxed Long and removes by value, not by index.
        return updatedMessageIds.remove(messageId) && saveMessageIds(updatedMessageIds);
    }

    /**
     * Save the full message ID list.
     *
     * @param   newMessageIds   The new message ID list to be saved
     */
    private boolean saveMessageIds(@NonNull ArrayList<Long> newMessageIds) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        try {
            DiskLruCache.Editor editor = cache.edit(messagesKey + separator + session.getSessionId());
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp messages for session " + (includeDetails ? (session.getSessionId() + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(newMessageIds);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Get the list of message IDs held in cache (not consistent after message operations)
     * You should ideally use messages array for a full consistent list of `ChatMessage`
     *
     * @return  the message IDs currently stored in Crisp cache
     */
    @NonNull
    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    /**
     * Load and cache the value for `getMessageIds` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @NonNull
    private ArrayList<Long> loadMessageIds(boolean reload) {
        if (messageIds == null || reload) {
            // Restore the message IDs list
            DiskLruCache.Snapshot snapshot;

            try {
                snapshot = cache.get(messagesKey + separator + session.getSessionId());
                if (snapshot == null) {
                    messageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    messageIds = new ArrayList<>((List<Long>) ois.readObject());
                }
            } catch (IOException | ClassNotFoundException exception) {
                Crisp.logError("Crisp", exception);
                messageIds = new ArrayList<>(0);
            }

            // Reload acts in cascade on messages
            loadMessages(reload);
            loadPendingMessageIds(reload);
        }

        return messageIds;
    }

    /**
     * Clear recorded messages (usually on session reset or session ID outdated)
     */
    private boolean clearMessages() {
        // With no tracked IDs there is nothing to remove, so this counts as success without
        // touching the disk.
        if (messageIds.isEmpty()) {
            return true;
        }

        try {
            String sessionId = session.getSessionId();
            if(cache.remove(messagesKey + separator + sessionId)) {
                messageIds = new ArrayList<>(0);
                return true;
            }

            boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear messages of session " + (includeDetails ? (sessionId + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : ""));

            return false;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Save a message ID in pending list
     * @param   messageId The message ID to be added to pending IDs
     */
    private boolean addPendingMessageId(long messageId) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        ArrayList<Long> newMessageIds = new ArrayList<>(pendingMessageIds);

        if (newMessageIds.contains(messageId)) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Pending message " + (includeDetails ? (messageId + " ") : "") + "already exits, abort adding...");

            return false;
        }

        newMessageIds.add(messageId);
        return savePendingMessageIds(newMessageIds);
    }

    /**
     * Remove a message ID from the pending list.
     *
     * @param   messageId    Message ID to delete from the pending list.
     * @return               Whether the job succeeded or not
     */
    private boolean removePendingMessageId(long messageId) {
        ArrayList<Long> updatedMessageIds = new ArrayList<>(pendingMessageIds);

        // As in removeMessageId, this removes by value because a long argument boxes to Long.
        return updatedMessageIds.remove(messageId) && savePendingMessageIds(updatedMessageIds);
    }

    /**
     * Save the full pending message ID list.
     *
     * @param   newMessageIds   The new pending message ID list to be saved
     */
    private boolean savePendingMessageIds(@NonNull ArrayList<Long> newMessageIds) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        String sessionId = session.getSessionId();

        try {
            DiskLruCache.Editor editor = cache.edit(pendingMessagesKey + separator + sessionId);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set pending messages for session " + (includeDetails ? (sessionId + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(newMessageIds);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Get the list of pending message IDs held in cache (not consistent after message operations)
     * You should ideally use pendingMessages array for a full consistent list of `ChatMessage`
     *
     * @return  the message IDs currently stored in Crisp cache
     */
    @NonNull
    private ArrayList<Long> getPendingMessageIds() {
        return loadPendingMessageIds(false);
    }

    /**
     * Load and cache the value for `getPendingMessageIds` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @NonNull
    private ArrayList<Long> loadPendingMessageIds(boolean reload) {
        if (pendingMessageIds == null || reload) {
            // Restore the pending message IDs list
            try {
                DiskLruCache.Snapshot snapshot = cache.get(pendingMessagesKey + separator + session.getSessionId());
                if (snapshot == null) {
                    pendingMessageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    pendingMessageIds = new ArrayList<>((List<Long>) ois.readObject());
                }
            } catch (IOException | ClassNotFoundException exception) {
                Crisp.logError("Crisp", exception);
                pendingMessageIds = new ArrayList<>(0);
            }

            // Reload acts in cascade on messages
            loadPendingMessages(reload);
        }

        return pendingMessageIds;
    }

    /**
     * Clear pending messages lists
     */
    private boolean clearPendingMessages() {
        // Same rule as clearMessages: an empty pending list is treated as already cleared.
        if (pendingMessageIds.isEmpty()) {
            return true;
        }

        try {
            String sessionId = session.getSessionId();
            if(cache.remove(pendingMessagesKey + separator + sessionId)) {
                pendingMessageIds = new ArrayList<>(0);
                return true;
            }

            boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear pending messages of session " + (includeDetails ? (sessionId + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : ""));

            return false;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    //endregion

    //region Individual ChatMessage cache methods

    /**
     * Save a message and its identifier object instance in cache
     * @param   message The message object to be cached
     */
    private boolean saveMessage(@NonNull ChatMessage message) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        long messageId = message.getMessageId();

        try {
            DiskLruCache.Editor editor = cache.edit(messageKey + separator + messageId);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp message" + (includeDetails ? (" " + messageId) : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(message);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Delete a message from cache.
     * Partial implementation. Please use the public API `removeMessage` instead!
     */
    private boolean deleteMessage(long messageId) {
        try {
            return cache.remove(messageKey + separator + messageId);
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Search for a cached message in loaded messages list
     * @param   messageId The timestamp ID of the message
     * @return            The message if found, null otherwise
     */
    @Nullable
    private ChatMessage findMessage(long messageId) {
        if (!containsMessage(messageId)) {
            return null;
        }

        int cursorIndex = messageIds.indexOf(messageId);
        return messages.get(cursorIndex);
    }

    /**
     * Load message data synchronously from cache
     * Important: it DOES NOT alter the messages array as the local cache is not aware of message existence
     *
     * @param   messageId The message identifier to be loaded from cache
     */
    @Nullable
    private ChatMessage loadMessage(long messageId) {
        try {
            DiskLruCache.Snapshot snapshot = cache.get(messageKey + separator + messageId);
            if (snapshot == null) {
                return null;
            }

            // Message entries use the version-tolerant stream, while simple values such as flags,
            // tokens and IDs use a plain ObjectInputStream.
            VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
            return (ChatMessage) ois.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException exception) {
            Crisp.logError("Crisp", exception);
            return null;
        }
    }

    /**
     * Clear messages and pending messages, and all their lists
     */
    private boolean clearAllMessages() {
        // Clearing works from copies of the ID lists because clearMessages and
        // clearPendingMessages replace the live lists.
        if (messages.isEmpty() && pendingMessages.isEmpty()) {
            return true;
        }

        ArrayList<Long> messageIdsToDelete = new ArrayList<>(messageIds);
        ArrayList<Long> pendingMessageIdsToDelete = new ArrayList<>(pendingMessageIds);

        boolean success;

        // Delete everything
        success = clearMessages() && clearPendingMessages();

        // Clear memory cache objects
        if (success) {
            messages = new ArrayList<>(0);
            for (long messageId : messageIdsToDelete) {
                // Failures to delete single entries are not reported, so the result reflects only
                // the list removals.
                deleteMessage(messageId);
            }

            pendingMessages = new ArrayList<>(0);
            for (long pendingMessageId : pendingMessageIdsToDelete) {
                deleteMessage(pendingMessageId);
            }
        }

        return success;
    }

    /**
     * Save a new upload intent
     * @param   bucketUrlGenEvent   The event containing the file and its bucket URL
     * @return                      If the saving is a success
     */
    private boolean saveUpload(@NonNull BucketUrlUploadGenerateEvent bucketUrlGenEvent) {
        try {
            DiskLruCache.Editor editor = cache.edit(uploadKey + separator + bucketUrlGenEvent.getId());
            if (editor == null) {
                return false;
            }

            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(bucketUrlGenEvent);
            oos.close();

            editor.commit();

            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    //endregion

    //region Cache methods

    /**
     * Save the current notifications enabled / disabled state for current website.
     *
     * @param   enabled Does notifications are enabled or disabled
     */
    public synchronized boolean setNotificationEnabled(boolean enabled) {
        if (saveNotificationEnabled(enabled)) {
            notificationEnabled = enabled;
            return true;
        }

        return false;
    }

    /**
     * Get whether or not notifications are enabled for the current website.
     *
     * @return TRUE if notifications are enabled for current website, FALSE otherwise
     */
    public synchronized boolean isNotificationEnabled() {
        return loadNotificationEnabled(false);
    }

    /**
     * Update notification status with the provided new status.
     *
     * @param   newStatus   The new notification status value
     */
    public synchronized boolean setNotificationStatus(@NonNull CrispNotificationClient.NotificationStatus newStatus) {
        if (saveNotificationStatus(newStatus)) {
            notificationStatus = newStatus;
            return true;
        }

        return false;
    }

    /**
     * Get the current notification status value.
     *
     * @return  The current notification status value
     */
    @NonNull
    public synchronized CrispNotificationClient.NotificationStatus getNotificationStatus() {
        return loadNotificationStatus(false);
    }

    /**
     * Update the new notification token.
     *
     * @param   token   The notification token value
     */
    public synchronized boolean setNotificationToken(@NonNull String token) {
        if (saveNotificationToken(token)) {
            notificationToken = token;

            boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

            Crisp.log(Logger.Level.INFO, "Crisp", "Notification token " + (includeDetails ? (token + ' ') : "") + "saved");

            return true;
        }

        return false;
    }

    /**
     * Get the current notification token value.
     *
     * @return  The current notification token
     */
    @Nullable
    public synchronized String getNotificationToken() {
        return loadNotificationToken(false);
    }

    /**
     * Load and cache the value for `getNotificationToken` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @Nullable
    public synchronized String loadNotificationToken(boolean reload) {
        if (notificationToken == null || reload) {
            // Restore the notification token
            try {
                DiskLruCache.Snapshot snapshot = cache.get(notificationTokenKey);
                if (snapshot == null) {
                    notificationToken = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    notificationToken = (String) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                Crisp.logError("Crisp", exception);
                notificationToken = null;
            }
        }

        return notificationToken;
    }

    /**
     * Set the website ID used by Crisp and reload the cached state for it.
     *
     * @return  Whether the website has been changed
     */
    public synchronized boolean setWebsite(@NonNull String aWebsite) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        // Setting the same website again is a no-op that returns false. restoreSession relies on
        // this to stop its migration.
        if (aWebsite.equals(website)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Crisp is already configured with website" + (includeDetails ? (' ' + aWebsite) : "") + ", ignoring...");
            return false;
        }

        // Fields change and state reloads only after the website is written, so a failed write
        // keeps the old website active.
        if (saveWebsite(aWebsite)) {
            website = aWebsite;
            // Locale.ROOT keeps the lowercased key independent of the device locale.
            websiteLower = aWebsite.toLowerCase(Locale.ROOT);
            reload();

            Crisp.log(Logger.Level.WARN, "Crisp", "Crisp is configured with website" + (includeDetails ? (' ' + aWebsite) : ""));

            return true;
        }

        return false;
    }

    /**
     * Get the current website ID used by Crisp.
     *
     * @return  The current website ID
     */
    @Nullable
    public synchronized String getWebsite() {
        // Only the first call reads from disk. After that the field is returned until setWebsite
        // replaces it.
        if (website == null) {
            try {
                DiskLruCache.Snapshot snapshot = cache.get(websiteKey);
                if (snapshot == null) {
                    website = null;
                    websiteLower = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    website = (String) ois.readObject();
                    websiteLower = website.toLowerCase(Locale.ROOT);
                }
            } catch (IOException | ClassNotFoundException exception) {
                Crisp.logError("Crisp", exception);
                website = null;
                websiteLower = null;
            }
        }

        return website;
    }

    /**
     * Get the configured website ID, for callers that cannot work without one.
     *
     * @return  The current website ID
     * @throws  SdkException    When Crisp has not been configured with a website yet
     */
    @NonNull
    public static String requireWebsite() throws SdkException {
        final String website = instance != null ? instance.getWebsite() : null;
        if (website == null) {
            throw new SdkException(SdkException.CONFIGURATION_REQUIRED);
        }
        return website;
    }

    /**
     * Save the current server-side configuration for current website
     *
     * @param   newSettings  The new global settings to be cached
     */
    public synchronized boolean saveSettings(SettingsEvent newSettings) {
        try {
            DiskLruCache.Editor editor = cache.edit(settingsKey + separator + websiteLower);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(newSettings);
            oos.close();
            editor.commit();
            // The in-memory settings change only after the commit succeeds.
            settings = newSettings;
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Load globally stored settings for backwards-compat
     *
     * @return  The global site-wide settings (from a previous version)
     */
    @Nullable
    public synchronized SettingsEvent loadGlobalSettings() {
        try {
            DiskLruCache.Snapshot snapshot = cache.get(settingsKey);
            if (snapshot == null) {
                return null;
            } else {
                VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
                return (SettingsEvent) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException exception) {
            Crisp.logError("Crisp", exception);
            return null;
        }
    }

    /**
     * Get the current SDK settings.
     *
     * @return  The current SDK configuration
     */
    @Nullable
    public synchronized SettingsEvent getSettings() {
        return loadSettings(false);
    }

    /**
     * Load settings data and cache it (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @Nullable
    public synchronized SettingsEvent loadSettings(boolean reload) {
        if (settings == null || reload) {
            try {
                DiskLruCache.Snapshot snapshot = cache.get(settingsKey + separator + websiteLower);
                if (snapshot == null) {
                    settings = null;
                } else {
                    VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
                    settings = (SettingsEvent) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException | JsonParseException exception) {
                Crisp.logError("Crisp", exception);
                settings = null;
            }
        }

        return settings;
    }

    /**
     * Load website settings data (used for backwards-compat).
     *
     * @return  The site-specific settings (from a previous version)
     */
    @Nullable
    public SettingsEvent loadSettingsForWebsite(@NonNull String aWebsite) {
        try {
            DiskLruCache.Snapshot snapshot = cache.get(settingsKey + separator + aWebsite.toLowerCase(Locale.ROOT));
            if (snapshot == null) {
                return null;
            }

            VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
            return (SettingsEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException exception) {
            Crisp.logError("Crisp", exception);
            return null;
        }
    }

    //region Token

    /**
     * Save current Crisp token, and set attribute pointer.
     * `null` deletes the current token (used during session reset)
     *
     * @param   token   The token identifier
     * @return          Whether the job succeeded or not
     */
    public synchronized boolean setToken(@Nullable String token) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        try {
            if (token == null) {
                // The stored token is only removed when one is held in memory. Otherwise,
                // resetting counts as success without any disk access.
                if (this.token != null && !cache.remove(tokenKey + separator + websiteLower)) {
                    Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error has occurred while trying to reset Crisp token for website" + (includeDetails ? (' ' + websiteLower) : ""));
                    return false;
                }

                this.token = null;
                Crisp.log(Logger.Level.INFO, "Crisp", "Crisp token has been reset for website" + (includeDetails ? (' ' + websiteLower) : ""));

                return true;
            }

            DiskLruCache.Editor editor = cache.edit(tokenKey + separator + websiteLower);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp token " + (includeDetails ? (token + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(token);
            oos.close();
            editor.commit();
            this.token = token;
            Crisp.log(Logger.Level.INFO, "Crisp", "Crisp token " + (includeDetails ? (token + ' ') : "") + "has been set for website" + (includeDetails ? (' ' + websiteLower) : ""));

            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Get current Crisp token
     *
     * @return  The current token
     */
    @Nullable
    public synchronized String getToken() {
        return loadToken(false);
    }

    /**
     * Load and cache the value for `getToken` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @Nullable
    public synchronized String loadToken(boolean reload) {
        if (token == null || reload) {
            // Restore the Crisp token
            try {
                DiskLruCache.Snapshot snapshot = cache.get(tokenKey + separator + websiteLower);
                if (snapshot == null) {
                    token = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    token = (String) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException exception) {
                Crisp.logError("Crisp", exception);
                token = null;
            }
        }

        return token;
    }

    //endregion

    //region  Begin session and session information

    /**
     * Save current Crisp session.
     *
     * @param   sessionData     The session data to be saved
     * @return                  Whether the job succeeded or not
     */
    public synchronized boolean saveSession(@NonNull SessionJoinedEvent sessionData) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        try {
            DiskLruCache.Editor editor = cache.edit(sessionKey + separator + websiteLower);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp session " + (includeDetails ? (sessionData.getSessionId() + ' ') : "") + "for website" + (includeDetails ? (' ' + websiteLower) : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(sessionData);
            oos.close();
            editor.commit();
            // The in-memory session is replaced only after a successful commit.
            session = sessionData;

            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    /**
     * Load the globally stored session (from a previous version).
     */
    @Nullable
    public synchronized SessionJoinedEvent loadGlobalSession() {
        try {
            DiskLruCache.Snapshot snapshot = cache.get(sessionKey);
            if (snapshot == null) {
                return null;
            }

            VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
            return (SessionJoinedEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException exception) {
            Crisp.logError("Crisp", exception);
            return null;
        }
    }

    /**
     * Get current Crisp session.
     */
    @Nullable
    public synchronized SessionJoinedEvent getSession() {
        return loadSession(false);
    }

    /**
     * Load and cache the value for `getSession` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @Nullable
    public synchronized SessionJoinedEvent loadSession(boolean reload) {
        if (session == null || reload) {
            try {
                DiskLruCache.Snapshot snapshot = cache.get(sessionKey + separator + websiteLower);
                // A missing entry also clears any session held in memory, so switching websites
                // cannot keep the previous website's session.
                if (snapshot == null) {
                    // No session found in cache. Make sure to clear in-memory session
                    boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

                    Crisp.log(Logger.Level.WARN, "Crisp", "Session not found for website" + (includeDetails ? (" " + websiteLower) : ""));
                    session = null;
                } else {
                    VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
                    session = (SessionJoinedEvent) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException | JsonParseException exception) {
                Crisp.logError("Crisp", exception);
                session = null;
            }
        }

        return session;
    }

    /**
     * Load the session stored for a specific website.
     */
    @Nullable
    public synchronized SessionJoinedEvent loadSessionForWebsite(@NonNull String aWebsite) {
        SessionJoinedEvent tmpSession = null;

        try {
            // The website is lowercased to match the key format used for the active website.
            DiskLruCache.Snapshot snapshot = cache.get(sessionKey + separator + aWebsite.toLowerCase(Locale.ROOT));
            if (snapshot != null) {
                VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
                tmpSession = (SessionJoinedEvent) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException exception) {
            Crisp.logError("Crisp", exception);
        }

        return tmpSession;
    }

    /**
     * Reset the session, and all children attributes like current messages.
     *
     * @return  Whether the job succeeded or not
     */
    public synchronized boolean resetSession() {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (session == null) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Session has already been reset for website" + (includeDetails ? (' ' + websiteLower) : "") + ", ignoring...");
            // Resetting with no session counts as success, so repeated resets are harmless.
            return true;
        }

        try {
            // Message, upload and status entries are removed before the session entry. Their keys
            // depend on the session ID, which must still be available. Evaluation stops at the
            // first failure and the session is kept.
            boolean success = clearAllMessages() && clearUpload() && clearNotificationStatus() && cache.remove(sessionKey + separator + websiteLower);
            if (!success) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to reset session for website" + (includeDetails ? (' ' + websiteLower) : ""));
                return false;
            }

            session = null;
            Crisp.log(Logger.Level.INFO, "Crisp", "Session reset for website" + (includeDetails ? (' ' + websiteLower) : ""));
            return true;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    //endregion

    //region Messages in Cache

    /**
     * Save a message into cache, and track it
     *
     * @param   messageData The message to be saved
     * @return              Whether the message was added or not
     */
    public synchronized boolean addMessage(@NonNull ChatMessage messageData) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        long messageId = messageData.getMessageId();
        Sender sender = messageData.getSender();
        boolean isReceived = messageData.isReceived();

        // If message already in store, abort!
        if (containsMessage(messageId)) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Message " + (includeDetails ? (messageId + " ") : "") + "already exits, abort adding...");
            return false;
        }

        // Determine where to insert the message based on datetime
        ArrayList<ChatMessage> newMessages = new ArrayList<>(messages);
        newMessages.add(messageData);

        // Comparing the sign of the difference instead of casting it to int avoids overflow on
        // large millisecond gaps. Collections.sort is stable, so a new message whose timestamp
        // equals existing ones stays after them, since it was appended last.
        Collections.sort(newMessages, (previous, next) -> {
            long diff = previous.getTimestamp().getTime() - next.getTimestamp().getTime();

            // For example, timestamps 1000 and 4000 give diff -3000, so the earlier message sorts
            // first.
            return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
        });

        // This position is used both for the on-disk ID list and the in-memory lists, so all three
        // stay in the same order.
        int insertionIndex = newMessages.indexOf(messageData);

        // Update grouping of adjacent messages from the same sender
        ChatMessage previousMessage = null;
        Sender previousSender;
        boolean previousMessageUpdated = false;

        // Messages with this ID are not grouped: the neighbour is not changed and the message is
        // not marked as first in group.
        if (messageData.getMessageId() != ChatMessage.COMPOSE_ID) {
            String senderId = sender.getUserId();

            // Update front-end data of previous adjacent message
            previousMessage = insertionIndex > 0 ? newMessages.get(insertionIndex - 1) : null;
            previousSender = previousMessage != null ? previousMessage.getSender() : null;
            String previousSenderId = previousSender != null ? previousSender.getUserId() : null;

            if (previousMessage != null && Objects.equals(senderId, previousSenderId)) {
                // The previous message from the same sender no longer ends the group
                previousMessage.setLastOfGroup(false);

                // The previous message is already tracked, so replacing it without requiring
                // existence still finds its index.
                previousMessageUpdated = replaceMessage(previousMessage, false);
            } else {
                messageData.setFirstOfGroup(true);
            }
        }

        // Save message to cache
        if (!saveMessage(messageData) || !insertMessageId(messageId, insertionIndex) || (!isReceived && !addPendingMessageId(messageId))) {
            return false;
        }

        // insertMessageId saved a copy, so the in-memory list has to be updated here to match.
        messageIds.add(insertionIndex, messageId);
        if (!isReceived) {
            pendingMessageIds.add(messageId);
            pendingMessages.add(messageData);
        }
        messages.add(insertionIndex, messageData);

        // The bus is notified only when the neighbour's new state was written.
        if (previousMessageUpdated) {
            // Notify of previous message so that it can be updated client-side rendering
            CrispBus.getInstance().notifyMessageUpdated(previousMessage);
        }

        return true;
    }

    /**
     * Update a cached `ChatMessage`.
     * Without pending confirmation, this behaves like `replaceMessage`; otherwise the message is saved
     * and tracked as pending.
     *
     * @param   messageData  The message data to update.
     * @param   requireExistence    If set to `true`, then the message update will be aborted if the `ChatMessage` could not be found in cache.
     * @param   pendingConfirmation Whether the message should be tracked as pending.
     */
    public synchronized boolean updateMessage(@NonNull ChatMessage messageData, boolean requireExistence, boolean pendingConfirmation) {
        // Without pending confirmation, the message is only rewritten in place and the pending
        // lists are not touched.
        if (!pendingConfirmation) {
            // Instant operation update message (only update in cache)
            return replaceMessage(messageData, requireExistence);
        }

        long messageId = messageData.getMessageId();

        if (requireExistence && !containsMessage(messageId)) {
            return false;
        }

        if (saveMessage(messageData)) {
            // A message that is already pending is still saved, and the method still returns true.
            // Only the pending lists skip the duplicate.
            if (addPendingMessageId(messageId)) {
                pendingMessageIds.add(messageId);
                pendingMessages.add(messageData);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Replace the cached data of a message with the provided message data.
     *
     * @param   messageData     The new message data that will replace current data for the message
     * @param   requireExistence    If set to `true`, then the message update will be aborted if the `ChatMessage` could not be found in cache.
     */
    public synchronized boolean replaceMessage(@NonNull ChatMessage messageData, boolean requireExistence) {
        long messageId = messageData.getMessageId();

        // If message not found in store, abort!
        if (requireExistence && !containsMessage(messageId)) {
            return false;
        }

        if (!saveMessage(messageData)) {
            return false;
        }

        int cursorIndex = messageIds.indexOf(messageId);
        messages.set(cursorIndex, messageData);

        return true;
    }

    /**
     * Remove a pending message from the cache and update its status.
     */
    @Nullable
    public synchronized ChatMessage releasePendingMessage(@NonNull ChatMessage messageData, boolean success) {
        long messageId = messageData.getMessageId();
        ChatMessage cachedMessageData = getMessage(messageId);

        if (cachedMessageData == null) {
            return null;
        }

        // The cached copy is updated, not the argument, so the returned object is the one held in
        // the messages list.
        cachedMessageData.setPending(false);
        cachedMessageData.setFailed(!success);

        if (!replaceMessage(cachedMessageData, false)) {
            return null;
        }

        // A failed send keeps the message in the pending lists, marked as failed. Only a
        // successful send removes it.
        if (success && !removePendingMessageId(messageId)) {
            return null;
        }

        if (success) {
            int cursorIndex = pendingMessageIds.indexOf(messageId);
            if (cursorIndex > -1) {
                // cursorIndex is an int, so this removes by position. pendingMessageIds and
                // pendingMessages are kept at matching positions, so one index serves both lists.
                pendingMessageIds.remove(cursorIndex);
                pendingMessages.remove(cursorIndex);
            }
        }

        return cachedMessageData;
    }

    /**
     * Mark multiple messages as read, and move the read marker off earlier messages
     * @param   messageIdsToMark    The IDs of messages to mark as read
     */
    public synchronized boolean updateMessageStates(@NonNull List<Long> messageIdsToMark) {
        boolean success = true;

        int cursorIndex;
        List<ChatMessage> previousMessages;
        ArrayList<ChatMessage> updatedMessages;

        for (long anyMessageId : messageIdsToMark) {
            ChatMessage messageData = findMessage(anyMessageId);
            if (messageData == null) {
                continue;
            }

            boolean previousUnseenState = messageData.isNew();
            messageData.setRead(true);
            // The read marker goes on a message only if it was unseen before this call.
            messageData.setReadMarker(previousUnseenState);

            if (!replaceMessage(messageData, false)) {
                success = false;
                continue;
            }

            // Remove the read marker from earlier messages
            if (previousUnseenState) {
                // subList(0, cursorIndex) covers the messages earlier in the timeline. Reversing
                // the list visits the nearest one first.
                cursorIndex = messageIds.indexOf(anyMessageId);
                previousMessages = new ArrayList<>(messages.subList(0, cursorIndex));

                Collections.reverse(previousMessages);

                updatedMessages = new ArrayList<>(0);
                for (ChatMessage previousMessageData : previousMessages) {
                    // Only earlier messages that are still unseen and carry a marker are changed,
                    // so at most one message per batch keeps the marker.
                    if (!previousMessageData.isNew() || !previousMessageData.hasReadMarker()) {
                        continue;
                    }

                    previousMessageData.setReadMarker(false);
                    updatedMessages.add(previousMessageData);
                }

                for (ChatMessage updatedMessage : updatedMessages) {
                    // Listeners are only told about messages whose new state was saved.
                    if (replaceMessage(updatedMessage, false)) {
                        CrispBus.getInstance().notifyMessageUpdated(updatedMessage);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Determines if the given message ID exists in store
     * @param   messageId   The message ID to check if found
     * @return              Whether the message ID exists in store or not
     */
    public synchronized boolean containsMessage(long messageId) {
        return messageIds.contains(messageId);
    }

    /**
     * Retrieve a message thanks to its identifier
     *
     * @param   messageId The message identifier
     * @return            A `ChatMessage` or null if not found in local store
     */
    @Nullable
    public synchronized ChatMessage getMessage(long messageId) {
        return findMessage(messageId);
    }

    /**
     * Get the complete message list, ordered by date
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> getMessages() {
        return loadMessages(false);
    }

    /**
     * Load and cache the value for `getMessages` (used internally).
     *
     * @param   reload  Should the method attempt to reload from `CacheStore`
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> loadMessages(boolean reload) {
        if (messages == null || reload) {
            ChatMessage message;
            ListIterator<Long> cursor;

            // Restore the messages list
            messages = new ArrayList<>(messageIds.size());
            // IDs whose message entry can no longer be read are dropped from messageIds in memory
            // only, keeping it aligned with messages. The saved list is not rewritten here.
            for (cursor = messageIds.listIterator(); cursor.hasNext(); ) {
                message = loadMessage(cursor.next());
                if (message == null) {
                    cursor.remove();
                } else {
                    messages.add(message);
                }
            }
        }

        return messages;
    }

    /**
     * Get messages from their identifiers
     * @param   messageIdsList  Identifiers of messages to retrieve
     */
    @NonNull
    public synchronized List<ChatMessage> getMessagesByIds(@NonNull List<Long> messageIdsList) {
        List<ChatMessage> scopedMessages = new ArrayList<>(messageIdsList.size());
        ChatMessage messageFound;

        for (long anyMessageId : messageIdsList) {
            messageFound = findMessage(anyMessageId);
            // Unknown IDs are skipped, so the result can be shorter than the input and keeps the
            // input order.
            if (messageFound != null) {
                scopedMessages.add(messageFound);
            }
        }

        return scopedMessages;
    }

    /**
     * Get all attachments from cached messages
     */
    @NonNull
    public ArrayList<FilePayload> getAttachments() {
        // The list is copied before iterating so later changes to the cached list do not affect
        // this loop.
        List<ChatMessage> messages = new ArrayList<>(getMessages());
        ArrayList<FilePayload> payloads = new ArrayList<>(messages.size());
        FilePayload payload;

        for (ChatMessage message : messages) {
            if (!message.hasFileContent()) {
                continue;
            }
            // The cast relies on hasFileContent() meaning the content is a FilePayload.
            payload = (FilePayload) message.getContent();
            payloads.add(payload);
        }

        return payloads;
    }

    /**
     * Get the complete pending messages list
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return loadPendingMessages(false);
    }

    /**
     * Load and cache the value for `getPendingMessages` (used internally).
     * @param   reload  Force reload of messages?
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean reload) {
        if (pendingMessages == null || reload) {
            ChatMessage message;
            ListIterator<Long> cursor;

            // Restore the pending messages list
            pendingMessages = new ArrayList<>(pendingMessageIds.size());

            // Unreadable pending entries are dropped the same way, keeping pendingMessageIds
            // aligned with pendingMessages.
            for (cursor = pendingMessageIds.listIterator(); cursor.hasNext(); ) {
                message = loadMessage(cursor.next());
                if (message == null) {
                    cursor.remove();
                } else {
                    pendingMessages.add(message);
                }
            }
        }

        return pendingMessages;
    }

    /**
     * Get the messages grouped by day, keyed by the date of the first message of each group
     */
    @NonNull
    public TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDate() {
        TreeMap<Date, ArrayList<ChatMessage>> map = new TreeMap<>();
        Date parentDate = null;
        Date messageDate;
        ArrayList<ChatMessage> messagesForParentDate = null;
        ArrayList<ChatMessage> messages = getMessages();

        // Messages are already ordered by timestamp, so a day group ends at the first message that
        // falls on another day.
        for (ChatMessage message : new ArrayList<>(messages)) {
            messageDate = message.getTimestamp();

            if (parentDate == null) {
                // Each group is keyed by the timestamp of its first message, and the TreeMap
                // returns the groups in ascending date order.
                messagesForParentDate = new ArrayList<>(Collections.singletonList(message));
                parentDate = messageDate;
            } else if (DateFormatter.isSameDay(parentDate, messageDate)) {
                // Same parent date
                messagesForParentDate.add(message);
            } else {
                // Store previous date
                map.put(parentDate, messagesForParentDate);

                // Create a new parent date
                messagesForParentDate = new ArrayList<>(Collections.singletonList(message));
                parentDate = messageDate;
            }
        }

        // Always catch up leftover
        if (parentDate != null && !map.containsKey(parentDate)) {
            map.put(parentDate, messagesForParentDate);
        }

        return map;
    }

    /**
     * Remove a message from the session, from its timestamp ID, from any status (pending or not)
     *
     * @param   messageId   Represents the ID (timestamp) of a message
     * @return              Method execution success
     */
    public synchronized boolean removeMessage(long messageId) {
        boolean includeDetails = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        int cursorIndex;

        if (!containsMessage(messageId)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Message" + (includeDetails ? (" " + messageId) : "") + " not found, aborting deletion...");
            return false;
        }

        // The saved ID list is updated first. The message entry is only deleted once it is no
        // longer listed.
        boolean removed = removeMessageId(messageId);
        if (removed) {
            deleteMessage(messageId);
            cursorIndex = messageIds.indexOf(messageId);

            if (cursorIndex > -1) {
                // Removal by int position keeps messageIds and messages aligned.
                messageIds.remove(cursorIndex);
                messages.remove(cursorIndex);
            }

            // A message still pending leaves the pending lists too.
            cursorIndex = pendingMessageIds.indexOf(messageId);
            if (cursorIndex > -1 && removePendingMessageId(messageId)) {
                pendingMessageIds.remove(cursorIndex);
                pendingMessages.remove(cursorIndex);
            }

            return true;
        }

        Crisp.log(Logger.Level.WARN, "Crisp", "Failed to remove message" + (includeDetails ? (" " + messageId) : ""));

        return false;
    }

    /**
     * Whether any cached message is unseen
     */
    public synchronized boolean hasUnseenMessage() {
        // The list is copied so iteration does not run over the live list.
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            if (message.isNew()) {
                return true;
            }
        }

        return false;
    }

    public synchronized boolean hasReceivedMessage() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            if (message.isReceived() && !DateConstants.hasReservedFingerprint(message)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether any cached message was sent by the visitor
     */
    public synchronized boolean hasVisitorMessage() {
        List<ChatMessage> messages = new ArrayList<>(getMessages());
        for (ChatMessage message : messages) {
            if (message.isFromUser()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the operators of the cached website settings, empty when there are none
     */
    @NonNull
    public synchronized List<Operator> getOperators() {
        SettingsEvent currentSettings = getSettings();
        if (currentSettings == null || currentSettings.operators == null) {
            return Collections.emptyList();
        }

        return currentSettings.operators;
    }

    /**
     * Find local messages
     */
    public synchronized List<ChatMessage> getLocalMessages() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        List<ChatMessage> filteredMessages = new ArrayList<>(messages.size());

        for (ChatMessage message : messages) {
            if (message.getOrigin().getType() == ChatMessage.Origin.Type.LOCAL && !DateConstants.hasReservedFingerprint(message)) {
                filteredMessages.add(message);
            }
        }

        return filteredMessages;
    }

    /**
     * Find the first message whose content is invalid, such as a required field not answered yet.
     */
    public synchronized ChatMessage findFirstInvalidMessage() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);

        for (ChatMessage message : messages) {
            // Messages with this ID are never returned, even if their content is invalid.
            if (message.getMessageId() != ChatMessage.CONTACT_REQUEST_ID && message.getContent().isInvalid()) {
                return message;
            }
        }

        return null;
    }

    /**
     * Check whether a message ID is tracked as pending
     * @param messageId The identifier of a message you want to test
     * @return          Whether the message is still in transit or not
     */
    public synchronized boolean isPendingMessage(long messageId) {
        return pendingMessageIds.contains(messageId);
    }

    /**
     * Begin upload intent
     * @param   upload  Event containing file and its origin URL
     * @return          Whether it was successfully stored in cache
     */
    public synchronized boolean startUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
        // Only one upload is tracked at a time. A new one is refused until clearUpload runs.
        if (uploadId != null) {
            return false;
        }

        if (saveUpload(upload)) {
            uploadId = upload.getId();

            return true;
        }

        return false;
    }

    /**
     * Try to attach uploaded file URL to a started upload event, which will update current upload state
     * @param   upload  Event containing file and its origin URL
     * @param   url     The uploaded file URL
     */
    public synchronized boolean attachUploadUrl(@NonNull BucketUrlUploadGenerateEvent upload, @NonNull URL url) {
        BucketUrlUploadGenerateEvent previousUpload = loadUpload();
        // The URL is attached only to the upload currently tracked, matched by upload ID.
        if (previousUpload == null || !upload.getId().equals(previousUpload.getId())) {
            return false;
        }

        previousUpload.setUrl(url);

        return saveUpload(previousUpload);
    }

    /**
     * Get current upload intent
     * @return  Upload intent in progress
     */
    @Nullable
    public synchronized BucketUrlUploadGenerateEvent loadUpload() {
        if (uploadId == null) {
            return null;
        }

        try {
            DiskLruCache.Snapshot snapshot = cache.get(uploadKey + separator + uploadId);
            if (snapshot == null) {
                // A tracked key with no stored entry is dropped, so later calls see no upload in
                // progress.
                uploadId = null;
                return null;
            }

            VersionTolerantObjectInputStream ois = new VersionTolerantObjectInputStream(snapshot.getInputStream(0));
            return (BucketUrlUploadGenerateEvent) ois.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException exception) {
            Crisp.logError("Crisp", exception);
            // An unreadable upload entry also stops being tracked, though the entry itself stays
            // on disk.
            uploadId = null;
            return null;
        }
    }

    /**
     * Clear a stored upload key
     * @return  Whether the deletion was successful
     */
    public synchronized boolean clearUpload() {
        if (uploadId == null) {
            return true;
        }

        try {
            // The key is forgotten only when DiskLruCache confirms the removal.
            if(cache.remove(uploadKey + separator + uploadId)) {
                uploadId = null;
                return true;
            }

            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear pending upload");

            return false;
        } catch (IOException exception) {
            Crisp.logError("Crisp", exception);
            return false;
        }
    }

    //endregion
}
