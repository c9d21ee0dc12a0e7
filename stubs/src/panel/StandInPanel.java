// Stand-in for the app's panel server, its Stremio addon and the outside image proxy, which can't
// be had: a small HTTP server on this machine that serves the feed, lock, search, playlists, TV
// guide, subtitles, messages' read receipts, pictures and updates from the data files in
// stubs/panel/, and scales pictures down as the proxy does. Start it with
//   java -cp target/classes panel.StandInPanel [port] [data dir]
// and point the app at it with -Dwuffy.panel=http://localhost:PORT (or WUFFY_PANEL).
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInPanel {
    private final File data;
    private final HttpServer server;
    /** Several threads, so the image proxy can fetch from this same server while it answers. */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** What the app reported: "seen <id> <device>" and "playing <title>". */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public StandInPanel(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public String base() { return "http://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); threads.shutdown(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/panel");
        System.out.println("Stand-in panel at " + new StandInPanel(port, dir).base());
    }

    private static final List<String> TEXT = List.of(".json", ".m3u", ".m3u8", ".xml", ".vtt", ".srt", ".txt");

    /** A data file: text files with {base} replaced by this server's address, any other as its bytes. */
    private byte[] file(String name) throws IOException {
        byte[] b = Files.readAllBytes(new File(data, name).toPath());
        if (TEXT.stream().noneMatch(name::endsWith)) return b;
        return new String(b, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject panel() throws Exception { return new JSONObject(new String(file("panel.json"), StandardCharsets.UTF_8)); }

    private static String type(String name) {
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        String t = URLConnection.guessContentTypeFromName(name);
        return t == null ? "text/plain" : t;
    }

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
            } else if (path.equals("/") && q.containsKey("url")) {
                picture(x, q);
            } else {
                File f = new File(data, path.substring(1));
                if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) send(x, 404, "not found", "text/plain");
                else send(x, 200, file(path.substring(1)), type(path));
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

    /**
     * The image proxy: the picture at url, scaled down to fit inside w x h with its shape kept and
     * never enlarged. PNG and JPEG are scaled; any other answer is sent as it came.
     */
    private static void picture(HttpExchange x, Map<String, String> q) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(q.get("url")).openConnection();
        int code = c.getResponseCode();
        if (code != 200) { send(x, code, "not found", "text/plain"); return; }
        byte[] body;
        try (InputStream in = c.getInputStream()) { body = in.readAllBytes(); }
        String type = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
        String format = null;
        BufferedImage img = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(body))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            ImageReader reader = readers.hasNext() ? readers.next() : null;
            if (reader != null) format = reader.getFormatName().toLowerCase(Locale.ROOT);
            if ("png".equals(format) || "jpeg".equals(format)) {
                reader.setInput(in);
                img = reader.read(0);
                reader.dispose();
            }
        }
        if (img != null) {
            double scale = Math.min(1, Math.min(Double.parseDouble(q.getOrDefault("w", "0")) / img.getWidth(),
                Double.parseDouble(q.getOrDefault("h", "0")) / img.getHeight()));
            if (scale > 0 && scale < 1) {
                int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
                BufferedImage out = new BufferedImage(w, h, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ImageIO.write(out, format, b);
                body = b.toByteArray();
                type = "image/" + format;
            }
        }
        send(x, 200, body, type);
    }

    /** Stremio addon routes: catalog (with search), meta, stream and subtitles. */
    private void addon(HttpExchange x, JSONObject a, String rest) throws Exception {
        String[] parts = rest.replaceAll("\\.json$", "").split("/");
        JSONObject out = new JSONObject();
        if (parts.length >= 3 && parts[0].equals("catalog")) {
            String type = parts[1];
            // Catalog extras other than search=, such as skip=, are ignored here and the whole
            // catalog is sent, while the Stremio protocol uses skip= to page through a catalog.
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
        } else if (parts.length >= 3 && parts[0].equals("subtitles")) {
            JSONObject all = a.optJSONObject("subtitles");
            JSONArray s = all == null ? null : all.optJSONArray(decode(parts[2]));
            out.put("subtitles", s == null ? new JSONArray() : s);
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

    private static void send(HttpExchange x, int code, String body, String type) throws IOException {
        send(x, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
