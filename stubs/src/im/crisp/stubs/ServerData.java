// The replacement chat server's data: websites and their settings, helpdesk articles and GIFs, read from stubs/data/*.json.
package im.crisp.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ServerData {

    /** One website: its id, the settings it serves, and what the server keeps beside them. */
    public static final class Website {
        public final String id;
        final JsonObject settingsEvent;
        final JsonArray operators;
        final int uploadSizeLimit;
        volatile boolean usersAvailable;
        volatile long lastAvailable = System.currentTimeMillis();

        Website(JsonObject json) {
            id = json.get("website_id").getAsString();
            settingsEvent = json.getAsJsonObject("settings_event");
            operators = json.has("operators") ? json.getAsJsonArray("operators") : new JsonArray();
            uploadSizeLimit = json.has("upload_size_limit") ? json.get("upload_size_limit").getAsInt() : 1048576;
            usersAvailable = !json.has("users_available") || json.get("users_available").getAsBoolean();
        }

        public boolean isFileTransferEnabled() {
            JsonObject settings = settingsEvent.getAsJsonObject("settings");
            return settings != null && settings.has("file_transfer") && settings.get("file_transfer").getAsBoolean();
        }

        public boolean isUsersAvailable() {
            return usersAvailable;
        }

        public int getUploadSizeLimit() {
            return uploadSizeLimit;
        }
    }

    private final Path dir;
    private final Map<String, Website> websites = new LinkedHashMap<>();
    private final List<JsonObject> articles = new ArrayList<>();
    private final List<JsonObject> animations = new ArrayList<>();
    private final int animationPageSize;

    public ServerData(Path dir) throws IOException {
        this.dir = dir;
        for (JsonElement e : read("websites.json").getAsJsonArray("websites")) {
            Website website = new Website(e.getAsJsonObject());
            websites.put(website.id, website);
        }
        for (JsonElement e : read("articles.json").getAsJsonArray("articles")) {
            articles.add(e.getAsJsonObject());
        }
        JsonObject gifs = read("animations.json");
        for (JsonElement e : gifs.getAsJsonArray("animations")) {
            animations.add(e.getAsJsonObject());
        }
        animationPageSize = gifs.has("page_size") ? gifs.get("page_size").getAsInt() : 10;
    }

    /**
     * The data folder: the system property crisp.stubs.data, else stubs/data found from the working
     * directory or one of its parents.
     */
    public static Path defaultDir() {
        String property = System.getProperty("crisp.stubs.data");
        if (property != null) {
            return Paths.get(property);
        }
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path candidate = p.resolve("stubs").resolve("data");
            if (Files.isRegularFile(candidate.resolve("websites.json"))) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/data not found; set -Dcrisp.stubs.data=<dir>");
    }

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public Website website(String id) {
        return id == null ? null : websites.get(id);
    }

    public List<String> websiteIds() {
        return new ArrayList<>(websites.keySet());
    }

    /** Replaces {base} (http://host[:port]) and {host} (host[:port]) in every string value. */
    static JsonElement fill(JsonElement element, String base, String host) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(element.getAsString().replace("{base}", base).replace("{host}", host));
        } else if (element.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                out.add(e.getKey(), fill(e.getValue(), base, host));
            }
            return out;
        } else if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                out.add(fill(e, base, host));
            }
            return out;
        }
        return element.deepCopy();
    }

    /** The operators of a website as the protocol gives them (user_id, nickname, avatar, timestamp). */
    JsonArray operators(Website website, String base, String host, long timestamp) {
        JsonArray out = fill(website.operators, base, host).getAsJsonArray();
        for (JsonElement e : out) {
            if (!e.getAsJsonObject().has("timestamp")) {
                e.getAsJsonObject().addProperty("timestamp", timestamp);
            }
        }
        return out;
    }

    /** The settings answer: the website's settings with its id, socket URL and operators. */
    JsonObject settings(Website website, String base, String host, String socketUrl, long timestamp) {
        JsonObject out = fill(website.settingsEvent, base, host).getAsJsonObject();
        out.addProperty("websiteID", website.id);
        out.addProperty("socketURL", socketUrl);
        out.add("operators", operators(website, base, host, timestamp));
        return out;
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private List<JsonObject> inLocale(String locale) {
        String language = locale == null ? "" : locale.split("[-_]")[0].toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : articles) {
            if (text(a, "locale").equals(language)) {
                out.add(a);
            }
        }
        // A locale without articles searches all of them.
        return out.isEmpty() ? articles : out;
    }

    /** Articles whose title, category, excerpt or content hold every word of the query, best first. */
    public List<JsonObject> searchArticles(String query, String locale, int limit) {
        List<String> wanted = words(query == null ? "" : query);
        List<JsonObject> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (JsonObject a : inLocale(locale)) {
            List<String> title = words(text(a, "title"));
            List<String> all = words(text(a, "title") + " " + text(a, "category") + " " + text(a, "excerpt") + " " + text(a, "content"));
            int score = 0;
            boolean every = true;
            for (String w : wanted) {
                boolean inTitle = title.stream().anyMatch(t -> t.startsWith(w));
                boolean inAll = all.stream().anyMatch(t -> t.startsWith(w));
                every &= inAll;
                score += (inTitle ? 2 : 0) + (inAll ? 1 : 0);
            }
            if (every) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) {
                    at++;
                }
                hits.add(at, a);
                scores.add(at, score);
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : hits.subList(0, Math.min(limit, hits.size()))) {
            JsonObject summary = new JsonObject();
            for (String key : new String[]{"slug", "locale", "title", "category", "excerpt"}) {
                summary.addProperty(key, text(a, key));
            }
            out.add(summary);
        }
        return out;
    }

    /** Titles that contain the typed part, those starting with it first. */
    public List<String> suggestArticles(String part, String locale, int limit) {
        String p = part == null ? "" : part.trim().toLowerCase(Locale.ROOT);
        List<String> first = new ArrayList<>();
        List<String> then = new ArrayList<>();
        for (JsonObject a : inLocale(locale)) {
            String title = text(a, "title");
            String lower = title.toLowerCase(Locale.ROOT);
            if (lower.startsWith(p)) {
                first.add(title);
            } else if (!p.isEmpty() && lower.contains(p)) {
                then.add(title);
            }
        }
        first.addAll(then);
        return first.subList(0, Math.min(limit, first.size()));
    }

    public JsonObject article(String locale, String slug) {
        for (JsonObject a : articles) {
            if (text(a, "slug").equals(slug) && (locale == null || text(a, "locale").equals(locale))) {
                return a;
            }
        }
        return null;
    }

    /** GIF names matching the query (all of them without one), one page of them. */
    public List<String> listAnimations(String query, int page) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<String> matched = new ArrayList<>();
        for (JsonObject a : animations) {
            boolean hit = q.isEmpty() || text(a, "name").contains(q);
            for (JsonElement tag : a.getAsJsonArray("tags")) {
                hit |= tag.getAsString().contains(q) || q.contains(tag.getAsString());
            }
            if (hit) {
                matched.add(text(a, "name"));
            }
        }
        int from = Math.max(0, page - 1) * animationPageSize;
        return from >= matched.size() ? new ArrayList<>() : matched.subList(from, Math.min(matched.size(), from + animationPageSize));
    }

    /** The placeholder GIF of a named animation, or null. */
    public byte[] animationGif(String name) throws IOException {
        for (JsonObject a : animations) {
            if (text(a, "name").equals(name)) {
                return placeholderGif(Color.decode(text(a, "color")), 120, 90);
            }
        }
        return null;
    }

    /** A plain one-colour GIF: the placeholder image for GIFs and avatars. */
    public static byte[] placeholderGif(Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }
}
