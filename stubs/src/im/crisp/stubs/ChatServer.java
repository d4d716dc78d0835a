// Replacement chat server for the library's tests and StartChat: website settings, uploads and files over HTTP, and the socket.io chat protocol, on one Jetty server bound to 127.0.0.1.
package im.crisp.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Start it with {@link #start()} (port 80, where ChatSocket looks, since it keeps only the
 * protocol and host of the settings' socketURL) or {@link #start(int)}, point the library's
 * settings loader at {@link #getBaseUrl()} + "/website/{websiteId}/settings", and act as the
 * operator through {@link #operator()}. Stored sessions outlive stop() and a later start().
 */
public final class ChatServer {
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 80;
    /** The key the library signs message:send with (MessageSendEvent). */
    static final String MESSAGE_SIGNING_KEY = "YOUR_SIGNING_KEY";
    static final String MESSAGE_SIGNING_PREFIX = "crisp-sdk-android:";
    static final long UPLOAD_URL_LIFETIME_MS = 15 * 60 * 1000L;
    private static final int ARTICLE_LIMIT = 10;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    static final Logger LOG = Logger.getLogger("im.crisp.stubs");
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One event the server received from the library (socket.io, or "http:upload"). */
    public static final class ReceivedEvent {
        public final String name;
        public final String sessionId;
        public final JsonObject payload;
        public final long receivedAt = System.currentTimeMillis();

        ReceivedEvent(String name, String sessionId, JsonObject payload) {
            this.name = name;
            this.sessionId = sessionId;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return name + " [" + sessionId + "] " + payload;
        }
    }

    /** A file upload: granted by bucket:url:upload:generate, filled by a PUT to the signed URL. */
    public static final class Upload {
        public final String identifier;
        public final String name;
        public final String type;
        public final String sessionId;
        public final int sizeLimit;
        final long expires;
        volatile byte[] bytes;
        volatile String contentType;

        Upload(String identifier, String name, String type, String sessionId, int sizeLimit, long expires) {
            this.identifier = identifier;
            this.name = name;
            this.type = type;
            this.sessionId = sessionId;
            this.sizeLimit = sizeLimit;
            this.expires = expires;
        }

        /** The bytes received on the signed URL, or null before the upload. */
        public byte[] getBytes() {
            return bytes;
        }
    }

    final ServerData data;
    final Map<String, VisitorSession> sessions = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<String, String> socketSessions = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final List<ReceivedEvent> received = new ArrayList<>();
    private final java.util.Set<ReceivedEvent> taken = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final OperatorDesk operator = new OperatorDesk(this);
    private final SecureRandom random = new SecureRandom();
    private final byte[] uploadSecret = new byte[32];
    private final long startedAt = System.currentTimeMillis();
    private long lastFingerprint;

    /** Shape of text content and origin as the library sends them; operator messages copy it. */
    private volatile JsonElement textContentSample;
    private volatile JsonElement originSample;

    private Server jetty;
    private EngineIoServer engineIo;
    private SocketIoNamespace namespace;
    private int port;

    public ChatServer() throws IOException {
        this(ServerData.defaultDir());
    }

    public ChatServer(Path dataDir) throws IOException {
        this.data = new ServerData(dataDir);
        random.nextBytes(uploadSecret);
    }

    public void start() throws Exception {
        start(DEFAULT_PORT);
    }

    /** Binds 127.0.0.1:port (0 picks a free port: HTTP works there, but ChatSocket only reaches 80). */
    @SuppressWarnings("deprecation") // WebSocketUpgradeFilter.configureContext: the set-up engine.io-server-jetty documents for Jetty 9.4
    public synchronized void start(int port) throws Exception {
        if (jetty != null) {
            throw new IllegalStateException("already started");
        }
        // Short heartbeats: engine.io-client 2.1 ignores a server's websocket close frame, so a
        // client notices a stopped server only when its ping timeout (interval + timeout) runs out.
        engineIo = new EngineIoServer(EngineIoServerOptions.newFromDefault().setPingInterval(1000).setPingTimeout(3000));
        SocketIoServer socketIo = new SocketIoServer(engineIo);
        namespace = socketIo.namespace("/");
        namespace.on("connection", args -> onConnection((SocketIoSocket) args[0]));

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(HOST);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new EngineServlet()), "/socket.io/*");
        context.addServlet(new ServletHolder(new Routes()), "/");
        WebSocketUpgradeFilter upgrade = WebSocketUpgradeFilter.configureContext(context);
        // socket.io at /socket.io/ and, for a socketURL with no path (engine.io path "/"), at the root.
        upgrade.addMapping(new ServletPathSpec("/socket.io/*"), (request, response) -> new JettyWebSocketHandler(engineIo));
        upgrade.addMapping(new RegexPathSpec("^/$"), (request, response) -> new JettyWebSocketHandler(engineIo));
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            engineIo.shutdown();
            throw e;
        }
        this.jetty = server;
        this.port = connector.getLocalPort();
        LOG.info("Chat server listening on " + getBaseUrl());
    }

    public synchronized void stop() throws Exception {
        if (jetty != null) {
            try {
                jetty.stop();
            } finally {
                engineIo.shutdown();
                jetty = null;
                namespace = null;
                socketSessions.clear();
            }
        }
    }

    public synchronized boolean isRunning() {
        return jetty != null;
    }

    public int getPort() {
        return port;
    }

    /** host[:port], the port left out when it is 80. */
    public String getHost() {
        return port == DEFAULT_PORT ? HOST : HOST + ":" + port;
    }

    /** http://host[:port], the server's own address: the settings loader's base URL. */
    public String getBaseUrl() {
        return "http://" + getHost();
    }

    /** The socketURL the settings carry. */
    public String getSocketUrl() {
        return getBaseUrl();
    }

    public String getSettingsUrl(String websiteId) {
        return getBaseUrl() + "/website/" + websiteId + "/settings";
    }

    /** The first website id of the data file. */
    public String getDefaultWebsiteId() {
        return data.websiteIds().get(0);
    }

    public ServerData getData() {
        return data;
    }

    public OperatorDesk operator() {
        return operator;
    }

    public VisitorSession getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public List<VisitorSession> getSessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    public Upload getUpload(String identifier) {
        return uploads.get(identifier);
    }

    // ---------------------------------------------------------------- received events

    private void record(String name, String sessionId, JsonObject payload) {
        synchronized (received) {
            received.add(new ReceivedEvent(name, sessionId, payload));
            received.notifyAll();
        }
    }

    public List<ReceivedEvent> getReceivedEvents() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Waits for the next event of that name not yet returned by this method (earlier ones that no
     * call returned count too), or returns null after the timeout.
     */
    public ReceivedEvent awaitEvent(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    ReceivedEvent e = received.get(i);
                    if (e.name.equals(name) && !taken.contains(e)) {
                        taken.add(e);
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    // ---------------------------------------------------------------- sending

    /** Gson JSON to the org.json object socket.io sends (Android's org.json throws a checked JSONException). */
    static Object toWire(JsonElement json) {
        try {
            return json.isJsonArray() ? new JSONArray(json.toString()) : new JSONObject(json.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void emit(SocketIoSocket socket, String event, JsonObject payload) {
        socket.send(event, toWire(payload));
    }

    /** Sends an event to every socket joined to the session (none: it is only stored). */
    void emitToSession(String sessionId, String event, Object... args) {
        SocketIoNamespace ns = namespace;
        if (ns != null) {
            ns.broadcast(sessionRoom(sessionId), event, args);
        }
    }

    void emitToWebsite(String websiteId, String event, Object... args) {
        SocketIoNamespace ns = namespace;
        if (ns != null) {
            ns.broadcast("website:" + websiteId, event, args);
        }
    }

    private static String sessionRoom(String sessionId) {
        return "session:" + sessionId;
    }

    synchronized long newFingerprint() {
        lastFingerprint = Math.max(lastFingerprint + 1, System.currentTimeMillis() * 1000);
        return lastFingerprint;
    }

    /** Text content in the shape the library sends it: {"text": …} unless it sent a plain string. */
    JsonElement textContent(String text) {
        JsonElement sample = textContentSample;
        if (sample != null && sample.isJsonPrimitive()) {
            return new JsonPrimitive(text);
        }
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return o;
    }

    /** The chat origin in the shape the library sends it ("chat" unless it sent an object). */
    JsonElement chatOrigin() {
        JsonElement sample = originSample;
        return sample != null && !sample.isJsonPrimitive() ? sample.deepCopy() : new JsonPrimitive("chat");
    }

    JsonObject operatorSender(VisitorSession session) {
        ServerData.Website website = data.website(session.websiteId);
        JsonArray operators = data.operators(website, getBaseUrl(), getHost(), System.currentTimeMillis());
        JsonObject user = new JsonObject();
        if (operators.size() > 0) {
            JsonObject op = operators.get(0).getAsJsonObject();
            user.add("user_id", op.get("user_id"));
            user.add("nickname", op.get("nickname"));
            user.add("avatar", op.get("avatar"));
        } else {
            user.addProperty("user_id", "operator");
            user.addProperty("nickname", website.settingsEvent.get("website").getAsString());
        }
        user.addProperty("type", "participant");
        return user;
    }

    // ---------------------------------------------------------------- socket.io

    private void onConnection(SocketIoSocket socket) {
        LOG.fine("socket connected " + socket.getId());
        socket.registerAllEventListener((name, args) -> {
            try {
                handle(socket, name, args);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "failed to handle " + name, e);
            }
        });
        socket.on("disconnect", args -> socketSessions.remove(socket.getId()));
    }

    private static JsonObject payloadOf(Object[] args) {
        if (args.length > 0 && (args[0] instanceof JSONObject)) {
            return JsonParser.parseString(args[0].toString()).getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        if (args.length > 0 && !(args[0] instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback)) {
            o.add("value", JsonParser.parseString(new JSONArray().put(args[0]).toString()).getAsJsonArray().get(0));
        }
        return o;
    }

    private void handle(SocketIoSocket socket, String name, Object[] args) {
        JsonObject p = payloadOf(args);
        String sessionId = socketSessions.get(socket.getId());
        VisitorSession session = sessionId == null ? null : sessions.get(sessionId);
        LOG.fine("received " + name + " " + p);
        switch (name) {
            case "session:create":
                record(name, null, p);
                sessionCreate(socket, p);
                return;
            case "session:join":
                record(name, str(p, "session_id"), p);
                sessionJoin(socket, p);
                return;
            default:
                break;
        }
        record(name, sessionId, p);
        if (session == null) {
            LOG.warning(name + " from a socket that joined no session; ignored");
            return;
        }
        synchronized (session) {
            session.lastActive = System.currentTimeMillis();
        }
        switch (name) {
            case "session:heartbeat":
                synchronized (session) {
                    session.heartbeat = p;
                }
                break;
            case "message:send":
                messageSend(session, p);
                break;
            case "message:update":
                messageUpdate(session, p);
                break;
            case "message:received:local":
            case "message:received:mirror":
                messageStack(session, p);
                break;
            case "message:acknowledge:pending":
            case "message:acknowledge:delivered":
            case "message:acknowledge:read:received":
                acknowledge(session, name, p);
                break;
            case "message:compose:send":
                synchronized (session) {
                    session.visitorCompose = p;
                }
                break;
            case "storage:sync:update":
                storageSync(session, p);
                break;
            case "session:set_email":
                setEmail(socket, session, p);
                break;
            case "session:set_phone":
                synchronized (session) {
                    session.phone = str(p, "phone");
                }
                break;
            case "session:set_nickname":
                synchronized (session) {
                    session.nickname = str(p, "nickname");
                }
                break;
            case "session:set_avatar":
                synchronized (session) {
                    session.avatar = str(p, "avatar");
                }
                break;
            case "session:set_company":
                synchronized (session) {
                    session.company = p.has("company") && p.get("company").isJsonObject() ? p.getAsJsonObject("company") : null;
                }
                break;
            case "session:set_data":
                setData(session, p);
                break;
            case "session:set_segments":
                setSegments(session, p);
                break;
            case "session:event":
                sessionEvents(session, p);
                break;
            case "session:feedback:rate":
                feedbackRate(session, p);
                break;
            case "notification:provider:register":
                synchronized (session) {
                    session.pushToken = str(p, "notification_id");
                }
                break;
            case "notification:provider:unregister":
                synchronized (session) {
                    if (session.pushToken != null && session.pushToken.equals(str(p, "notification_id"))) {
                        session.pushToken = null;
                    }
                }
                break;
            case "bucket:url:upload:generate":
                uploadGenerate(socket, session, p);
                break;
            case "media:animation:list":
                animationList(socket, p);
                break;
            case "helpdesk:article:search":
                articleSearch(socket, p);
                break;
            case "helpdesk:article:suggest":
                articleSuggest(socket, p);
                break;
            default:
                if (name.contains("purge")) {
                    purge(session);
                } else {
                    LOG.info("unhandled event " + name + " " + p);
                }
                break;
        }
    }

    private void sessionCreate(SocketIoSocket socket, JsonObject p) {
        String websiteId = str(p, "website_id");
        ServerData.Website website = data.website(websiteId);
        if (website == null) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "website_not_found");
            error.addProperty("value", websiteId);
            emit(socket, "session:error", error);
            return;
        }
        String token = str(p, "token_id");
        VisitorSession session = null;
        if (token != null) {
            // A token continues the session it made before.
            for (VisitorSession s : getSessions()) {
                if (s.websiteId.equals(websiteId) && token.equals(s.tokenId)) {
                    session = s;
                }
            }
        }
        if (session == null) {
            session = new VisitorSession("session_" + java.util.UUID.randomUUID(), websiteId, token, hex(16));
            sessions.put(session.id, session);
        }
        synchronized (session) {
            readClient(session, p);
        }
        JsonObject created = new JsonObject();
        created.addProperty("session_id", session.id);
        emit(socket, "session:created", created);
    }

    private static void readClient(VisitorSession session, JsonObject p) {
        if (p.has("locales") && p.get("locales").isJsonArray()) {
            session.locales = p.getAsJsonArray("locales");
        }
        if (p.has("timezone") && !p.get("timezone").isJsonNull()) {
            session.timezone = p.get("timezone").getAsInt();
        }
        if (p.has("useragent") && !p.get("useragent").isJsonNull()) {
            session.useragent = p.get("useragent").getAsString();
        }
    }

    private void sessionJoin(SocketIoSocket socket, JsonObject p) {
        VisitorSession session = sessions.get(str(p, "session_id"));
        if (session == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_session");
            emit(socket, "session:joined", error);
            return;
        }
        socketSessions.put(socket.getId(), session.id);
        socket.joinRoom(sessionRoom(session.id), "website:" + session.websiteId);
        JsonObject joined;
        synchronized (session) {
            readClient(session, p);
            session.lastActive = System.currentTimeMillis();
            joined = joinedPayload(session);
        }
        emit(socket, "session:joined", joined);
    }

    /** session:joined: all the server holds for the session. Called with the session locked. */
    private JsonObject joinedPayload(VisitorSession s) {
        ServerData.Website website = data.website(s.websiteId);
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("session_id", s.id);
        o.addProperty("session_hash", s.hash);
        o.addProperty("last_active", s.lastActive);
        o.addProperty("buster", startedAt);
        o.addProperty("initiated", !s.history.isEmpty());
        o.addProperty("socket", true);
        o.addProperty("email", s.email);
        o.addProperty("phone", s.phone);
        o.addProperty("nickname", s.nickname);
        o.addProperty("avatar", s.avatar);
        o.add("company", s.company == null ? JsonNull.INSTANCE : s.company.deepCopy());
        JsonArray segments = new JsonArray();
        s.segments.forEach(segments::add);
        o.add("segments", segments);
        o.add("data", s.data.deepCopy());
        o.addProperty("users_available", website.usersAvailable);
        o.addProperty("last_available", website.usersAvailable ? now : website.lastAvailable);
        o.add("response_metrics", responseMetrics(s));
        JsonArray operators = data.operators(website, getBaseUrl(), getHost(), lastOperatorMessage(s));
        o.addProperty("count_operators", operators.size());
        o.add("active_operators", operators);
        JsonObject status = new JsonObject();
        status.addProperty("health", "healthy");
        status.addProperty("since", startedAt);
        o.add("status", status);
        JsonObject storage = new JsonObject();
        storage.add("state", s.state.deepCopy());
        JsonArray stored = new JsonArray();
        s.stored.values().forEach(m -> stored.add(m.deepCopy()));
        storage.add("message", stored);
        o.add("storage", storage);
        JsonObject sync = new JsonObject();
        JsonArray messages = new JsonArray();
        s.history.values().forEach(m -> messages.add(m.deepCopy()));
        sync.add("messages", messages);
        JsonObject compose = s.operatorCompose;
        if (compose == null) {
            compose = new JsonObject();
            compose.addProperty("type", "stop");
            compose.addProperty("timestamp", now);
        }
        sync.add("compose", compose.deepCopy());
        o.add("sync", sync);
        JsonObject context = new JsonObject();
        context.addProperty("country", country(s));
        o.add("context", context);
        return o;
    }

    private static String country(VisitorSession s) {
        for (JsonElement e : s.locales) {
            String[] parts = e.getAsString().split("[-_]");
            if (parts.length > 1) {
                return parts[1].toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }

    private static long timestampOf(JsonObject m) {
        JsonElement t = m.get("timestamp");
        return t != null && t.isJsonPrimitive() && t.getAsJsonPrimitive().isNumber() ? t.getAsLong() : -1;
    }

    private static boolean isFrom(JsonObject m, String from) {
        return m.has("from") && from.equals(m.get("from").getAsString());
    }

    /** Mean time from a visitor message to the operator's next answer, over this session. */
    private static JsonObject responseMetrics(VisitorSession s) {
        long total = 0;
        int count = 0;
        long waitingSince = -1;
        for (JsonObject m : s.history.values()) {
            long t = timestampOf(m);
            if (isFrom(m, "user") && waitingSince < 0) {
                waitingSince = t;
            } else if (isFrom(m, "operator") && waitingSince >= 0 && t >= waitingSince) {
                total += t - waitingSince;
                count++;
                waitingSince = -1;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("mean", count == 0 ? 0 : total / count);
        o.addProperty("count", count);
        return o;
    }

    private long lastOperatorMessage(VisitorSession s) {
        long last = startedAt;
        for (JsonObject m : s.history.values()) {
            if (isFrom(m, "operator")) {
                last = Math.max(last, timestampOf(m));
            }
        }
        return last;
    }

    private static String signMessage(String sessionId, String fingerprint, String type) {
        return MESSAGE_SIGNING_PREFIX + hmacHex(MESSAGE_SIGNING_KEY.getBytes(StandardCharsets.UTF_8),
                "[" + sessionId + "|" + fingerprint + "|" + type + "]");
    }

    private void messageSend(VisitorSession session, JsonObject p) {
        String type = str(p, "type");
        JsonElement content = p.get("content");
        if (p.get("fingerprint") == null || type == null || content == null) {
            LOG.warning("message:send without fingerprint, type or content: " + p);
            return;
        }
        long fingerprint = p.get("fingerprint").getAsLong();
        if ("text".equals(type)) {
            textContentSample = content;
        }
        if (p.has("origin")) {
            originSample = p.get("origin");
        }
        JsonObject message = new JsonObject();
        message.add("content", content);
        message.addProperty("fingerprint", fingerprint);
        message.addProperty("from", "user");
        message.addProperty("is_me", true);
        message.add("origin", p.has("origin") ? p.get("origin") : new JsonPrimitive("chat"));
        message.add("preview", new JsonArray());
        message.add("timestamp", p.has("timestamp") ? p.get("timestamp") : new JsonPrimitive(System.currentTimeMillis()));
        message.addProperty("type", type);
        message.addProperty("read", false);
        synchronized (session) {
            if (session.nickname != null || session.avatar != null) {
                JsonObject user = new JsonObject();
                user.addProperty("user_id", session.id);
                user.addProperty("nickname", session.nickname);
                user.addProperty("avatar", session.avatar);
                user.addProperty("type", "participant");
                message.add("user", user);
            }
            String expected = signMessage(session.id, p.get("fingerprint").getAsString(), type);
            if (!expected.equals(str(p, "signature"))) {
                LOG.warning("message:send " + fingerprint + ": signature does not verify");
                session.badSignatures.add(fingerprint);
            }
            session.history.put(fingerprint, message);
        }
        emitToSession(session.id, "message:sent", toWire(message));
    }

    private void messageUpdate(VisitorSession session, JsonObject p) {
        if (p.get("fingerprint") == null || p.get("content") == null) {
            return;
        }
        long fingerprint = p.get("fingerprint").getAsLong();
        boolean found;
        synchronized (session) {
            JsonObject m = session.history.get(fingerprint);
            JsonObject local = session.stored.get(fingerprint);
            found = m != null || local != null;
            if (m != null) {
                m.add("content", p.get("content"));
            }
            if (local != null) {
                local.add("content", p.get("content"));
            }
        }
        if (found) {
            JsonObject updated = new JsonObject();
            updated.addProperty("fingerprint", fingerprint);
            updated.add("content", p.get("content"));
            emitToSession(session.id, "message:updated", toWire(updated));
        } else {
            LOG.warning("message:update of unknown message " + fingerprint);
        }
    }

    /** message:received:local / :mirror: messages the widget showed before the first visitor message. */
    private void messageStack(VisitorSession session, JsonObject p) {
        if (p.get("fingerprint") == null) {
            return;
        }
        JsonObject message = p.deepCopy();
        if (!message.has("is_me")) {
            message.addProperty("is_me", isFrom(message, "user"));
        }
        if (!message.has("read")) {
            message.addProperty("read", true);
        }
        session.putMessage(message);
    }

    private void acknowledge(VisitorSession session, String name, JsonObject p) {
        if (!p.has("fingerprints") || !p.get("fingerprints").isJsonArray()) {
            return;
        }
        synchronized (session) {
            for (JsonElement e : p.getAsJsonArray("fingerprints")) {
                long fingerprint = e.getAsLong();
                switch (name) {
                    case "message:acknowledge:pending":
                        session.pending.add(fingerprint);
                        break;
                    case "message:acknowledge:delivered":
                        session.delivered.add(fingerprint);
                        break;
                    default:
                        session.readByVisitor.add(fingerprint);
                        JsonObject m = session.history.get(fingerprint);
                        if (m != null) {
                            m.addProperty("read", true);
                        }
                        break;
                }
            }
        }
    }

    private void storageSync(VisitorSession session, JsonObject p) {
        String type = str(p, "type");
        JsonElement body = p.get("data");
        synchronized (session) {
            if ("state".equals(type) && body != null && body.isJsonObject()) {
                session.state = body.getAsJsonObject();
            } else if ("message".equals(type) && body != null && body.isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray()) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("fingerprint")) {
                        session.stored.put(VisitorSession.fingerprintOf(e), e.getAsJsonObject());
                    }
                }
            } else {
                LOG.warning("storage:sync:update of unknown type " + type);
                return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("type", type);
        answer.add("ray", p.get("ray"));
        emitToSession(session.id, "storage:sync:updated", toWire(answer));
    }

    private void setEmail(SocketIoSocket socket, VisitorSession session, JsonObject p) {
        String email = str(p, "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "email:invalid_format");
            error.addProperty("value", email);
            emit(socket, "session:error", error);
            return;
        }
        synchronized (session) {
            session.email = email;
        }
    }

    private static void setData(VisitorSession session, JsonObject p) {
        if (!p.has("data") || !p.get("data").isJsonObject()) {
            return;
        }
        synchronized (session) {
            for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("data").entrySet()) {
                if (e.getValue().isJsonNull()) {
                    session.data.remove(e.getKey());
                } else {
                    session.data.add(e.getKey(), e.getValue());
                }
            }
        }
    }

    private static void setSegments(VisitorSession session, JsonObject p) {
        if (!p.has("segments") || !p.get("segments").isJsonArray()) {
            return;
        }
        boolean overwrite = p.has("overwrite") && p.get("overwrite").getAsBoolean();
        synchronized (session) {
            if (overwrite) {
                session.segments = new ArrayList<>();
            }
            for (JsonElement e : p.getAsJsonArray("segments")) {
                if (!session.segments.contains(e.getAsString())) {
                    session.segments.add(e.getAsString());
                }
            }
        }
    }

    private static void sessionEvents(VisitorSession session, JsonObject p) {
        if (!p.has("events") || !p.get("events").isJsonArray()) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (session) {
            for (JsonElement e : p.getAsJsonArray("events")) {
                JsonObject event = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                if (!e.isJsonObject()) {
                    event.add("value", e);
                }
                event.addProperty("received_at", now);
                session.events.add(event);
            }
        }
    }

    private void feedbackRate(VisitorSession session, JsonObject p) {
        if (!p.has("rating") || !p.get("rating").isJsonObject()) {
            return;
        }
        JsonObject rating = p.getAsJsonObject("rating");
        synchronized (session) {
            session.rating = rating;
            session.ratings.add(rating);
        }
        JsonObject rated = new JsonObject();
        rated.add("rating", rating.deepCopy());
        emitToSession(session.id, "session:feedback:rated", toWire(rated));
    }

    /** The purge the library sends after session:request:purge: the conversation is erased. */
    void purge(VisitorSession session) {
        synchronized (session) {
            session.history.clear();
            session.stored.clear();
            session.pending.clear();
            session.delivered.clear();
            session.readByVisitor.clear();
            session.operatorCompose = null;
            session.purges++;
        }
    }

    private void uploadGenerate(SocketIoSocket socket, VisitorSession session, JsonObject p) {
        ServerData.Website website = data.website(session.websiteId);
        JsonObject answer = new JsonObject();
        answer.add("id", p.get("id"));
        answer.addProperty("type", "upload");
        answer.add("from", p.has("from") ? p.get("from") : new JsonPrimitive("visitor"));
        JsonObject file = p.has("file") && p.get("file").isJsonObject() ? p.getAsJsonObject("file") : new JsonObject();
        String name = str(file, "name");
        if (!website.isFileTransferEnabled() || name == null || name.isEmpty()) {
            answer.addProperty("error", website.isFileTransferEnabled() ? "file_invalid" : "file_transfer_disabled");
            emit(socket, "bucket:url:upload:generated", answer);
            return;
        }
        String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String identifier = hex(12);
        long expires = System.currentTimeMillis() + UPLOAD_URL_LIFETIME_MS;
        String type = str(file, "type");
        uploads.put(identifier, new Upload(identifier, safeName, type == null ? "application/octet-stream" : type,
                session.id, website.uploadSizeLimit, expires));
        String path = identifier + "/" + safeName;
        JsonObject url = new JsonObject();
        url.addProperty("resource", getBaseUrl() + "/files/" + path);
        url.addProperty("signed", getBaseUrl() + "/upload/" + path + "?expires=" + expires
                + "&signature=" + uploadSignature(path, expires));
        answer.addProperty("identifier", identifier);
        answer.add("url", url);
        JsonObject policy = new JsonObject();
        policy.addProperty("size_limit", website.uploadSizeLimit);
        answer.add("policy", policy);
        emit(socket, "bucket:url:upload:generated", answer);
    }

    private String uploadSignature(String path, long expires) {
        return hmacHex(uploadSecret, path + "|" + expires);
    }

    private void animationList(SocketIoSocket socket, JsonObject p) {
        JsonObject list = p.has("list") && p.get("list").isJsonObject() ? p.getAsJsonObject("list") : new JsonObject();
        int page = list.has("page") ? list.get("page").getAsInt() : 1;
        JsonArray results = new JsonArray();
        for (String name : data.listAnimations(str(list, "query"), page)) {
            JsonObject gif = new JsonObject();
            gif.addProperty("type", "image/gif");
            gif.addProperty("url", getBaseUrl() + "/animations/" + name + ".gif");
            results.add(gif);
        }
        JsonObject answer = new JsonObject();
        answer.add("id", p.get("id"));
        answer.add("results", results);
        emit(socket, "media:animation:listed", answer);
    }

    private void articleSearch(SocketIoSocket socket, JsonObject p) {
        JsonObject search = p.has("search") && p.get("search").isJsonObject() ? p.getAsJsonObject("search") : new JsonObject();
        JsonArray results = new JsonArray();
        data.searchArticles(str(search, "query"), str(search, "locale"), ARTICLE_LIMIT).forEach(results::add);
        JsonObject params = search.deepCopy();
        params.addProperty("limit", ARTICLE_LIMIT);
        JsonObject answer = new JsonObject();
        answer.add("id", p.get("id"));
        answer.add("search", params);
        answer.add("results", results);
        emit(socket, "helpdesk:article:searched", answer);
    }

    private void articleSuggest(SocketIoSocket socket, JsonObject p) {
        JsonObject suggest = p.has("suggest") && p.get("suggest").isJsonObject() ? p.getAsJsonObject("suggest") : new JsonObject();
        JsonArray results = new JsonArray();
        data.suggestArticles(str(suggest, "part"), str(suggest, "locale"), ARTICLE_LIMIT).forEach(results::add);
        JsonObject params = suggest.deepCopy();
        params.addProperty("limit", ARTICLE_LIMIT);
        JsonObject answer = new JsonObject();
        answer.add("id", p.get("id"));
        answer.add("suggest", params);
        answer.add("results", results);
        emit(socket, "helpdesk:article:suggested", answer);
    }

    // ---------------------------------------------------------------- HTTP

    /** engine.io's HTTP side (polling and the websocket handshake) at /socket.io/. */
    private final class EngineServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            engineIo.handleRequest(new HttpServletRequestWrapper(request) {
                @Override
                public boolean isAsyncSupported() {
                    return false;
                }
            }, response);
        }
    }

    /** Everything else: settings, uploads, files, GIFs, avatars, helpdesk pages, the operator endpoint. */
    private final class Routes extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            List<String> parts = new ArrayList<>();
            for (String s : request.getRequestURI().split("/")) {
                if (!s.isEmpty()) {
                    parts.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            String method = request.getMethod();
            Map<String, String> query = parseQuery(request.getQueryString());
            String first = parts.isEmpty() ? "" : parts.get(0);
            if (parts.isEmpty() && query.containsKey("EIO")) {
                new EngineServlet().service(request, response);
            } else if (first.equals("website") && parts.size() == 3 && parts.get(2).equals("settings") && method.equals("GET")) {
                settings(parts.get(1), response);
            } else if (first.equals("website") && parts.size() == 3 && parts.get(2).equals("socket") && method.equals("GET")) {
                socket(parts.get(1), response);
            } else if (first.equals("upload") && parts.size() == 3 && (method.equals("PUT") || method.equals("POST"))) {
                upload(parts.get(1), parts.get(2), query, request, response);
            } else if (first.equals("files") && parts.size() == 3 && method.equals("GET")) {
                Upload u = uploads.get(parts.get(1));
                if (u == null || u.bytes == null || !u.name.equals(parts.get(2))) {
                    response.sendError(404);
                } else {
                    send(response, 200, u.contentType, u.bytes);
                }
            } else if (first.equals("animations") && parts.size() == 2 && parts.get(1).endsWith(".gif")) {
                byte[] gif = data.animationGif(parts.get(1).substring(0, parts.get(1).length() - 4));
                if (gif == null) {
                    response.sendError(404);
                } else {
                    send(response, 200, "image/gif", gif);
                }
            } else if (first.equals("avatar") && parts.size() == 2) {
                Color color = new Color(parts.get(1).hashCode() & 0xffffff);
                send(response, 200, "image/gif", ServerData.placeholderGif(color, 64, 64));
            } else if (first.equals("helpdesk") && parts.size() >= 4 && parts.get(2).equals("article")) {
                helpdeskPage(parts.get(1), parts.get(3), response);
            } else if (first.equals("operator")) {
                OperatorHttp.handle(ChatServer.this, method, parts.subList(1, parts.size()), query, request, response);
            } else {
                response.sendError(404);
            }
        }
    }

    private void settings(String websiteId, HttpServletResponse response) throws IOException {
        ServerData.Website website = data.website(websiteId);
        if (website == null) {
            sendJson(response, 404, errorJson("website_not_found"));
            return;
        }
        JsonObject settings = data.settings(website, getBaseUrl(), getHost(), getSocketUrl(), System.currentTimeMillis());
        sendJson(response, 200, settings);
    }

    /** The socket endpoint of a website: where its chat's socket.io is served. */
    private void socket(String websiteId, HttpServletResponse response) throws IOException {
        if (data.website(websiteId) == null) {
            sendJson(response, 404, errorJson("website_not_found"));
            return;
        }
        JsonObject socket = new JsonObject();
        socket.addProperty("client", getSocketUrl());
        socket.addProperty("stream", getSocketUrl());
        JsonObject endpoints = new JsonObject();
        endpoints.add("socket", socket);
        JsonObject config = new JsonObject();
        config.addProperty("socket", true);
        config.addProperty("buster", startedAt);
        config.add("endpoints", endpoints);
        sendJson(response, 200, config);
    }

    private void upload(String identifier, String name, Map<String, String> query, HttpServletRequest request,
                        HttpServletResponse response) throws IOException {
        Upload u = uploads.get(identifier);
        String path = identifier + "/" + name;
        long expires;
        try {
            expires = Long.parseLong(query.getOrDefault("expires", "0"));
        } catch (NumberFormatException e) {
            expires = 0;
        }
        if (u == null || !u.name.equals(name) || expires != u.expires || expires < System.currentTimeMillis()
                || !uploadSignature(path, expires).equals(query.get("signature"))) {
            // Refused: unknown, expired or wrongly signed URLs are no access (404, as the library reads it).
            response.sendError(404);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long total = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = request.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                if (total <= u.sizeLimit) {
                    body.write(buffer, 0, n);
                } else if (total > u.sizeLimit + 16L * 1024 * 1024) {
                    break;
                }
            }
        }
        if (total > u.sizeLimit) {
            sendJson(response, 413, errorJson("size_limit_exceeded"));
            return;
        }
        u.bytes = body.toByteArray();
        u.contentType = request.getContentType() != null ? request.getContentType() : u.type;
        JsonObject event = new JsonObject();
        event.addProperty("identifier", identifier);
        event.addProperty("name", name);
        event.addProperty("size", total);
        event.addProperty("content_type", u.contentType);
        record("http:upload", u.sessionId, event);
        response.setStatus(200);
    }

    private void helpdeskPage(String locale, String slug, HttpServletResponse response) throws IOException {
        JsonObject a = data.article(locale, slug);
        if (a == null) {
            response.sendError(404);
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(a.get("title").getAsString())
                + "</title></head><body><h1>" + escape(a.get("title").getAsString()) + "</h1><p>"
                + escape(a.get("content").getAsString()) + "</p></body></html>";
        send(response, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject errorJson(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return o;
    }

    static void sendJson(HttpServletResponse response, int status, JsonElement json) throws IOException {
        send(response, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpServletResponse response, int status, String type, byte[] body) throws IOException {
        response.setStatus(status);
        response.setContentType(type);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String hmacHex(byte[] key, String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(input.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
