// The replacement chat server's operator endpoint for a person (curl): /operator/... over HTTP, onto OperatorDesk.
package im.crisp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET  /operator/sessions                          all sessions, with everything stored
 * GET  /operator/sessions/{id}                     one session
 * POST /operator/sessions/{id}/messages            body: plain text, or {"type": …, "content": …}
 * POST /operator/sessions/{id}/messages/{fp}       body: new content (JSON, or plain text)
 * DELETE /operator/sessions/{id}/messages/{fp}     remove a message
 * POST /operator/sessions/{id}/typing?on=true|false
 * POST /operator/sessions/{id}/feedback | /purge | /read
 * POST /operator/websites/{id}/availability?available=true|false
 * GET  /operator/events                            every event received from the library
 */
final class OperatorHttp {
    private OperatorHttp() {
    }

    static void handle(ChatServer server, String method, List<String> parts, Map<String, String> query,
                        HttpServletRequest request, HttpServletResponse response) throws IOException {
        OperatorDesk desk = server.operator();
        try {
            if (parts.size() == 1 && parts.get(0).equals("sessions") && method.equals("GET")) {
                JsonArray all = new JsonArray();
                server.getSessions().forEach(s -> all.add(s.toJson()));
                ChatServer.sendJson(response, 200, all);
            } else if (parts.size() == 1 && parts.get(0).equals("events") && method.equals("GET")) {
                JsonArray all = new JsonArray();
                for (ChatServer.ReceivedEvent e : server.getReceivedEvents()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", e.name);
                    o.addProperty("session_id", e.sessionId);
                    o.addProperty("received_at", e.receivedAt);
                    o.add("payload", e.payload);
                    all.add(o);
                }
                ChatServer.sendJson(response, 200, all);
            } else if (parts.size() == 3 && parts.get(0).equals("websites") && parts.get(2).equals("availability")
                    && method.equals("POST")) {
                desk.setUsersAvailable(parts.get(1), Boolean.parseBoolean(query.get("available")));
                ChatServer.sendJson(response, 200, new JsonObject());
            } else if (parts.size() >= 2 && parts.get(0).equals("sessions")) {
                String id = parts.get(1);
                String act = parts.size() > 2 ? parts.get(2) : "";
                if (parts.size() == 2 && method.equals("GET")) {
                    ChatServer.sendJson(response, 200, desk.session(id).toJson());
                } else if (act.equals("messages") && parts.size() == 3 && method.equals("POST")) {
                    String body = body(request);
                    JsonElement json = parse(body);
                    JsonObject sent = json != null && json.isJsonObject() && json.getAsJsonObject().has("type")
                            ? desk.sendMessage(id, json.getAsJsonObject().get("type").getAsString(), json.getAsJsonObject().get("content"))
                            : desk.sendText(id, body);
                    ChatServer.sendJson(response, 200, sent);
                } else if (act.equals("messages") && parts.size() == 4 && method.equals("POST")) {
                    String body = body(request);
                    JsonElement json = parse(body);
                    if (json != null && !json.isJsonPrimitive()) {
                        desk.updateMessage(id, Long.parseLong(parts.get(3)), json);
                    } else {
                        desk.updateText(id, Long.parseLong(parts.get(3)), body);
                    }
                    ChatServer.sendJson(response, 200, desk.session(id).getMessage(Long.parseLong(parts.get(3))));
                } else if (act.equals("messages") && parts.size() == 4 && method.equals("DELETE")) {
                    desk.removeMessage(id, Long.parseLong(parts.get(3)));
                    ChatServer.sendJson(response, 200, new JsonObject());
                } else if (act.equals("typing") && method.equals("POST")) {
                    desk.showTyping(id, !"false".equals(query.get("on")));
                    ChatServer.sendJson(response, 200, new JsonObject());
                } else if (act.equals("feedback") && method.equals("POST")) {
                    desk.requestFeedback(id);
                    ChatServer.sendJson(response, 200, new JsonObject());
                } else if (act.equals("purge") && method.equals("POST")) {
                    desk.requestPurge(id);
                    ChatServer.sendJson(response, 200, new JsonObject());
                } else if (act.equals("read") && method.equals("POST")) {
                    JsonArray read = new JsonArray();
                    desk.markVisitorMessagesRead(id).forEach(read::add);
                    ChatServer.sendJson(response, 200, read);
                } else {
                    response.sendError(404);
                }
            } else {
                response.sendError(404);
            }
        } catch (IllegalArgumentException e) {
            ChatServer.sendJson(response, 404, ChatServer.errorJson(e.getMessage()));
        }
    }

    private static String body(HttpServletRequest request) throws IOException {
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    private static JsonElement parse(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
