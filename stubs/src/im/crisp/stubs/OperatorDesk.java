// The operator's side of the replacement chat server, as a Java API for tests: send each kind of message, typing, feedback and purge requests, message updates and removals, and read back what the visitor set.
package im.crisp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Messages reach every socket joined to the session and are stored, so a visitor who joins later
 * gets them in session:joined. Methods naming an unknown session throw IllegalArgumentException.
 */
public final class OperatorDesk {
    private final ChatServer server;

    OperatorDesk(ChatServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- sessions

    public VisitorSession session(String sessionId) {
        VisitorSession s = server.getSession(sessionId);
        if (s == null) {
            throw new IllegalArgumentException("unknown session " + sessionId);
        }
        return s;
    }

    /** The most recently created session, or null. */
    public VisitorSession latestSession() {
        List<VisitorSession> all = server.getSessions();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Waits until at least one session exists and returns the latest, or null after the timeout. */
    public VisitorSession awaitSession(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        VisitorSession s;
        while ((s = latestSession()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return s;
    }

    // ---------------------------------------------------------------- messages

    /** Sends a message:received of any type with the given content; returns the stored message. */
    public JsonObject sendMessage(String sessionId, String type, JsonElement content) {
        return sendMessage(sessionId, type, content, new JsonArray());
    }

    /** As above, with the link previews the server found in it: [{title, website, url, preview{excerpt, image, embed}}]. */
    public JsonObject sendMessage(String sessionId, String type, JsonElement content, JsonArray preview) {
        VisitorSession s = session(sessionId);
        JsonObject message = new JsonObject();
        message.add("content", content.deepCopy());
        message.addProperty("fingerprint", server.newFingerprint());
        message.addProperty("from", "operator");
        message.addProperty("is_me", false);
        message.add("origin", server.chatOrigin());
        message.add("preview", preview.deepCopy());
        message.addProperty("timestamp", System.currentTimeMillis());
        message.addProperty("type", type);
        message.addProperty("read", false);
        message.add("user", server.operatorSender(s));
        s.putMessage(message);
        server.emitToSession(sessionId, "message:received", ChatServer.toWire(message));
        return message.deepCopy();
    }

    public JsonObject sendText(String sessionId, String text) {
        return sendMessage(sessionId, "text", server.textContent(text));
    }

    public JsonObject sendFile(String sessionId, String name, String mimeType, String url) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("type", mimeType);
        c.addProperty("url", url);
        return sendMessage(sessionId, "file", c);
    }

    /** A GIF; with a null url the first GIF the server serves. */
    public JsonObject sendAnimation(String sessionId, String url) {
        if (url == null) {
            url = server.getBaseUrl() + "/animations/" + server.data.listAnimations(null, 1).get(0) + ".gif";
        }
        JsonObject c = new JsonObject();
        c.addProperty("type", "image/gif");
        c.addProperty("url", url);
        return sendMessage(sessionId, "animation", c);
    }

    public JsonObject sendAudio(String sessionId, String url, String mimeType, int durationSeconds) {
        JsonObject c = new JsonObject();
        c.addProperty("type", mimeType);
        c.addProperty("url", url);
        c.addProperty("duration", durationSeconds);
        return sendMessage(sessionId, "audio", c);
    }

    /** A picker; each choice's value is its label in lower case with '_' for spaces. */
    public JsonObject sendPicker(String sessionId, String pickerId, String text, boolean required, String... labels) {
        JsonArray choices = new JsonArray();
        for (String label : labels) {
            JsonObject choice = new JsonObject();
            choice.addProperty("label", label);
            choice.addProperty("value", label.toLowerCase(Locale.ROOT).replace(' ', '_'));
            choice.addProperty("selected", false);
            choices.add(choice);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", pickerId);
        c.addProperty("text", text);
        c.add("choices", choices);
        c.addProperty("required", required);
        return sendMessage(sessionId, "picker", c);
    }

    public JsonObject sendField(String sessionId, String fieldId, String text, String explain, boolean required) {
        JsonObject c = new JsonObject();
        c.addProperty("id", fieldId);
        c.addProperty("text", text);
        c.addProperty("explain", explain);
        c.addProperty("required", required);
        return sendMessage(sessionId, "field", c);
    }

    public JsonObject sendCarousel(String sessionId, String text, JsonObject... targets) {
        JsonArray list = new JsonArray();
        for (JsonObject t : targets) {
            list.add(t);
        }
        JsonObject c = new JsonObject();
        c.addProperty("text", text);
        c.add("targets", list);
        return sendMessage(sessionId, "carousel", c);
    }

    /** One carousel card; actions are given as label, url, label, url… */
    public static JsonObject carouselTarget(String title, String description, String imageUrl, String... labelsAndUrls) {
        JsonArray actions = new JsonArray();
        for (int i = 0; i + 1 < labelsAndUrls.length; i += 2) {
            JsonObject action = new JsonObject();
            action.addProperty("label", labelsAndUrls[i]);
            action.addProperty("url", labelsAndUrls[i + 1]);
            actions.add(action);
        }
        JsonObject t = new JsonObject();
        t.addProperty("title", title);
        t.addProperty("description", description);
        t.addProperty("image", imageUrl);
        t.add("actions", actions);
        return t;
    }

    /** Replaces a stored message's content and sends message:updated. */
    public void updateMessage(String sessionId, long fingerprint, JsonElement content) {
        VisitorSession s = session(sessionId);
        synchronized (s) {
            JsonObject m = s.history.get(fingerprint);
            if (m == null) {
                throw new IllegalArgumentException("unknown message " + fingerprint);
            }
            m.add("content", content.deepCopy());
        }
        JsonObject updated = new JsonObject();
        updated.addProperty("fingerprint", fingerprint);
        updated.add("content", content.deepCopy());
        server.emitToSession(sessionId, "message:updated", ChatServer.toWire(updated));
    }

    public void updateText(String sessionId, long fingerprint, String text) {
        updateMessage(sessionId, fingerprint, server.textContent(text));
    }

    /** Deletes a stored message and sends message:removed. */
    public void removeMessage(String sessionId, long fingerprint) {
        VisitorSession s = session(sessionId);
        synchronized (s) {
            if (s.history.remove(fingerprint) == null) {
                throw new IllegalArgumentException("unknown message " + fingerprint);
            }
        }
        JsonObject removed = new JsonObject();
        removed.addProperty("fingerprint", fingerprint);
        server.emitToSession(sessionId, "message:removed", ChatServer.toWire(removed));
    }

    /** Marks the visitor's unread messages read and sends message:acknowledge:read:send; returns their fingerprints. */
    public List<Long> markVisitorMessagesRead(String sessionId) {
        VisitorSession s = session(sessionId);
        List<Long> fingerprints = new ArrayList<>();
        synchronized (s) {
            for (JsonObject m : s.history.values()) {
                boolean fromVisitor = m.has("from") && "user".equals(m.get("from").getAsString());
                if (fromVisitor && !(m.has("read") && m.get("read").getAsBoolean())) {
                    m.addProperty("read", true);
                    fingerprints.add(m.get("fingerprint").getAsLong());
                }
            }
        }
        if (!fingerprints.isEmpty()) {
            JsonObject ack = new JsonObject();
            ack.addProperty("website_id", s.websiteId);
            ack.add("origin", server.chatOrigin());
            JsonArray list = new JsonArray();
            fingerprints.forEach(list::add);
            ack.add("fingerprints", list);
            server.emitToSession(sessionId, "message:acknowledge:read:send", ChatServer.toWire(ack));
        }
        return fingerprints;
    }

    // ---------------------------------------------------------------- other acts

    /** message:compose:received start/stop; the state is also given in session:joined (sync.compose). */
    public void showTyping(String sessionId, boolean typing) {
        VisitorSession s = session(sessionId);
        JsonObject compose = new JsonObject();
        compose.addProperty("type", typing ? "start" : "stop");
        compose.addProperty("timestamp", System.currentTimeMillis());
        synchronized (s) {
            s.operatorCompose = compose;
        }
        JsonObject event = compose.deepCopy();
        event.add("user", server.operatorSender(s));
        server.emitToSession(sessionId, "message:compose:received", ChatServer.toWire(event));
    }

    public void requestFeedback(String sessionId) {
        session(sessionId);
        server.emitToSession(sessionId, "session:request:feedback");
    }

    /** session:request:purge; the library answers with its purge event, which erases the conversation. */
    public void requestPurge(String sessionId) {
        session(sessionId);
        server.emitToSession(sessionId, "session:request:purge");
    }

    /** Operators available or not: stored for session:joined and sent as website:users:available. */
    public void setUsersAvailable(String websiteId, boolean available) {
        ServerData.Website website = server.data.website(websiteId);
        if (website == null) {
            throw new IllegalArgumentException("unknown website " + websiteId);
        }
        if (website.usersAvailable && !available) {
            website.lastAvailable = System.currentTimeMillis();
        }
        website.usersAvailable = available;
        server.emitToWebsite(websiteId, "website:users:available", available);
    }

    // ---------------------------------------------------------------- read back

    /** email, phone, nickname, avatar, company as the visitor set them (null when unset). */
    public JsonObject getIdentity(String sessionId) {
        VisitorSession s = session(sessionId);
        JsonObject o = new JsonObject();
        o.addProperty("email", s.getEmail());
        o.addProperty("phone", s.getPhone());
        o.addProperty("nickname", s.getNickname());
        o.addProperty("avatar", s.getAvatar());
        o.add("company", s.getCompany());
        return o;
    }

    public JsonObject getData(String sessionId) {
        return session(sessionId).getData();
    }

    public List<String> getSegments(String sessionId) {
        return session(sessionId).getSegments();
    }

    public List<JsonObject> getEvents(String sessionId) {
        return session(sessionId).getEvents();
    }

    public List<JsonObject> getMessages(String sessionId) {
        return session(sessionId).getMessages();
    }

    public String getPushToken(String sessionId) {
        return session(sessionId).getPushToken();
    }
}
