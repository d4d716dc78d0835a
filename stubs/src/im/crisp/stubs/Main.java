// Runs the replacement chat server for a person, with a small operator console on stdin (args: [port] [data dir]).
package im.crisp.stubs;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

public final class Main {
    private static final String HELP = String.join("\n",
            "commands:",
            "  sessions                      list sessions",
            "  show <session>                everything stored for a session",
            "  say <session> <text>          send a text message",
            "  gif <session>                 send a GIF",
            "  file <session> <url> <name> <mime>",
            "  audio <session> <url> <mime> <seconds>",
            "  picker <session> <text> <choice>[|<choice>...]",
            "  field <session> <text>",
            "  carousel <session> <text>",
            "  typing <session> on|off",
            "  update <session> <fingerprint> <text>",
            "  remove <session> <fingerprint>",
            "  read <session>                mark the visitor's messages read",
            "  feedback <session>            request feedback",
            "  purge <session>               request a purge",
            "  available <website> true|false",
            "  events                        events received from the library",
            "  quit",
            "a session may be given as 'last'.");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : ChatServer.DEFAULT_PORT;
        ChatServer server = args.length > 1 ? new ChatServer(Paths.get(args[1])) : new ChatServer();
        server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception ignored) {
                // exiting anyway
            }
        }));
        System.out.println("Chat server on " + server.getBaseUrl());
        for (String id : server.getData().websiteIds()) {
            System.out.println("  settings: " + server.getSettingsUrl(id));
        }
        System.out.println("  operator endpoint: " + server.getBaseUrl() + "/operator/sessions");
        System.out.println(HELP);
        OperatorDesk desk = server.operator();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) {
                continue;
            }
            try {
                String sid = w.length > 1 ? ("last".equals(w[1]) ? desk.latestSession().id : w[1]) : null;
                String rest = w.length > 2 ? w[2] : "";
                switch (w[0]) {
                    case "sessions":
                        for (VisitorSession s : server.getSessions()) {
                            System.out.println(s.id + "  website=" + s.websiteId + "  email=" + s.getEmail()
                                    + "  messages=" + s.getMessages().size());
                        }
                        break;
                    case "show":
                        System.out.println(ChatServer.GSON.newBuilder().setPrettyPrinting().create().toJson(desk.session(sid).toJson()));
                        break;
                    case "say":
                        print(desk.sendText(sid, rest));
                        break;
                    case "gif":
                        print(desk.sendAnimation(sid, null));
                        break;
                    case "file": {
                        String[] f = rest.split("\\s+");
                        print(desk.sendFile(sid, f[1], f[2], f[0]));
                        break;
                    }
                    case "audio": {
                        String[] f = rest.split("\\s+");
                        print(desk.sendAudio(sid, f[0], f[1], Integer.parseInt(f[2])));
                        break;
                    }
                    case "picker": {
                        int lastSpace = rest.lastIndexOf(' ');
                        print(desk.sendPicker(sid, "picker_" + System.currentTimeMillis(), rest.substring(0, lastSpace), false,
                                rest.substring(lastSpace + 1).split("\\|")));
                        break;
                    }
                    case "field":
                        print(desk.sendField(sid, "field_" + System.currentTimeMillis(), rest, rest, false));
                        break;
                    case "carousel":
                        print(desk.sendCarousel(sid, rest,
                                OperatorDesk.carouselTarget("First", "The first card", server.getBaseUrl() + "/avatar/card-1.gif",
                                        "Open", server.getBaseUrl() + "/helpdesk/en/article/getting-started"),
                                OperatorDesk.carouselTarget("Second", "The second card", server.getBaseUrl() + "/avatar/card-2.gif",
                                        "Open", server.getBaseUrl() + "/helpdesk/en/article/send-a-file")));
                        break;
                    case "typing":
                        desk.showTyping(sid, !"off".equals(rest));
                        break;
                    case "update": {
                        String[] f = rest.split("\\s+", 2);
                        desk.updateText(sid, Long.parseLong(f[0]), f[1]);
                        break;
                    }
                    case "remove":
                        desk.removeMessage(sid, Long.parseLong(rest));
                        break;
                    case "read":
                        System.out.println(desk.markVisitorMessagesRead(sid));
                        break;
                    case "feedback":
                        desk.requestFeedback(sid);
                        break;
                    case "purge":
                        desk.requestPurge(sid);
                        break;
                    case "available":
                        desk.setUsersAvailable(w[1], Boolean.parseBoolean(rest));
                        break;
                    case "events":
                        server.getReceivedEvents().forEach(System.out::println);
                        break;
                    case "quit":
                        server.stop();
                        return;
                    default:
                        System.out.println(HELP);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // No console (stdin closed, e.g. run in the background): serve until the process is stopped.
        Thread.currentThread().join();
    }

    private static void print(JsonObject message) {
        System.out.println("sent " + message.get("type").getAsString() + " " + message.get("fingerprint").getAsLong());
    }
}
