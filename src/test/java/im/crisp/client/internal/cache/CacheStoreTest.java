/*
 * Checks that CacheStore keeps website, settings, session and message history in its DiskLruCache,
 * so that a new instance over the same storage reads them back. restart simulates a process
 * restart through reflection. joined builds a store with website w1, its settings and session_1;
 * both helpers are reused by WidgetStateTest. One test follows received, confirmed and unconfirmed
 * messages through two restarts. The other moves the settings and session entries to keys without
 * the website suffix and removes the website entry, then expects the next instance to find the
 * session and its history again.
 */
package im.crisp.client.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.events.MessageReceivedEvent;
import im.crisp.client.internal.events.MessageSentEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    /**
     * CacheStore and CrispBus are process singletons: this closes the store and forgets both, as
     * an app restart does, and opens a new store over the same storage.
     */
    public static CacheStore restart() throws Exception {
        // Private static fields, reached by reflection because the classes offer no way to drop
        // their singletons.
        Field instance = CacheStore.class.getDeclaredField("instance");
        Field cache = CacheStore.class.getDeclaredField("cache");
        Field bus = CrispBus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        cache.setAccessible(true);
        bus.setAccessible(true);
        // Closes the old cache before the reference is dropped so two open caches never share one
        // directory; skipped when no store exists yet.
        if (instance.get(null) != null) {
            ((DiskLruCache) cache.get(instance.get(null))).close();
        }
        instance.set(null, null);
        // The bus is dropped too, so later getInstance calls build a new one instead of keeping
        // one from before the restart.
        bus.set(null, null);
        return CacheStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A store with a website, its settings and a joined session (with the given widget state). */
    public static CacheStore joined(String state) throws Exception {
        CacheStore store = restart();
        store.setWebsite("w1");
        store.saveSettings(BaseEvent.fromJsonObject(new JSONObject("{\"websiteID\":\"w1\",\"website\":\"Shop\",\"socketURL\":\"http://127.0.0.1\"}"), SettingsEvent.class));
        // state is spliced into storage.state, for example "{}" for an empty widget state or an
        // object with an intent.
        store.saveSession(BaseEvent.fromJsonObject(new JSONObject("{\"session_id\":\"session_1\",\"storage\":{\"state\":" + state + "}}"), SessionJoinedEvent.class));
        return store;
    }

    /**
     * The fingerprint doubles as the timestamp; mine picks the sender kind, is_me and the user id
     * (session_1 for the visitor, op1 for the operator).
     */
    private static String message(String type, String content, long fingerprint, boolean mine) {
        return "{\"content\":" + content + ",\"fingerprint\":" + fingerprint + ",\"from\":\"" + (mine ? "user" : "operator") + "\",\"is_me\":" + mine
                + ",\"origin\":\"chat\",\"preview\":[],\"timestamp\":" + fingerprint + ",\"type\":\"" + type + "\",\"read\":false,"
                + "\"user\":{\"user_id\":\"" + (mine ? "session_1" : "op1") + "\",\"nickname\":\"N\"}}";
    }

    @Test
    public void keepsSessionSettingsAndHistoryAcrossANewInstanceAndReleasesConfirmedMessages() throws Exception {
        CacheStore store = joined("{}");
        String[][] received = {
                {"text", "\"Hello\""},
                {"file", "{\"name\":\"a.pdf\",\"type\":\"application/pdf\",\"url\":\"http://127.0.0.1/files/1/a.pdf\"}"},
                {"picker", "{\"id\":\"p1\",\"text\":\"Pick\",\"choices\":[{\"label\":\"A\",\"value\":\"a\",\"selected\":true}],\"required\":true}"},
                {"carousel", "{\"text\":\"Offers\",\"targets\":[{\"title\":\"T\",\"description\":\"D\",\"actions\":[]}]}"},
        };
        List<String> history = new ArrayList<>();
        for (int i = 0; i < received.length; i++) {
            // Fingerprints grow by one per message, so the stored order matches insertion order.
            history.add(message(received[i][0], received[i][1], 1700000000000L + i, false));
            assertTrue(store.addMessage(BaseEvent.fromJsonObject(new JSONObject(history.get(i)), MessageReceivedEvent.class).toChatMessage()));
        }
        ChatMessage sent = ChatMessage.create(new TextInput("Mine"));
        // A 2 ms gap, so the two messages created back to back don't share a creation millisecond.
        Thread.sleep(2);
        ChatMessage failed = ChatMessage.create(new TextInput("Lost"));
        assertTrue(store.addMessage(sent) && store.addMessage(failed));

        store = restart();
        assertEquals("w1", store.getWebsite());
        assertEquals("Shop", store.getSettings().getWebsite());
        assertEquals("session_1", store.getSession().getSessionId());
        List<ChatMessage> messages = store.getMessages();
        // 4 received messages plus the 2 created here make 6.
        assertEquals(received.length + 2, messages.size());
        for (int i = 0; i < received.length; i++) {
            // Each received message must serialize back to exactly the JSON it was parsed from,
            // even after the restart.
            assertEquals(JsonParser.parseString(history.get(i)), GsonProvider.getGson().toJsonTree(messages.get(i)));
        }
        assertEquals("Mine", ((TextInput) messages.get(received.length).getContent()).getText());
        // Both created messages stay pending until confirmed.
        assertEquals(2, store.getPendingMessages().size());
        assertFalse(messages.get(received.length).isDelivered());

        // The server confirms the first (message:sent); the second could not be sent.
        CrispBus.getInstance().onAction(BaseEvent.fromJsonObject(new JSONObject(message("text", "\"Mine\"", sent.getFingerprint(), true)), MessageSentEvent.class));
        // Released with false, the failed message stays pending and undelivered, as the asserts
        // below show.
        store.releasePendingMessage(store.getMessage(failed.getFingerprint()), false);
        assertFalse(store.isPendingMessage(sent.getFingerprint()));
        assertTrue(store.getMessage(sent.getFingerprint()).isDelivered());
        assertTrue(store.isPendingMessage(failed.getFingerprint()));
        assertFalse(store.getMessage(failed.getFingerprint()).isDelivered());

        store = restart();
        // After another restart only the failed message is pending, and the delivered flag of sent
        // was persisted.
        assertEquals(1, store.getPendingMessages().size());
        assertTrue(store.getMessage(sent.getFingerprint()).isDelivered());
        assertEquals(received.length + 2, store.getMessages().size());

        // With the session reset, the notification prompt's status reads as not answered
        assertTrue(store.resetSession());
        assertEquals(CrispNotificationClient.NotificationStatus.NONE, store.getNotificationStatus());
    }

    @Test
    public void sessionStoredByAnEarlierVersionUnderTheGlobalKeysIsMigratedWithItsHistory() throws Exception {
        CacheStore store = joined("{}");
        assertTrue(store.addMessage(BaseEvent.fromJsonObject(new JSONObject(message("text", "\"Hello\"", 1700000000000L, false)),
                MessageReceivedEvent.class).toChatMessage()));
        Field field = CacheStore.class.getDeclaredField("cache");
        field.setAccessible(true);
        DiskLruCache cache = (DiskLruCache) field.get(store);
        for (String key : new String[]{"settings", "session"}) {
            // Each entry is copied from its _w1 key to the bare key and the _w1 key is removed;
            // the snapshot is read before the edit and closed after the commit.
            DiskLruCache.Snapshot snapshot = cache.get(key + "_w1");
            DiskLruCache.Editor editor = cache.edit(key);
            try (OutputStream out = editor.newOutputStream(0)) {
                snapshot.getInputStream(0).transferTo(out);
            }
            editor.commit();
            snapshot.close();
            cache.remove(key + "_w1");
        }
        // The website entry goes as well, yet the next instance still reports w1.
        cache.remove("website");

        store = restart();
        assertEquals("w1", store.getWebsite());
        assertEquals("session_1", store.getSession().getSessionId());
        // The single received message is still found, so the history followed the session to its
        // new keys.
        assertEquals(1, store.getMessages().size());
    }
}
