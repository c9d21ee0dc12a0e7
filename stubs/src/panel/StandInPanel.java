// Stand-in for the app's panel server and its Stremio addon, which can't be had: a small HTTP
// server on this machine that serves the feed, lock, search, playlists, TV guide, messages' read
// receipts and updates from the data files in stubs/panel/. Start it with
//   java -cp target/classes panel.StandInPanel [port] [data dir]
// and point the app at it with -Dwuffy.panel=http://localhost:PORT (or WUFFY_PANEL).
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInPanel {
    private final File data;
    private final HttpServer server;
    /** What the app reported: "seen <id> <device>" and "playing <title>". */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public StandInPanel(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/panel");
        System.out.println("Stand-in panel at " + new StandInPanel(port, dir).base());
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8)
            .replace("{base}", base());
    }

    private JSONObject panel() throws Exception { return new JSONObject(file("panel.json")); }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(decode(part.substring(0, i)), decode(part.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String keyFor(String code) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(("wuffy-lock:" + code).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private boolean unlocked(Map<String, String> q) throws Exception {
        String code = panel().optString("lock_code");
        return code.isEmpty() || keyFor(code).equals(q.get("k"));
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x);
            JSONObject p = panel();
            if (path.endsWith("/home.php")) {
                JSONObject home = p.getJSONObject("home");
                if (!unlocked(q)) home = new JSONObject().put("locked", true).put("app", home.optJSONObject("app"));
                send(x, 200, home.toString(), "application/json");
            } else if (path.endsWith("/version.php")) {
                send(x, 200, unlocked(q) ? Integer.toHexString(p.getJSONObject("home").toString().hashCode()) : "locked", "text/plain");
            } else if (path.endsWith("/status.php")) {
                reports.add("playing " + q.getOrDefault("title", ""));
                send(x, 200, "ok", "text/plain");
            } else if (path.endsWith("/seen.php")) {
                reports.add("seen " + q.get("id") + " " + q.get("d"));
                send(x, 200, "ok", "text/plain");
            } else if (path.endsWith("/item.php")) {
                JSONObject item = p.getJSONObject("items").optJSONObject(q.get("id"));
                send(x, 200, (item == null ? new JSONObject() : item).toString(), "application/json");
            } else if (path.endsWith("/episodes.php")) {
                JSONArray eps = p.getJSONObject("episodes").optJSONArray(q.get("id"));
                send(x, 200, new JSONObject().put("episodes", eps == null ? new JSONArray() : eps).toString(), "application/json");
            } else if (path.endsWith("/person.php")) {
                send(x, 200, person(p, q.getOrDefault("name", "")).toString(), "application/json");
            } else if (path.endsWith("/epg.php")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(x, 200, guide(new JSONObject(body)).toString(), "application/json");
            } else if (path.startsWith("/addon/")) {
                addon(x, p.getJSONObject("addon"), path.substring("/addon/".length()));
            } else if (path.startsWith("/v2/media/")) {
                JSONObject m = p.getJSONObject("embeds").optJSONObject(path.substring("/v2/media/".length()));
                if (m == null) send(x, 404, "no such media", "text/plain"); else send(x, 200, m.toString(), "application/json");
            } else if (path.endsWith(".apk")) {
                send(x, 200, apk(), "application/vnd.android.package-archive");
            } else {
                File f = new File(data, path.substring(1));
                if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) send(x, 404, "not found", "text/plain");
                else send(x, 200, file(path.substring(1)), path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "text/plain");
            }
        } catch (Exception e) {
            send(x, 500, String.valueOf(e), "text/plain");
        }
    }

    /** A person's titles: every feed tile whose cast names them, split into movies and shows. */
    private static JSONObject person(JSONObject p, String name) throws Exception {
        JSONArray movies = new JSONArray(), shows = new JSONArray();
        JSONObject items = p.getJSONObject("items");
        JSONArray cats = p.getJSONObject("home").getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONArray tiles = cats.getJSONObject(i).optJSONArray("items");
            for (int j = 0; tiles != null && j < tiles.length(); j++) {
                JSONObject t = tiles.getJSONObject(j);
                JSONObject extra = items.optJSONObject(String.valueOf(t.optInt("item")));
                JSONArray cast = extra == null ? null : extra.optJSONArray("cast");
                for (int k = 0; cast != null && k < cast.length(); k++) {
                    if (!cast.getJSONObject(k).optString("name").equalsIgnoreCase(name.trim())) continue;
                    ("series".equals(t.optString("kind")) ? shows : movies).put(t);
                    break;
                }
            }
        }
        return new JSONObject().put("movies", movies).put("shows", shows);
    }

    /** Stremio addon routes: catalog (with search), meta and stream. */
    private void addon(HttpExchange x, JSONObject a, String rest) throws Exception {
        String[] parts = rest.replaceAll("\\.json$", "").split("/");
        JSONObject out = new JSONObject();
        if (parts.length >= 3 && parts[0].equals("catalog")) {
            String type = parts[1];
            String search = parts.length >= 4 && parts[3].startsWith("search=") ? decode(parts[3].substring(7)).toLowerCase(Locale.ROOT) : null;
            JSONArray metas = new JSONArray();
            JSONObject all = a.getJSONObject("metas");
            for (String id : (Iterable<String>) all::keys) {
                JSONObject m = all.getJSONObject(id);
                if (!type.equals(m.optString("type"))) continue;
                if (search != null && !m.optString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
                if (search == null && !parts[2].equals(m.optString("catalog"))) continue;
                metas.put(new JSONObject(m.toString()).put("id", id));
            }
            out.put("metas", metas);
        } else if (parts.length >= 3 && parts[0].equals("meta")) {
            JSONObject m = a.getJSONObject("metas").optJSONObject(decode(parts[2]));
            if (m == null) { send(x, 404, "{}", "application/json"); return; }
            out.put("meta", new JSONObject(m.toString()).put("id", decode(parts[2])));
        } else if (parts.length >= 3 && parts[0].equals("stream")) {
            JSONArray s = a.getJSONObject("streams").optJSONArray(decode(parts[2]));
            out.put("streams", s == null ? new JSONArray() : s);
        } else {
            send(x, 404, "{}", "application/json");
            return;
        }
        send(x, 200, out.toString(), "application/json");
    }

    /** The TV guide: each asked (id, name) pair is matched in guide.xml by channel id, then by name. */
    private JSONObject guide(JSONObject req) throws Exception {
        Element tv = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "guide.xml")).getDocumentElement();
        Map<String, String> byName = new LinkedHashMap<>();
        NodeList chans = tv.getElementsByTagName("channel");
        for (int i = 0; i < chans.getLength(); i++) {
            Element c = (Element) chans.item(i);
            NodeList names = c.getElementsByTagName("display-name");
            for (int j = 0; j < names.getLength(); j++) byName.put(names.item(j).getTextContent().trim().toLowerCase(Locale.ROOT), c.getAttribute("id"));
        }
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        xmltv.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> order = new ArrayList<>();
        JSONArray guides = new JSONArray(), matches = new JSONArray();
        JSONArray pairs = req.getJSONArray("c");
        NodeList progs = tv.getElementsByTagName("programme");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            String id = pair.optString(0);
            if (!byName.containsValue(id)) id = byName.getOrDefault(pair.optString(1).trim().toLowerCase(Locale.ROOT), "");
            if (id.isEmpty()) { matches.put(-1); continue; }
            int at = order.indexOf(id);
            if (at < 0) {
                JSONArray g = new JSONArray();
                for (int k = 0; k < progs.getLength(); k++) {
                    Element pr = (Element) progs.item(k);
                    if (!id.equals(pr.getAttribute("channel"))) continue;
                    long start = xmltv.parse(pr.getAttribute("start")).getTime() / 1000, stop = xmltv.parse(pr.getAttribute("stop")).getTime() / 1000;
                    g.put(new JSONArray().put(start).put(stop).put(pr.getElementsByTagName("title").item(0).getTextContent()));
                }
                order.add(id); guides.put(g); at = order.size() - 1;
            }
            matches.put(at);
        }
        return new JSONObject().put("m", matches).put("g", guides);
    }

    /** An unsigned package: a zip that the app's signature check must refuse. */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(new byte[2048]);
            z.closeEntry();
        }
        return b.toByteArray();
    }

    private static void send(HttpExchange x, int code, String body, String type) throws IOException {
        send(x, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
