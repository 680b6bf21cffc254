/*
 * Stand-in for the app's hub server and release server (not the real one), its data part: the
 * music data read from hub-data.json and everything users change while it runs (favourites,
 * playlists and their access lists, plays, resume state, wave and smart shuffle sessions),
 * answered under /api in the shapes the app reads. Changes live in memory for the run and are
 * never written back. Every call runs under this object's lock.
 */
package hub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubState {
    /** An HTTP error answer: status plus a short code sent as {"error": code}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }

    static final class User { long id; String username, password, name; }
    static final class Artist { String id, name; boolean catalog; }
    static final class Album { String id, title, artist, kind; int year; boolean catalog; }
    static final class Track {
        String ref, title, artist, album, lrc, plain, isrc; long lib; int seconds, index; boolean explicit, instrumental;
        final List<String> feat = new ArrayList<>();
    }
    static final class Chart { String id, title, kind, source; final List<String> refs = new ArrayList<>(); }
    static final class Item { final long id; final String ref; Item(long id, String ref) { this.id = id; this.ref = ref; } }
    static final class Playlist {
        long id, owner; String name; int revision = 1;
        final Set<Long> members = new LinkedHashSet<>(); final List<Item> items = new ArrayList<>();
    }
    static final class Resume {
        String owner = "", context = "queue", current = ""; long generation, sequence, queueRevision, progressRevision, position;
        JSONArray tracks = new JSONArray(), order = new JSONArray(); int index, repeat; boolean shuffle;
    }
    static final class Wave { String id; long user; final List<String> pool = new ArrayList<>(); final Set<String> given = new HashSet<>(); int pending; }
    static final class Smart {
        String id, context; long user; int slot; final List<String> own = new ArrayList<>();
        final Set<String> given = new HashSet<>(), hidden = new HashSet<>();
    }

    static final String HUB = "https://hub.example";

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Track> tracks = new LinkedHashMap<>();
    final Map<String, Chart> charts = new LinkedHashMap<>();
    Chart mix;
    final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    final Map<Long, LinkedHashSet<String>> starred = new HashMap<>();
    final Map<Long, List<JSONObject>> plays = new HashMap<>();
    final Set<String> eventIds = new HashSet<>(), starEvents = new HashSet<>();
    final Map<Long, Resume> resumes = new HashMap<>();
    final Map<String, Wave> waves = new HashMap<>();
    final Map<String, Smart> smarts = new HashMap<>();
    final Map<Long, List<BlockingQueue<String>>> listeners = new HashMap<>();
    final JSONObject release;
    int wavePending;
    private long nextLib = 1000, nextItem = 1, nextPlaylist = 100, nextBatch = 1;
    private final Random random = new Random(7);

    HubState(Path data) throws java.io.IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        JSONArray list = root.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i); User u = new User();
            u.id = o.getLong("id"); u.username = o.getString("username"); u.password = o.getString("password");
            u.name = o.optString("display_name"); users.put(u.id, u);
        }
        list = root.getJSONArray("artists");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i); Artist a = new Artist();
            a.id = o.getString("id"); a.name = o.getString("name"); a.catalog = o.optBoolean("catalog"); artists.put(a.id, a);
        }
        list = root.getJSONArray("albums");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i); Album a = new Album();
            a.id = o.getString("id"); a.title = o.getString("title"); a.artist = o.getString("artist");
            a.kind = o.optString("kind", "album"); a.year = o.optInt("year"); a.catalog = o.optBoolean("catalog"); albums.put(a.id, a);
        }
        list = root.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i); Track t = new Track();
            t.ref = o.getString("ref"); t.lib = o.optLong("lib"); t.title = o.getString("title"); t.artist = o.getString("artist");
            t.album = o.getString("album"); t.seconds = o.optInt("seconds", 10); t.explicit = o.optBoolean("explicit");
            t.lrc = text(o, "lrc"); t.plain = text(o, "plain"); t.isrc = text(o, "isrc"); t.instrumental = o.optBoolean("instrumental");
            t.index = i; strings(o.optJSONArray("feat"), t.feat); tracks.put(t.ref, t);
        }
        list = root.getJSONArray("charts");
        for (int i = 0; i < list.length(); i++) { Chart c = chart(list.getJSONObject(i)); charts.put(c.id, c); }
        mix = chart(root.getJSONObject("mix"));
        list = root.getJSONArray("playlists");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i); Playlist p = new Playlist();
            p.id = o.getLong("id"); p.name = o.getString("name"); p.owner = user(o.getString("owner")).id;
            JSONArray shared = o.optJSONArray("shared");
            for (int j = 0; shared != null && j < shared.length(); j++) p.members.add(user(shared.getString(j)).id);
            JSONArray refs = o.getJSONArray("tracks");
            for (int j = 0; j < refs.length(); j++) p.items.add(new Item(nextItem++, refs.getString(j)));
            playlists.put(p.id, p);
        }
        JSONObject stars = root.optJSONObject("starred");
        for (User u : users.values()) {
            LinkedHashSet<String> set = new LinkedHashSet<>();
            if (stars != null) strings(stars.optJSONArray(u.username), set);
            starred.put(u.id, set);
            plays.put(u.id, new ArrayList<>());
        }
        JSONObject history = root.optJSONObject("history");
        long now = System.currentTimeMillis();
        for (User u : users.values()) {
            JSONArray h = history == null ? null : history.optJSONArray(u.username);
            for (int i = 0; h != null && i < h.length(); i++) {
                JSONObject o = h.getJSONObject(i);
                plays.get(u.id).add(new JSONObject().put("event_id", "seed-" + u.id + "-" + i).put("kind", "finish")
                    .put("ref", o.getString("ref")).put("ts", Instant.ofEpochMilli(now - o.getLong("hours_ago") * 3_600_000L).toString()));
            }
        }
        release = root.optJSONObject("release");
    }

    private static String text(JSONObject o, String key) { return o.isNull(key) ? "" : o.optString(key); }

    private static void strings(JSONArray array, java.util.Collection<String> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) into.add(array.getString(i));
    }

    private static Chart chart(JSONObject o) throws JSONException {
        Chart c = new Chart(); c.id = o.get("id").toString(); c.title = o.getString("title");
        c.kind = o.optString("kind"); c.source = o.optString("source"); strings(o.getJSONArray("tracks"), c.refs); return c;
    }

    User user(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        throw new IllegalArgumentException("Unknown user " + username);
    }

    // ---------------------------------------------------------------------------------- lookups

    /** Finds a track by its ref, "lib:<id>", "t:<id>", "nd:<song id>" or a bare song id. */
    Track find(String key) {
        if (key == null || key.isBlank() || key.equals("null")) return null;
        Track found = tracks.get(key);
        if (found != null) return found;
        if (key.startsWith("lib:") || key.startsWith("t:")) return byLib(number(key.substring(key.indexOf(':') + 1)));
        String song = key.startsWith("nd:") ? key.substring(3) : key;
        for (Track t : tracks.values()) if (t.lib > 0 && song.equals("s" + t.lib)) return t;
        return null;
    }

    Track byLib(long id) {
        for (Track t : tracks.values()) if (id > 0 && t.lib == id) return t;
        return null;
    }

    static long number(String value) {
        try { return Long.parseLong(value.trim()); } catch (RuntimeException e) { return -1; }
    }

    private Track require(String key) {
        Track t = find(key);
        if (t == null) throw new Fail(404, "unknown_track");
        return t;
    }

    /** The id smart shuffle uses for a track, as the app computes it. */
    static String smartId(Track t) { return t.lib > 0 ? "lib:" + t.lib : t.ref; }

    /** Adds a catalog track to the hub library (the stand-in for an import): it gets a library id. */
    private Track library(Track t) {
        if (t.lib <= 0) t.lib = nextLib++;
        return t;
    }

    // ------------------------------------------------------------------------------ JSON shapes

    static String cover(String id, int size) {
        return HUB + "/api/nd/cover/" + java.net.URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20") + "?size=" + size;
    }

    JSONObject track(Track t) throws JSONException {
        Artist main = artists.get(t.artist);
        List<Artist> credits = new ArrayList<>();
        credits.add(main);
        for (String id : t.feat) credits.add(artists.get(id));
        JSONArray names = new JSONArray(), refs = new JSONArray(), nd = new JSONArray();
        StringBuilder label = new StringBuilder();
        for (Artist a : credits) {
            names.put(a.name); refs.put(a.catalog ? a.id : JSONObject.NULL); nd.put(a.catalog ? JSONObject.NULL : a.id);
            label.append(label.length() > 0 ? ", " : "").append(a.name);
        }
        Album album = albums.get(t.album);
        JSONObject o = new JSONObject().put("ref", t.ref).put("title", t.title).put("artist", label.toString())
            .put("artists", names).put("artist_refs", refs).put("nd_artist_ids", nd)
            .put(main.catalog ? "artist_ref" : "nd_artist_id", main.id)
            .put("album_title", album.title).put(album.catalog ? "album_ref" : "nd_album_id", album.id)
            .put("duration_s", t.seconds).put("cover_url", cover(album.id, 600)).put("cover_small_url", cover(album.id, 150))
            .put("library_track_id", t.lib).put("explicit", t.explicit);
        if (t.lib > 0) o.put("nd_song_id", "s" + t.lib);
        if (!t.isrc.isEmpty()) o.put("isrc", t.isrc);
        return o;
    }

    JSONArray trackList(List<String> refs) throws JSONException {
        JSONArray out = new JSONArray();
        for (String ref : refs) { Track t = find(ref); if (t != null) out.put(track(t)); }
        return out;
    }

    JSONObject artistCard(Artist a) throws JSONException {
        int count = 0;
        for (Track t : tracks.values()) if (t.artist.equals(a.id)) count++;
        return new JSONObject().put(a.catalog ? "ref" : "id", a.id).put("name", a.name)
            .put("cover_url", cover(a.id, 600)).put("song_count", count);
    }

    JSONObject albumCard(Album a) throws JSONException {
        return new JSONObject().put(a.catalog ? "ref" : "id", a.id).put("name", a.title).put("title", a.title)
            .put("artist", artists.get(a.artist).name).put("year", a.year).put("cover_url", cover(a.id, 600))
            .put("song_count", albumTracks(a).size());
    }

    List<String> albumTracks(Album a) {
        List<String> refs = new ArrayList<>();
        for (Track t : tracks.values()) if (t.album.equals(a.id)) refs.add(t.ref);
        return refs;
    }

    String name(long user) {
        User u = users.get(user);
        return u == null ? "" : u.name.isBlank() ? u.username : u.name;
    }

    JSONObject person(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", name(u.id)).put("username", u.username);
    }

    String playlistCover(Playlist p) throws JSONException {
        Track first = p.items.isEmpty() ? null : find(p.items.get(0).ref);
        return first == null ? cover("pl-" + p.id, 600) : cover(first.album, 600);
    }

    JSONObject playlistCard(Playlist p, User u) throws JSONException {
        return new JSONObject().put("id", String.valueOf(p.id)).put("name", p.name).put("cover_url", playlistCover(p))
            .put("song_count", p.items.size()).put("pending_count", 0).put("can_edit", p.owner == u.id)
            .put("shared", p.owner != u.id).put("owner_name", name(p.owner)).put("revision", String.valueOf(p.revision));
    }

    boolean sees(Playlist p, User u) { return p.owner == u.id || p.members.contains(u.id); }

    Playlist playlist(String id, User u) throws JSONException {
        Playlist p = playlists.get(number(id));
        if (p == null) throw new Fail(404, "unknown_playlist");
        if (!sees(p, u)) throw new Fail(403, "forbidden");
        return p;
    }

    JSONObject lyrics(Track t) throws JSONException {
        JSONObject o = new JSONObject().put("offset_ms", 0).put("source", "hub");
        JSONArray lines = new JSONArray();
        StringBuilder plain = new StringBuilder();
        if (t != null && !t.lrc.isEmpty()) {
            for (String line : t.lrc.split("\n")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d{1,3}))?](.*)").matcher(line.trim());
                if (!m.matches()) continue;
                String fraction = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000 + Long.parseLong(fraction);
                lines.put(new JSONObject().put("t", ms).put("text", m.group(4).trim()));
                plain.append(plain.length() > 0 ? "\n" : "").append(m.group(4).trim());
            }
            return o.put("kind", "synced").put("lines", lines).put("plain", plain.toString());
        }
        if (t != null && !t.plain.isEmpty()) {
            for (String line : t.plain.split("\n")) lines.put(new JSONObject().put("text", line));
            return o.put("kind", "plain").put("lines", lines).put("plain", t.plain);
        }
        return o.put("kind", "none").put("lines", lines).put("plain", "").put("source", t != null && t.instrumental ? "instrumental" : "hub");
    }

    // ------------------------------------------------------------------------------- the router

    static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String part : rawPath.split("/")) if (!part.isEmpty()) out.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
        return out;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Fail notFound() throws JSONException { return new Fail(404, "not_found"); }

    /** Answers one /api call for a signed-in user: a JSONObject or JSONArray, or throws Fail. */
    synchronized Object api(User u, String method, String rawPath, Map<String, String> q, JSONObject body) throws JSONException {
        List<String> s = segments(rawPath);
        if (s.size() < 2 || !s.get(0).equals("api")) throw notFound();
        String area = s.get(1), a2 = s.size() > 2 ? s.get(2) : null, a3 = s.size() > 3 ? s.get(3) : null;
        boolean get = method.equals("GET");
        JSONObject b = body == null ? new JSONObject() : body;
        switch (area) {
            case "mixes":
                if (!get || a2 == null || s.size() > 3) break;
                if (a2.equals("today"))
                    return new JSONObject().put("mix", new JSONObject().put("id", number(mix.id)).put("title", mix.title).put("tracks", trackList(mix.refs)));
                if (!a2.equals(mix.id)) throw notFound();
                return new JSONObject().put("id", number(mix.id)).put("name", mix.title).put("tracks", trackList(mix.refs));
            case "charts":
                if (!get) break;
                if (a2 == null) {
                    JSONArray out = new JSONArray();
                    for (Chart c : charts.values()) {
                        Track first = c.refs.isEmpty() ? null : find(c.refs.get(0));
                        out.put(new JSONObject().put("id", c.id).put("title", c.title).put("source", c.source).put("kind", c.kind)
                            .put("covers", new JSONArray().put(first == null ? cover(c.id, 600) : cover(first.album, 600))));
                    }
                    return new JSONObject().put("charts", out);
                }
                Chart c = charts.get(a2);
                if (c == null || s.size() > 3) throw notFound();
                return new JSONObject().put("chart", new JSONObject().put("id", c.id).put("name", c.title).put("kind", c.kind)).put("tracks", trackList(c.refs));
            case "nd": return nd(u, method, s, q);
            case "catalog":
                if (!get || s.size() != 4) break;
                if (a2.equals("artist")) return artistPage(a3);
                if (a2.equals("album")) return albumPage(a3);
                break;
            case "stats": if (get) return stats(u, q); break;
            case "search": if (get) return search(q.getOrDefault("q", ""), q.getOrDefault("kind", "")); break;
            case "links": if (get && "open".equals(a2)) return link(q); break;
            case "lyrics":
                if (!get) break;
                Track t = find(q.get("ref"));
                if (t == null) for (Track x : tracks.values())
                    if (x.title.equalsIgnoreCase(q.getOrDefault("title", ""))) { t = x; break; }
                return lyrics(t);
            case "starred": if (get) return starredJson(u); break;
            case "star": if (method.equals("POST")) return star(u, b); break;
            case "playlists": return playlists(u, method, s, q, b);
            case "downloads": if (method.equals("POST")) return downloads(u, b); break;
            case "wave":
                if (method.equals("POST") && "start".equals(a2)) return waveStart(u, b);
                if (method.equals("POST") && "next".equals(a3) && s.size() == 4) return waveNext(u, a2, b, q);
                break;
            case "smart-shuffle":
                if (!method.equals("POST")) break;
                if ("start".equals(a2) && s.size() == 3) return smartStart(u, b);
                if (a3 != null && s.size() == 4) return smartCall(u, a2, a3, b);
                break;
            case "plays":
                if (method.equals("POST") && "events".equals(a2)) return events(u, b);
                if (get && "recent".equals(a2)) return recent(u, (int) Math.max(1, Math.min(500, number(q.getOrDefault("limit", "30")))));
                break;
            case "resume":
                if (get && a2 == null) return resume(u);
                if ((method.equals("POST") && "select".equals(a2)) || (method.equals("PUT") && ("queue".equals(a2) || "progress".equals(a2))))
                    return resumeWrite(u, a2, b);
                break;
            default: throw notFound();
        }
        throw new Fail(405, "method_not_allowed");
    }

    private Object nd(User u, String method, List<String> s, Map<String, String> q) throws JSONException {
        if (!method.equals("GET") || s.size() < 3) throw new Fail(405, "method_not_allowed");
        String kind = s.get(2), id = s.size() > 3 ? s.get(3) : null;
        switch (kind) {
            case "home": {
                List<Album> recent = new ArrayList<>();
                for (Album a : albums.values()) if (!a.catalog) recent.add(0, a);
                JSONArray out = new JSONArray();
                for (Album a : recent) out.put(albumCard(a));
                return new JSONObject().put("recent", out);
            }
            case "liked": {
                List<String> refs = new ArrayList<>(starred.get(u.id));
                Collections.reverse(refs);
                return new JSONObject().put("songs", trackList(refs));
            }
            case "artists": {
                if (id != null) {
                    Artist a = artists.get(id);
                    if (a == null || a.catalog) throw notFound();
                    return artistPage(id);
                }
                JSONArray out = new JSONArray();
                for (Artist a : artists.values()) if (!a.catalog) out.put(artistCard(a));
                return out;
            }
            case "albums": {
                if (id != null) {
                    Album a = albums.get(id);
                    if (a == null || a.catalog) throw notFound();
                    return albumPage(id);
                }
                JSONArray out = new JSONArray();
                long size = number(q.getOrDefault("size", "500"));
                for (Album a : albums.values()) if (!a.catalog && out.length() < size) out.put(albumCard(a));
                return out;
            }
            default: throw notFound();
        }
    }

    private JSONObject artistPage(String id) throws JSONException {
        Artist a = artists.get(id);
        if (a == null) throw notFound();
        JSONArray top = new JSONArray(), all = new JSONArray(), singles = new JSONArray(), compilations = new JSONArray();
        for (Track t : tracks.values()) if (t.artist.equals(id) || t.feat.contains(id)) top.put(track(t));
        for (Album al : albums.values()) {
            if (!al.artist.equals(id)) continue;
            (al.kind.equals("single") ? singles : al.kind.equals("compilation") ? compilations : all).put(albumCard(al));
        }
        JSONObject artist = artistCard(a);
        if (!a.catalog) { all = join(all, singles); all = join(all, compilations); singles = new JSONArray(); compilations = new JSONArray(); }
        return new JSONObject().put("artist", artist).put("name", a.name).put("cover_url", cover(a.id, 600))
            .put("top_tracks", top).put("tracks", top).put("albums", all).put("singles", singles).put("compilations", compilations);
    }

    private static JSONArray join(JSONArray a, JSONArray b) throws JSONException {
        for (int i = 0; i < b.length(); i++) a.put(b.opt(i));
        return a;
    }

    private JSONObject albumPage(String id) throws JSONException {
        Album a = albums.get(id);
        if (a == null) throw notFound();
        return new JSONObject().put("id", a.id).put("name", a.title).put("artist", artists.get(a.artist).name).put("year", a.year)
            .put("kind", a.kind).put("cover_url", cover(a.id, 600)).put("tracks", trackList(albumTracks(a)));
    }

    private boolean matches(String query, String... fields) {
        for (String f : fields) if (f != null && f.toLowerCase(Locale.ROOT).contains(query)) return true;
        return false;
    }

    private JSONObject search(String raw, String kind) throws JSONException {
        String query = raw.trim().toLowerCase(Locale.ROOT);
        JSONArray direct = new JSONArray(), library = new JSONArray(), artistHits = new JSONArray(), albumHits = new JSONArray();
        if (!query.isEmpty()) {
            boolean tracksToo = kind.isEmpty() || kind.startsWith("track"), artistsToo = kind.isEmpty() || kind.startsWith("artist"),
                albumsToo = kind.isEmpty() || kind.startsWith("album");
            for (Track t : tracks.values()) {
                Album al = albums.get(t.album);
                StringBuilder credit = new StringBuilder(artists.get(t.artist).name);
                for (String f : t.feat) credit.append(' ').append(artists.get(f).name);
                if (!tracksToo || !matches(query, t.title, credit.toString(), al.title)) continue;
                if (t.lib > 0) library.put(track(t).put("id", t.lib).put("album", al.title));
                else direct.put(track(t));
            }
            if (artistsToo) for (Artist a : artists.values()) if (matches(query, a.name)) artistHits.put(artistCard(a));
            if (albumsToo) for (Album a : albums.values()) if (matches(query, a.title, artists.get(a.artist).name)) albumHits.put(albumCard(a));
        }
        return new JSONObject().put("tracks", direct).put("artists", artistHits).put("albums", albumHits)
            .put("library", library).put("errors", new JSONArray());
    }

    private JSONObject link(Map<String, String> q) throws JSONException {
        Track t = null;
        if (q.containsKey("ref")) t = find(q.get("ref"));
        else if (q.containsKey("dz")) t = find("dz:" + q.get("dz"));
        if (t == null && q.containsKey("isrc")) for (Track x : tracks.values()) if (x.isrc.equalsIgnoreCase(q.get("isrc"))) t = x;
        if (t == null && q.containsKey("t")) for (Track x : tracks.values())
            if (x.title.equalsIgnoreCase(q.get("t")) && (!q.containsKey("a") || track(x).getString("artist").toLowerCase(Locale.ROOT)
                .contains(q.get("a").toLowerCase(Locale.ROOT)))) { t = x; break; }
        // A link to no known track answers without a track: the app shows its unavailable-link page.
        return new JSONObject().put("track", t == null ? JSONObject.NULL : track(t));
    }

    // ------------------------------------------------------------------------------ favourites

    private JSONObject starredJson(User u) throws JSONException {
        JSONArray ids = new JSONArray(), refs = new JSONArray(), songs = new JSONArray();
        for (String ref : starred.get(u.id)) {
            Track t = find(ref);
            refs.put(ref);
            if (t != null && t.lib > 0) { ids.put(t.lib); songs.put("s" + t.lib); }
        }
        return new JSONObject().put("track_ids", ids).put("refs", refs).put("song_ids", songs);
    }

    private JSONObject star(User u, JSONObject b) throws JSONException {
        String event = b.optString("event_id");
        if (!event.isEmpty() && !starEvents.add(u.id + "|" + event)) return new JSONObject().put("ok", true).put("duplicate", true);
        JSONArray targets = b.optJSONArray("targets");
        if (targets == null || targets.length() == 0) throw new Fail(422, "no_targets");
        List<Track> found = new ArrayList<>();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            if (target == null || !target.optString("target_type", "track").equals("track")) throw new Fail(422, "bad_target");
            Track t = byLib(target.optLong("track_id"));
            if (t == null) t = find(target.isNull("ref") ? "" : target.optString("ref"));
            if (t == null) t = find(target.isNull("nd_song_id") ? "" : "nd:" + target.optString("nd_song_id"));
            if (t == null) throw new Fail(404, "unknown_track");
            found.add(t);
        }
        LinkedHashSet<String> set = starred.get(u.id);
        for (Track t : found) { set.remove(t.ref); if (!b.optBoolean("unstar")) set.add(t.ref); }
        return new JSONObject().put("ok", true);
    }

    // ------------------------------------------------------------------------------- playlists

    private Object playlists(User u, String method, List<String> s, Map<String, String> q, JSONObject b) throws JSONException {
        String a2 = s.size() > 2 ? s.get(2) : null, a3 = s.size() > 3 ? s.get(3) : null;
        if (a2 == null) {
            if (method.equals("GET")) {
                JSONArray out = new JSONArray();
                for (Playlist p : playlists.values()) if (p.owner == u.id) out.put(playlistCard(p, u));
                for (Playlist p : playlists.values()) if (p.owner != u.id && sees(p, u)) out.put(playlistCard(p, u));
                return out;
            }
            if (!method.equals("POST")) throw new Fail(405, "method_not_allowed");
            String name = b.optString("name").trim();
            if (name.isEmpty() || name.length() > 200) throw new Fail(422, "invalid_name");
            Playlist p = new Playlist(); p.id = nextPlaylist++; p.name = name; p.owner = u.id; playlists.put(p.id, p);
            return playlistCard(p, u);
        }
        if (s.size() == 3) switch (a2) {
            case "of-track":
                if (!method.equals("GET")) throw new Fail(405, "method_not_allowed");
                Track t = q.containsKey("track_id") ? byLib(number(q.get("track_id"))) : find(q.getOrDefault("ref", ""));
                if (t == null && q.containsKey("nd_song_id")) t = find("nd:" + q.get("nd_song_id"));
                return choices(u, t);
            case "users":
                if (!method.equals("GET")) throw new Fail(405, "method_not_allowed");
                String query = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                JSONArray people = new JSONArray();
                if (query.length() >= 2) for (User other : users.values())
                    if (other.id != u.id && matches(query, other.username, other.name)) people.put(person(other));
                return people;
            case "membership": {
                if (!method.equals("POST")) throw new Fail(405, "method_not_allowed");
                Track track = byLib(b.optLong("track_id"));
                if (track == null) throw new Fail(404, "unknown_track");
                membership(u, track, b.optJSONArray("add"), b.optJSONArray("remove"));
                return choices(u, track);
            }
            case "membership-many": {
                if (!method.equals("POST")) throw new Fail(405, "method_not_allowed");
                JSONArray ids = b.optJSONArray("track_ids");
                Set<Long> distinct = new LinkedHashSet<>();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Track track = byLib(ids.optLong(i));
                    if (track == null) throw new Fail(404, "unknown_track");
                    distinct.add(track.lib);
                }
                JSONArray out = new JSONArray();
                for (String key : new String[] {"add", "remove"}) {
                    JSONArray list = b.optJSONArray(key);
                    for (int i = 0; list != null && i < list.length(); i++) {
                        for (long id : distinct) membership(u, byLib(id), key.equals("add") ? new JSONArray().put(list.getString(i)) : null,
                            key.equals("remove") ? new JSONArray().put(list.getString(i)) : null);
                        out.put(new JSONObject().put("id", list.getString(i)).put("count", distinct.size()));
                    }
                }
                return out;
            }
            default: break;
        }
        Playlist p = playlist(a2, u);
        if (s.size() == 3) {
            if (method.equals("GET")) {
                JSONArray items = new JSONArray();
                for (Item item : p.items) { Track t = find(item.ref); if (t != null) items.put(track(t).put("playlist_item_id", item.id)); }
                return playlistCard(p, u).put("tracks", items);
            }
            if (!method.equals("PUT")) throw new Fail(405, "method_not_allowed");
            String name = b.optString("name").trim();
            if (name.isEmpty() || name.length() > 200) throw new Fail(422, "invalid_name");
            p.name = name; p.revision++;
            return playlistCard(p, u);
        }
        switch (a3) {
            case "add": {
                post(method);
                JSONArray ids = b.optJSONArray("track_ids");
                if (ids == null || ids.length() == 0) throw new Fail(422, "no_tracks");
                for (int i = 0; i < ids.length(); i++) if (byLib(ids.optLong(i)) == null) throw new Fail(404, "unknown_track");
                for (int i = 0; i < ids.length(); i++) add(p, byLib(ids.optLong(i)));
                return new JSONObject().put("ok", true).put("revision", String.valueOf(p.revision));
            }
            case "remove": {
                post(method); revision(p, b);
                JSONArray indexes = b.optJSONArray("indexes");
                List<Integer> list = new ArrayList<>();
                for (int i = 0; indexes != null && i < indexes.length(); i++) {
                    int index = indexes.optInt(i, -1);
                    if (index < 0 || index >= p.items.size()) throw new Fail(409, "stale_index");
                    if (!list.contains(index)) list.add(index);
                }
                list.sort(Collections.reverseOrder());
                for (int index : list) p.items.remove(index);
                p.revision++;
                return new JSONObject().put("ok", true).put("revision", String.valueOf(p.revision));
            }
            case "reorder": {
                post(method); revision(p, b);
                JSONArray ids = b.optJSONArray("item_ids");
                Map<Long, Item> byId = new LinkedHashMap<>();
                for (Item item : p.items) byId.put(item.id, item);
                List<Item> order = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Item item = byId.remove(ids.optLong(i));
                    if (item == null) throw new Fail(409, "stale_items");
                    order.add(item);
                }
                if (!byId.isEmpty()) throw new Fail(409, "stale_items");
                p.items.clear(); p.items.addAll(order); p.revision++;
                return new JSONObject().put("ok", true).put("revision", String.valueOf(p.revision));
            }
            case "access": {
                if (s.size() == 4) {
                    if (method.equals("DELETE")) {
                        if (p.owner == u.id) throw new Fail(400, "owner_cannot_leave");
                        p.members.remove(u.id);
                        return new JSONObject().put("ok", true);
                    }
                    if (!method.equals("GET")) throw new Fail(405, "method_not_allowed");
                    if (p.owner != u.id) throw new Fail(403, "forbidden");
                    JSONArray out = new JSONArray();
                    for (long id : p.members) out.put(person(users.get(id)));
                    return out;
                }
                if (s.size() != 5) throw notFound();
                if (p.owner != u.id) throw new Fail(403, "forbidden");
                User other = users.get(number(s.get(4)));
                if (other == null) throw new Fail(404, "unknown_user");
                if (other.id == u.id) throw new Fail(400, "owner");
                if (method.equals("PUT")) p.members.add(other.id);
                else if (method.equals("DELETE")) p.members.remove(other.id);
                else throw new Fail(405, "method_not_allowed");
                return new JSONObject().put("ok", true);
            }
            default: throw notFound();
        }
    }

    private static void post(String method) { if (!method.equals("POST")) throw new Fail(405, "method_not_allowed"); }

    private static void revision(Playlist p, JSONObject b) throws JSONException {
        if (!String.valueOf(p.revision).equals(b.isNull("expected_revision") ? "" : b.optString("expected_revision")))
            throw new Fail(409, "stale_revision");
    }

    private void add(Playlist p, Track t) throws JSONException {
        for (Item item : p.items) if (item.ref.equals(t.ref)) return;
        p.items.add(new Item(nextItem++, t.ref)); p.revision++;
    }

    private void membership(User u, Track t, JSONArray add, JSONArray remove) throws JSONException {
        for (int i = 0; add != null && i < add.length(); i++) add(playlist(add.getString(i), u), t);
        for (int i = 0; remove != null && i < remove.length(); i++) {
            Playlist p = playlist(remove.getString(i), u);
            if (p.items.removeIf(item -> item.ref.equals(t.ref))) p.revision++;
        }
    }

    private JSONArray choices(User u, Track t) throws JSONException {
        JSONArray out = new JSONArray();
        for (Playlist p : playlists.values()) {
            if (!sees(p, u)) continue;
            boolean has = false;
            for (Item item : p.items) has |= t != null && item.ref.equals(t.ref);
            out.put(new JSONObject().put("id", String.valueOf(p.id)).put("name", p.name).put("cover_url", playlistCover(p))
                .put("can_edit", p.owner == u.id).put("has", has).put("pending", false).put("library_track_id", t == null ? 0 : t.lib));
        }
        return out;
    }

    private JSONObject downloads(User u, JSONObject b) throws JSONException {
        JSONArray refs = b.optJSONArray("track_refs"), ids = b.optJSONArray("playlist_ids");
        if (refs == null || refs.length() == 0) throw new Fail(422, "no_tracks");
        List<Playlist> targets = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) targets.add(playlist(ids.getString(i), u));
        List<Track> found = new ArrayList<>();
        for (int i = 0; i < refs.length(); i++) { Track t = find(refs.getString(i)); if (t == null) throw new Fail(422, "unknown_track"); found.add(t); }
        for (Track t : found) { library(t); for (Playlist p : targets) add(p, t); }
        return new JSONObject().put("batch_id", nextBatch++).put("tracks", found.size());
    }

    // ------------------------------------------------------------------------------ listening

    private JSONObject events(User u, JSONObject b) throws JSONException {
        if (b.has("expected_user_id") && b.optLong("expected_user_id") != u.id) throw new Fail(409, "user_mismatch");
        JSONArray list = b.optJSONArray("events");
        if (list == null) throw new Fail(400, "no_events");
        JSONArray accepted = new JSONArray(), rejected = new JSONArray();
        Set<String> kinds = Set.of("start", "progress", "finish", "skip", "error", "interrupted");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            String id = e == null ? "" : e.optString("event_id");
            if (id.isEmpty()) continue;
            if (!kinds.contains(e.optString("kind")) || e.optString("ref").isBlank()) { rejected.put(id); continue; }
            if (eventIds.add(u.id + "|" + id)) plays.get(u.id).add(new JSONObject(e.toString()));
            accepted.put(id);
        }
        return new JSONObject().put("accepted", accepted).put("rejected", rejected);
    }

    private JSONObject recent(User u, int limit) throws JSONException {
        List<JSONObject> list = new ArrayList<>(plays.get(u.id));
        list.sort((x, y) -> y.optString("ts").compareTo(x.optString("ts")));
        Set<String> seen = new HashSet<>();
        JSONArray out = new JSONArray();
        for (JSONObject e : list) {
            if (!Set.of("start", "finish").contains(e.optString("kind"))) continue;
            Track t = find(e.optString("ref"));
            if (t == null || !seen.add(t.ref) || out.length() >= limit) continue;
            out.put(track(t).put("last_played_at", e.optString("ts")));
        }
        return new JSONObject().put("tracks", out);
    }

    private JSONObject stats(User u, Map<String, String> q) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject e : plays.get(u.id)) {
            if (!Set.of("start", "finish").contains(e.optString("kind"))) continue;
            Track t = find(e.optString("ref"));
            if (t != null) counts.merge(t.ref, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        long limit = Math.max(1, number(q.getOrDefault("limit", "50")));
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Integer> entry : sorted) {
            if (items.length() >= limit) break;
            Track t = find(entry.getKey());
            items.put(track(t).put("track_id", t.lib).put("plays", entry.getValue()));
        }
        return new JSONObject().put("tracks", new JSONObject().put("items", items));
    }

    List<JSONObject> events(long user) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : plays.getOrDefault(user, List.of())) if (!e.optString("event_id").startsWith("seed-")) out.add(e);
        return out;
    }

    // ----------------------------------------------------------------------------------- wave

    private String hex() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) id.append("0123456789abcdef".charAt(random.nextInt(16)));
        return id.toString();
    }

    private JSONObject waveStart(User u, JSONObject b) throws JSONException {
        Wave w = new Wave(); w.id = hex(); w.user = u.id;
        JSONObject seed = b.optJSONObject("seed");
        Chart c = seed == null ? null : charts.get(seed.optString("chart"));
        if (seed != null && seed.has("chart") && c == null) throw new Fail(404, "unknown_chart");
        if (c != null) w.pool.addAll(c.refs);
        List<String> rest = new ArrayList<>(tracks.keySet());
        rest.removeAll(w.pool);
        Collections.shuffle(rest, random);
        w.pool.addAll(rest);
        waves.put(w.id, w);
        if (wavePending > 0) {
            w.pending = wavePending - 1;
            return new JSONObject().put("session_id", w.id).put("tracks", new JSONArray()).put("pending", true);
        }
        return new JSONObject().put("session_id", w.id).put("tracks", waveBatch(w, Set.of(), 3)).put("pending", false);
    }

    private JSONArray waveBatch(Wave w, Set<String> skip, int size) throws JSONException {
        JSONArray out = new JSONArray();
        for (String ref : w.pool) {
            if (out.length() >= size) break;
            if (w.given.contains(ref) || skip.contains(ref)) continue;
            w.given.add(ref);
            out.put(track(find(ref)).put("wave_session", w.id));
        }
        return out;
    }

    private JSONObject waveNext(User u, String sid, JSONObject b, Map<String, String> q) throws JSONException {
        Wave w = waves.get(sid);
        if (w == null || w.user != u.id) throw new Fail(404, "wave_ended");
        if (w.pending > 0) {
            w.pending--;
            return new JSONObject().put("session_id", w.id).put("tracks", new JSONArray()).put("pending", true);
        }
        // The app replaces the wave tracks it still has queued with the answer and keeps at most
        // five, so those come first and new ones fill up to five; with nothing queued and nothing
        // new the wave has ended.
        Set<String> skip = new HashSet<>();
        JSONArray queued = b.optJSONArray("queued"), batch = new JSONArray();
        for (int i = 0; queued != null && i < queued.length(); i++) {
            String ref = queued.optString(i);
            if (skip.add(ref) && w.given.contains(ref)) batch.put(track(find(ref)).put("wave_session", w.id));
        }
        skip.add(b.optString("current"));
        JSONArray more = waveBatch(w, skip, Math.min(5 - batch.length(), (int) Math.max(1, Math.min(10, number(q.getOrDefault("batch_size", "3"))))));
        if (batch.length() == 0 && more.length() == 0) { waves.remove(sid); throw new Fail(404, "wave_ended"); }
        for (int i = 0; i < more.length(); i++) batch.put(more.get(i));
        return new JSONObject().put("session_id", w.id).put("tracks", batch).put("pending", false);
    }

    // -------------------------------------------------------------------------- smart shuffle

    private JSONObject smartStart(User u, JSONObject b) throws JSONException {
        String context = b.optString("context");
        if (context.startsWith("hub-playlist:")) playlist(context.substring("hub-playlist:".length()), u);
        else if (!context.equals("liked")) throw new Fail(422, "unknown_context");
        JSONArray songs = b.optJSONArray("songs");
        if (songs == null || songs.length() == 0 || songs.length() > 3750) throw new Fail(422, "bad_collection");
        Smart sm = new Smart(); sm.id = "sm" + hex(); sm.user = u.id; sm.context = context;
        List<String> own = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) if (!own.contains(songs.getString(i))) own.add(songs.getString(i));
        Collections.shuffle(own, random);
        String current = b.isNull("current") ? "" : b.optString("current");
        if (own.remove(current)) own.add(0, current);
        sm.own.addAll(own);
        smarts.put(sm.id, sm);
        JSONArray recs = new JSONArray();
        for (int i = 0; i < 2; i++) { JSONObject rec = smartRec(sm, own.get(Math.min(own.size() - 1, i * 2))); if (rec != null) recs.put(rec); }
        return new JSONObject().put("session_id", sm.id).put("own", new JSONArray(own)).put("title", b.optString("title"))
            .put("pending", false).put("recs", recs);
    }

    private JSONObject smartRec(Smart sm, String after) throws JSONException {
        Set<String> ownRefs = new HashSet<>();
        for (String id : sm.own) { Track t = find(id); if (t != null) ownRefs.add(t.ref); }
        List<Track> candidates = new ArrayList<>();
        for (Track t : tracks.values())
            if (!ownRefs.contains(t.ref) && !sm.given.contains(t.ref) && !sm.hidden.contains(t.ref)) candidates.add(t);
        if (candidates.isEmpty()) return null;
        Track t = candidates.get(random.nextInt(candidates.size()));
        sm.given.add(t.ref);
        return track(t).put("after", after).put("slot", sm.slot++);
    }

    private JSONObject smartCall(User u, String sid, String action, JSONObject b) throws JSONException {
        Smart sm = smarts.get(sid);
        if (sm == null || sm.user != u.id) throw new Fail(404, "unknown_session");
        switch (action) {
            case "next": {
                String at = b.optString("at");
                JSONArray recs = new JSONArray();
                JSONObject rec = smartRec(sm, at.isBlank() || !sm.own.contains(at) ? sm.own.get(0) : at);
                if (rec != null) recs.put(rec);
                JSONArray played = b.optJSONArray("played");
                return new JSONObject().put("session_id", sm.id).put("recs", recs).put("pending", false)
                    .put("recorded", played == null ? 0 : played.length());
            }
            case "add": {
                Track t = require(b.optString("ref"));
                if (sm.context.startsWith("hub-playlist:")) add(playlist(sm.context.substring("hub-playlist:".length()), u), library(t));
                return new JSONObject().put("ok", true);
            }
            case "hide":
                sm.hidden.add(require(b.optString("ref")).ref);
                return new JSONObject().put("ok", true);
            default: throw notFound();
        }
    }

    // ---------------------------------------------------------------------------------- resume

    private Resume resumeOf(User u) { return resumes.computeIfAbsent(u.id, id -> new Resume()); }

    private JSONObject resume(User u) throws JSONException {
        Resume r = resumeOf(u);
        return new JSONObject()
            .put("session", new JSONObject().put("session_id", r.owner).put("generation", r.generation).put("sequence", r.sequence))
            .put("queue", new JSONObject().put("revision", r.queueRevision).put("context", r.context)
                .put("original_order", new JSONArray(r.order.toString())).put("tracks", new JSONArray(r.tracks.toString())))
            .put("progress", new JSONObject().put("revision", r.progressRevision).put("queue_revision", r.queueRevision)
                .put("index", r.index).put("position_ms", r.position).put("shuffle", r.shuffle).put("repeat", r.repeat)
                .put("current_entry_id", r.current));
    }

    JSONObject resume(long user) throws JSONException { return resume(users.get(user)); }

    private JSONObject resumeWrite(User u, String kind, JSONObject b) throws JSONException {
        Resume r = resumeOf(u);
        String writer = b.optString("session_id");
        long generation = b.optLong("generation", -1), sequence = b.optLong("sequence", -1);
        if (writer.isBlank()) throw new Fail(400, "missing_session");
        if (generation != r.generation) throw new Fail(409, "stale_generation");
        boolean select = kind.equals("select");
        if (!select && (!writer.equals(r.owner) || sequence <= r.sequence)) throw new Fail(409, "not_owner_or_stale_sequence");
        JSONObject progress = select || kind.equals("queue") ? b.optJSONObject("progress") : b;
        if (progress == null) throw new Fail(400, "missing_progress");
        JSONArray tracksIn = r.tracks, orderIn = r.order;
        String context = r.context;
        if (select || kind.equals("queue")) {
            if (b.optLong("expected_revision", -1) != r.queueRevision) throw new Fail(409, "stale_queue_revision");
            tracksIn = b.optJSONArray("tracks"); orderIn = b.optJSONArray("original_order");
            context = b.optString("context", "queue");
            if (tracksIn == null || orderIn == null) throw new Fail(400, "missing_queue");
        } else if (progress.optLong("expected_revision", -1) != r.progressRevision || progress.optLong("queue_revision", -1) != r.queueRevision)
            throw new Fail(409, "stale_progress_revision");
        Set<String> entries = new LinkedHashSet<>();
        for (int i = 0; i < tracksIn.length(); i++) {
            JSONObject t = tracksIn.optJSONObject(i);
            String entry = t == null ? "" : t.optString("entry_id");
            if (t == null || t.optString("ref").isBlank() || !entry.matches("[A-Za-z0-9_-]{1,128}") || !entries.add(entry))
                throw new Fail(400, "invalid_queue");
        }
        Set<String> order = new HashSet<>();
        for (int i = 0; i < orderIn.length(); i++) order.add(orderIn.optString(i));
        int index = progress.optInt("index", -1), repeat = progress.optInt("repeat", -1);
        long position = progress.optLong("position_ms", -1);
        String current = progress.optString("current_entry_id");
        if (order.size() != orderIn.length() || !order.equals(entries) || repeat < 0 || repeat > 2 || position < 0 || position > 86_400_000L
            || (tracksIn.length() == 0 ? index != 0 || position != 0 || !current.isEmpty()
                : index < 0 || index >= tracksIn.length() || !current.equals(tracksIn.getJSONObject(index).optString("entry_id"))))
            throw new Fail(400, "invalid_progress");
        if (select) { r.owner = writer; r.generation++; }
        r.sequence = Math.max(r.sequence, sequence);
        if (tracksIn != r.tracks) { r.tracks = new JSONArray(tracksIn.toString()); r.order = new JSONArray(orderIn.toString()); r.context = context; r.queueRevision++; }
        r.index = index; r.position = position; r.current = current; r.repeat = repeat; r.shuffle = progress.optBoolean("shuffle");
        r.progressRevision++;
        String event = new JSONObject().put("session_id", writer).toString();
        for (BlockingQueue<String> listener : listeners.getOrDefault(u.id, List.of())) listener.offer(event);
        return resume(u);
    }

    synchronized void listen(long user, BlockingQueue<String> queue, boolean add) {
        List<BlockingQueue<String>> list = listeners.computeIfAbsent(user, id -> new CopyOnWriteArrayList<>());
        if (add) list.add(queue); else list.remove(queue);
    }
}
