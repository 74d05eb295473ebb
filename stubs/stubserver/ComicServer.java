/*
 * Stand-in for the app's servers, which can't be had here: the comic API (wmcomic/?action=...) and
 * the update host (<Appbs>/app.json, <Appbs>/qd.php). A small HTTP server on loopback that
 * computes every answer from its catalogue file and its settings file, and serves the placeholder
 * images in img/. Point the app at it with main.Apiurl = url() + "wmcomic/" and
 * main.Updateurl = url().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComicServer {
    public static final Path DIR = Paths.get("stubs/stubserver");
    /** Path and query of each request, in order of arrival. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Path catalogue, settings;
    private HttpServer server;

    public ComicServer() {
        this(DIR.resolve("catalogue.json"), DIR.resolve("app.json"));
    }

    public ComicServer(Path catalogue, Path settings) {
        this.catalogue = catalogue;
        this.settings = settings;
    }

    /** Starts on a free loopback port. */
    public ComicServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.startsWith("/img/")) {
                Path file = DIR.resolve("img").resolve(Paths.get(path).getFileName().toString());
                send(ex, Files.exists(file) ? 200 : 404, "image/png", Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
            } else if (path.endsWith("/app.json")) {
                send(ex, 200, "application/json", Files.readAllBytes(settings));
            } else if (path.endsWith("/qd.php")) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/wmcomic/")) {
                Object data = api(params(query), "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
                int code = data == null ? 400 : 200;
                send(ex, code, "application/json", new JSONObject().put("code", code).put("data", data == null ? "unknown action" : data)
                    .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object api(Map<String, String> p, String base) throws IOException, JSONException {
        JSONObject cat = new JSONObject(new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8));
        JSONArray comics = cat.getJSONArray("comics");
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "getHomeData":
                JSONArray fresh = new JSONArray();
                for (int i = 0; i < comics.length(); i++)
                    if (comics.getJSONObject(i).optBoolean("new")) fresh.put(card(comics.getJSONObject(i), base));
                return new JSONObject().put("new", fresh).put("weekly", top(comics, "weekly", cat.getInt("homeSize"), base))
                    .put("monthly", top(comics, "monthly", cat.getInt("homeSize"), base));
            case "getCategoriesTags":
                return new JSONObject().put("categories", cat.getJSONArray("categories")).put("tags", cat.getJSONArray("tags"));
            case "getCategoryComics":
            case "getSearchComics":
                List<JSONObject> found = new ArrayList<>();
                for (int i = 0; i < comics.length(); i++) {
                    JSONObject c = comics.getJSONObject(i);
                    boolean match = action.equals("getSearchComics")
                        ? c.getString("title").contains(p.getOrDefault("query", "\u0000"))
                        : c.getString("category").equals(p.get("category")) && has(c.getJSONArray("tags"), p.get("tag"));
                    if (match) found.add(c);
                }
                int size = cat.getInt("pageSize"), from = action.equals("getSearchComics") ? 0 : (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * size;
                int to = action.equals("getSearchComics") ? found.size() : Math.min(found.size(), from + size);
                JSONArray page = new JSONArray();
                for (int i = Math.max(0, from); i < to; i++) page.put(card(found.get(i), base));
                return page;
            case "getComicChapters":
                JSONArray chapters = new JSONArray();
                JSONObject comic = find(comics, p.get("id"));
                for (int n = 1; comic != null && n <= comic.getInt("chapters"); n++)
                    chapters.put(new JSONObject().put("id", comic.getString("id") + "-" + n).put("chapterName", "第" + n + "话"));
                return chapters;
            case "getChapterImages":
                String id = p.getOrDefault("id", ""), comicId = id.contains("-") ? id.substring(0, id.lastIndexOf('-')) : id;
                JSONObject owner = find(comics, comicId);
                JSONArray images = new JSONArray();
                int n = owner == null ? 0 : Integer.parseInt(id.substring(id.lastIndexOf('-') + 1));
                for (int i = 1; owner != null && n >= 1 && n <= owner.getInt("chapters") && i <= owner.getInt("pages"); i++)
                    images.put(new JSONObject().put("url", base + "img/page" + ((i - 1) % 3 + 1) + ".png?c=" + id + "&p=" + i));
                return new JSONObject().put("images", images).toString();
            default:
                return null;
        }
    }

    private static JSONObject card(JSONObject c, String base) throws JSONException {
        return new JSONObject().put("id", c.getString("id")).put("title", c.getString("title"))
            .put("cover", base + "img/cover.png?id=" + c.getString("id"));
    }

    /** The n comics with the highest value of the given field, highest first. */
    private static JSONArray top(JSONArray comics, String field, int n, String base) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < comics.length(); i++) all.add(comics.getJSONObject(i));
        all.sort((a, b) -> Integer.compare(b.optInt(field), a.optInt(field)));
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(n, all.size()); i++) out.put(card(all.get(i), base));
        return out;
    }

    private static boolean has(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) if (values.getString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject find(JSONArray comics, String id) throws JSONException {
        for (int i = 0; i < comics.length(); i++) if (comics.getJSONObject(i).getString("id").equals(id)) return comics.getJSONObject(i);
        return null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
