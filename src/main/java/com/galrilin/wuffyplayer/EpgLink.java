package com.galrilin.wuffyplayer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TV guide.
 *
 * Collects EPG ids while the playlist is parsed, then asks the panel's EPG
 * endpoint for programs of every channel that has no guide yet and attaches
 * the returned program lists to those channels. On any failure the list is
 * returned unchanged.
 */
public final class EpgLink {

    private static final String API =
        BuildConfig.PANEL_URL + "api/epg.php";
    private static final Pattern TVG_ID = Pattern.compile(
        "tvg-id\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final String[] JSON_KEYS = {
        "tvg_id", "tvg-id", "tvgId", "tvgid",
        "epg_id", "epgId", "epg_channel_id", "xmltv_id"
    };

    /** tvg-id from the last extinf() call on this thread, consumed by bind(). */
    private static final ThreadLocal<String> pending = new ThreadLocal<>();
    /** url + name -> EPG id, filled while parsing and read by attach(). */
    private static final Map<String, String> ids = Collections.synchronizedMap(new HashMap<>());

    private EpgLink() {
    }

    // Remembers the tvg-id of the given line for the next bind() on this thread
    public static void extinf(String inf) {
        try {
            String id = null;
            if (inf != null) {
                Matcher m = TVG_ID.matcher(inf);
                if (m.find()) id = m.group(1).trim();
            }
            pending.set(id);
        } catch (Throwable ignored) {
        }
    }

    // Stores the pending tvg-id for the given channel
    public static void bind(Channel ch) {
        try {
            String id = pending.get();
            pending.set(null);
            if (id == null || id.isEmpty() || ch == null) return;
            put(ch, id);
        } catch (Throwable ignored) {
        }
    }

    // Stores the first non-empty EPG id field of a JSON channel entry
    public static void bindJson(JSONObject c, Channel ch) {
        try {
            if (c == null || ch == null) return;
            for (String k : JSON_KEYS) {
                String v = c.optString(k, "").trim();
                if (!v.isEmpty() && !"null".equals(v)) {
                    put(ch, v);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static String key(Channel ch) {
        return ch.getUrl() + "\u0001" + ch.getName();
    }

    private static void put(Channel ch, String id) {
        if (ch.getUrl() == null || ch.getUrl().isEmpty()) return;
        if (ids.size() > 200000) ids.clear();
        ids.put(key(ch), id);
    }

    public static <T> List<T> attach(List<T> list, String playlistEpgUrl) {
        if (list == null || list.isEmpty()) return list;
        try {
            // Collect channels without a guide, one request entry per id and name pair
            LinkedHashMap<String, Integer> index = new LinkedHashMap<>();
            JSONArray pairs = new JSONArray();
            for (Object o : list) {
                if (!(o instanceof Section)) continue;
                for (Channel ch : ((Section) o).getChannels()) {
                    if (ch.getList() || !ch.getEpg().isEmpty()) continue;
                    String id = ids.get(key(ch));
                    if (id == null) id = "";
                    String name = ch.getName();
                    String pairKey = id + "\n" + name;
                    if (index.containsKey(pairKey)) continue;
                    index.put(pairKey, index.size());
                    JSONArray pair = new JSONArray();
                    pair.put(id);
                    pair.put(name);
                    pairs.put(pair);
                }
            }
            if (index.isEmpty()) return list;
            JSONObject req = new JSONObject();
            req.put("l", playlistEpgUrl == null ? "" : playlistEpgUrl);
            req.put("c", pairs);
            JSONObject resp = new JSONObject(post(req.toString()));
            JSONArray matches = resp.optJSONArray("m");
            JSONArray guides = resp.optJSONArray("g");
            if (matches == null || guides == null || guides.length() == 0) return list;

            // One program list per returned guide; times come in seconds
            List<List<Program>> providerGuides = new ArrayList<>();
            for (int i = 0; i < guides.length(); i++) {
                JSONArray arr = guides.optJSONArray(i);
                List<Program> one = new ArrayList<>();
                if (arr != null) {
                    for (int j = 0; j < arr.length(); j++) {
                        JSONArray p = arr.optJSONArray(j);
                        if (p == null || p.length() < 3) continue;
                        one.add(new Program(p.optLong(0) * 1000L,
                            p.optLong(1) * 1000L, p.optString(2, "")));
                    }
                }
                providerGuides.add(one);
            }

            List out = new ArrayList(list.size());
            int n = 0;
            for (Object o : list) {
                if (!(o instanceof Section)) {
                    out.add(o);
                    continue;
                }
                Section s = (Section) o;
                List<Channel> src = s.getChannels();
                List<Channel> rows = new ArrayList<>(src.size());
                boolean changed = false;
                for (Channel ch : src) {
                    if (ch.getList() || !ch.getEpg().isEmpty()) {
                        rows.add(ch);
                        continue;
                    }
                    String id = ids.get(key(ch));
                    Integer slot = index.get((id == null ? "" : id) + "\n" + ch.getName());
                    int pos = slot == null || slot >= matches.length() ? -1 : matches.optInt(slot, -1);
                    if (pos < 0 || pos >= providerGuides.size()
                        || providerGuides.get(pos).isEmpty()) {
                        rows.add(ch);
                        continue;
                    }
                    changed = true;
                    rows.add(new Channel(ch.getName(), ch.getLogo(), ch.getUrl(),
                        providerGuides.get(pos), ch.getInfo(), ch.getList()));
                    n++;
                }
                out.add(changed ? new Section(s.getTitle(), rows) : s);
            }
            Log.i("Wuffy", "TV guide: " + n + " channels");
            return n > 0 ? out : list;
        } catch (Throwable t) {
            Log.w("Wuffy", "TV guide: " + t);
            return list;
        }
    }

    private static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HomeApi.INSTANCE.route(API)).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "WuffyPlayer");
            byte[] in = body.getBytes("UTF-8");
            c.setFixedLengthStreamingMode(in.length);
            OutputStream out = c.getOutputStream();
            out.write(in);
            out.close();
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int r;
            while ((r = is.read(b)) > 0) bo.write(b, 0, r);
            is.close();
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
