// One visitor session as the replacement chat server stores it: identity, data, segments, events, messages, widget state, rating, push token.
package im.crisp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Getters hand out copies, so tests can read them while the server goes on. Messages are the JSON
 * objects of the protocol (content, fingerprint, from, is_me, origin, preview, timestamp, type, read, user).
 */
public final class VisitorSession {
    public final String id;
    public final String websiteId;
    public final String tokenId;
    final String hash;
    final long createdAt = System.currentTimeMillis();

    String email;
    String phone;
    String nickname;
    String avatar;
    JsonObject company;
    JsonObject data = new JsonObject();
    List<String> segments = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    /** The conversation: visitor, operator and stacked local messages, by fingerprint, in order. */
    final Map<Long, JsonObject> history = new LinkedHashMap<>();
    /** Messages the widget synced with storage:sync:update (type message). */
    final Map<Long, JsonObject> stored = new LinkedHashMap<>();
    JsonObject state = new JsonObject();
    JsonObject rating;
    final List<JsonObject> ratings = new ArrayList<>();
    String pushToken;
    JsonObject visitorCompose;
    JsonObject operatorCompose;
    JsonObject heartbeat;
    JsonArray locales = new JsonArray();
    Integer timezone;
    String useragent;
    long lastActive = createdAt;
    int purges;
    final Set<Long> pending = new LinkedHashSet<>();
    final Set<Long> delivered = new LinkedHashSet<>();
    final Set<Long> readByVisitor = new LinkedHashSet<>();
    final Set<Long> badSignatures = new LinkedHashSet<>();

    VisitorSession(String id, String websiteId, String tokenId, String hash) {
        this.id = id;
        this.websiteId = websiteId;
        this.tokenId = tokenId;
        this.hash = hash;
    }

    static long fingerprintOf(JsonElement e) {
        return e.getAsJsonObject().get("fingerprint").getAsLong();
    }

    synchronized void putMessage(JsonObject message) {
        history.put(fingerprintOf(message), message);
    }

    public String getId() {
        return id;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized String getPhone() {
        return phone;
    }

    public synchronized String getNickname() {
        return nickname;
    }

    public synchronized String getAvatar() {
        return avatar;
    }

    public synchronized JsonObject getCompany() {
        return company == null ? null : company.deepCopy();
    }

    public synchronized JsonObject getData() {
        return data.deepCopy();
    }

    public synchronized List<String> getSegments() {
        return new ArrayList<>(segments);
    }

    /** Each session:event entry as sent, with a server "received_at" added. */
    public synchronized List<JsonObject> getEvents() {
        return copies(events);
    }

    /** The conversation history (what session:joined gives as sync.messages). */
    public synchronized List<JsonObject> getMessages() {
        return copies(history.values());
    }

    public synchronized JsonObject getMessage(long fingerprint) {
        JsonObject m = history.get(fingerprint);
        return m == null ? null : m.deepCopy();
    }

    /** Messages from the visitor (from = user) in order. */
    public synchronized List<JsonObject> getVisitorMessages() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : history.values()) {
            if (m.has("from") && "user".equals(m.get("from").getAsString())) {
                out.add(m.deepCopy());
            }
        }
        return out;
    }

    /** Messages the widget synced with storage:sync:update (what session:joined gives as storage.message). */
    public synchronized List<JsonObject> getStoredMessages() {
        return copies(stored.values());
    }

    /** The widget state synced with storage:sync:update (type state). */
    public synchronized JsonObject getState() {
        return state.deepCopy();
    }

    /** The last rating (stars, comment), or null. */
    public synchronized JsonObject getRating() {
        return rating == null ? null : rating.deepCopy();
    }

    public synchronized List<JsonObject> getRatings() {
        return copies(ratings);
    }

    /** The notification_id registered with notification:provider:register, or null. */
    public synchronized String getPushToken() {
        return pushToken;
    }

    /** The visitor's last message:compose:send (excerpt, type), or null. */
    public synchronized JsonObject getVisitorCompose() {
        return visitorCompose == null ? null : visitorCompose.deepCopy();
    }

    public synchronized JsonObject getHeartbeat() {
        return heartbeat == null ? null : heartbeat.deepCopy();
    }

    public synchronized List<String> getLocales() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : locales) {
            out.add(e.getAsString());
        }
        return out;
    }

    public synchronized Integer getTimezone() {
        return timezone;
    }

    public synchronized String getUseragent() {
        return useragent;
    }

    public synchronized int getPurgeCount() {
        return purges;
    }

    public synchronized Set<Long> getPendingAcknowledged() {
        return new LinkedHashSet<>(pending);
    }

    public synchronized Set<Long> getDeliveredAcknowledged() {
        return new LinkedHashSet<>(delivered);
    }

    /** Fingerprints of operator messages the visitor acknowledged as read. */
    public synchronized Set<Long> getReadByVisitor() {
        return new LinkedHashSet<>(readByVisitor);
    }

    /** Fingerprints of message:send messages whose signature did not verify. */
    public synchronized Set<Long> getBadSignatures() {
        return new LinkedHashSet<>(badSignatures);
    }

    private static List<JsonObject> copies(Iterable<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }

    /** Everything stored, as one JSON object (for the operator's HTTP endpoint and the console). */
    public synchronized JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("session_id", id);
        o.addProperty("website_id", websiteId);
        o.addProperty("token_id", tokenId);
        o.addProperty("email", email);
        o.addProperty("phone", phone);
        o.addProperty("nickname", nickname);
        o.addProperty("avatar", avatar);
        o.add("company", company);
        o.add("data", data.deepCopy());
        JsonArray seg = new JsonArray();
        segments.forEach(seg::add);
        o.add("segments", seg);
        o.add("events", array(events));
        o.add("messages", array(history.values()));
        o.add("stored_messages", array(stored.values()));
        o.add("state", state.deepCopy());
        o.add("rating", rating);
        o.addProperty("push_token", pushToken);
        o.add("visitor_compose", visitorCompose);
        o.add("locales", locales.deepCopy());
        o.addProperty("timezone", timezone);
        o.addProperty("useragent", useragent);
        o.addProperty("purges", purges);
        return o;
    }

    private static JsonArray array(Iterable<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject m : list) {
            out.add(m.deepCopy());
        }
        return out;
    }
}
