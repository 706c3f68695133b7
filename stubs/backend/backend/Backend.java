/*
 * The backend stand-in: a small HTTP server on this machine in place of the app's content
 * backend, which can't be had here. From data.json and media/ beside it, it serves the config
 * document (it issues a fresh auth token each time), pages of videos for the home list, a category
 * or content shortcut, related videos and a title search, the account answer, and media files.
 * List and account requests without an issued token get 401. Tests and the start command start it.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {
    /** The port of the app's config_url setting. */
    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT;
    public static final int PAGE = 10;
    private static final File DIR = new File(System.getProperty("backend.dir", "stubs/backend"));

    /** The flat keys of the config document; a test may change them before the app loads it. */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();
    /** How long a list answer takes, in milliseconds, as over a slow network; a test may set it. */
    public static volatile long delay;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static JsonObject data;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        reset();
        if (server != null) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(new File(DIR, "data.json").toPath())) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            throw new IOException("port " + PORT + " is taken: is another backend running?", e);
        }
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Stops answering: the app then finds no backend. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The default settings: no ads, downloads on, pipe off, a token valid for an hour. */
    public static void reset() {
        settings.clear();
        delay = 0;
        String[] defaults = {"appid", "", "banner", "", "interstitial", "", "max", "3", "select", "2",
                "download", "true", "pipe", "false", "apikey", "standin", "expire", "3600"};
        for (int i = 0; i < defaults.length; i += 2) {
            settings.put(defaults[i], defaults[i + 1]);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/config")) {
                send(exchange, 200, config());
            } else if (path.startsWith("/media/")) {
                sendFile(exchange, new File(DIR, "media/" + new File(path).getName()));
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("auth")))) {
                send(exchange, 401, "unauthorised");
            } else if (path.equals("/account")) {
                JsonObject account = new JsonObject();
                account.addProperty("url", BASE + "/update");
                account.addProperty("msg", "A new version is out. Update now?");
                send(exchange, 200, account.toString());
            } else if (path.equals("/home") || path.equals("/related")) {
                send(exchange, 200, page(videos(null, null), query));
            } else if (path.startsWith("/list/")) {
                send(exchange, 200, page(videos(path.substring("/list/".length()), null), query));
            } else if (path.equals("/search")) {
                send(exchange, 200, page(videos(null, query.get("q")), query));
            } else {
                send(exchange, 404, "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static String config() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject config = new JsonObject();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            config.addProperty(setting.getKey(), setting.getValue());
        }
        config.addProperty("auth", token);
        config.addProperty("domain", BASE + "/account");
        config.addProperty("search", BASE + "/search?q=");
        JsonObject hosted = new JsonObject();
        hosted.addProperty("hosted", BASE + "/related?page=");
        hosted.addProperty("domain", BASE + "/home?offset=");
        hosted.addProperty("spacex", "&offset=");
        hosted.addProperty("imageurl", BASE + "/images/");
        hosted.addProperty("searchurl", BASE + "/search?q=");
        config.add("hosted", hosted);
        JsonArray contents = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("contents")) {
            JsonObject content = element.getAsJsonObject().deepCopy();
            content.addProperty("icon", BASE + "/images/" + content.get("key").getAsString() + ".png");
            content.addProperty("url", BASE + "/list/" + content.remove("key").getAsString() + "?page=");
            contents.add(content);
        }
        config.add("content", contents);
        JsonArray categories = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            category.addProperty("url", BASE + "/list/" + category.remove("key").getAsString() + "?offset=");
            categories.add(category);
        }
        config.add("category", categories);
        return config.toString();
    }

    /** The videos of a category, or those whose title holds the words, as VideoItem JSON. */
    private static List<JsonObject> videos(String category, String words) {
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("videos")) {
            JsonObject video = element.getAsJsonObject();
            String title = video.get("title").getAsString();
            if (category != null && !category.equals(video.get("category").getAsString())
                    || words != null && !title.toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("title", title);
            item.addProperty("ur", BASE + "/media/" + video.get("stream").getAsString() + "?id=" + video.get("id").getAsString());
            item.addProperty("imgs", video.get("image").getAsString());
            item.addProperty("durasi", video.get("duration").getAsString());
            item.addProperty("rating", video.get("rating").getAsString());
            item.addProperty("views", video.get("views").getAsInt());
            item.addProperty("type", video.get("category").getAsString());
            videos.add(item);
        }
        return videos;
    }

    /** One page: from the item offset, or from the page number times the page size. */
    private static String page(List<JsonObject> videos, Map<String, String> query) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int from = query.containsKey("page") ? Integer.parseInt(query.get("page")) * PAGE
                : Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + PAGE, videos.size()); i++) {
            page.add(videos.get(i));
        }
        return new Gson().toJson(page);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        write(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        write(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void write(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
