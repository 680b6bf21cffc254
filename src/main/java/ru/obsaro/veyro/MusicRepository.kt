/*
 * Loads music pages for a signed-in account from a hub server, keeping each response as cached
 * JSON in Store under "http:<path>" and refreshing it over the network. read is the usual entry
 * point: it returns the stored copy at once and refreshes it in the background, and it goes to the
 * network directly when forced or when nothing is cached. fresh serializes work per "owner|path"
 * key and calls fetch, which validates, saves and signals a change. Shared maps under the same key
 * record throttling times, completed fetches, failures and in-flight refreshes, and the page
 * builders turn cached JSON into MusicPage values and flag problems from failedReads. Session
 * generation checks raise CancellationException when the account or session changes mid-call, and
 * artwork decoding is bounded by a semaphore and striped locks in front of an LruCache.
 */
package ru.obsaro.veyro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The optional transport receives base, path, method, body and headers; request consults it before
 * the real API.
 */
class MusicRepository(
    context: Context,
    private val transport: ((String, String, String, String?, Map<String, String>) -> String)? = null,
) {
    internal val app = context.applicationContext
    /**
     * The budget is one eighth of the maximum heap in bytes, and sizeOf counts bitmap bytes
     * against it; for example, a 256 MiB heap allows about 32 MiB of decoded artwork.
     */
    private val images = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * SupervisorJob keeps one failing background refresh from cancelling its siblings; all
     * launched work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * extraBufferCapacity 1 lets tryEmit succeed without suspending; while one signal is still
     * pending, further emits are dropped, and the pending signal already tells collectors to
     * reload.
     */
    val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Counter that refreshArtwork bumps so that collectors can reload images.
     */
    val artworkRevision = MutableStateFlow(0L)
    /**
     * One Mutex per "owner|path", created on first use and shared by fresh and verifiedRead so
     * that reads and verified reads of one path never overlap.
     */
    private val reads = ConcurrentHashMap<String, Mutex>()
    /**
     * Holds the session generation and System.nanoTime of the last successful fetch for each key;
     * fresh compares them with its own start time to decide on reuse.
     */
    private val completed = ConcurrentHashMap<String, Pair<Long, Long>>()
    /**
     * Wall-clock milliseconds of the last network attempt per key. Removing an entry makes the
     * next read treat the key as due for refresh, because a missing time counts as 0.
     */
    private val lastNetwork = ConcurrentHashMap<String, Long>()
    /**
     * Keys whose latest fetch failed. A successful fetch removes the key, recovered clears the
     * whole set, and the page builders report problems from it.
     */
    private val failedReads = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keys with a background refresh in flight; add returns false for a key already present, so
     * read never launches two refreshes of one path.
     */
    private val refreshes = ConcurrentHashMap.newKeySet<String>()
    /**
     * At most four artwork decodes run at the same time.
     */
    private val imageLimit = Semaphore(4)
    /**
     * Striped locks: a given owner and URL always map to the same Mutex, so concurrent requests
     * for one image wait and then find it in the cache.
     */
    private val imageLocks = Array(32) { Mutex() }

    // An injected transport answers first; without a response the real API is used.
    internal fun request(
        base: String,
        path: String,
        method: String,
        body: String?,
        headers: Map<String, String>,
    ): String = transport?.invoke(base, path, method, body, headers)
        ?: Api.request(base, path, method, body, headers)

    /**
     * Increments the revision so that every collector of artworkRevision observes a new value.
     */
    fun refreshArtwork() {
        artworkRevision.value += 1L
    }

    /**
     * Network read under the per-key mutex. The start time is taken before waiting on the lock. If
     * another caller finished a fetch under the same generation after that moment, the stored copy
     * is returned instead of fetching again. For example, A and B both start at t=1, A fetches and
     * completes at t=5, and B then acquires the lock, sees 5 >= 1 and reuses the stored copy.
     * allowReuse=false always fetches.
     */
    private suspend fun fresh(account: Account, path: String, cached: String, allowReuse: Boolean = true): String {
        val started = System.nanoTime()
        val key = "${account.owner}|$path"
        val manager = HubSessionManager.get(app)
        // The generation is captured before waiting, so a session switch during the wait is
        // detected below.
        val generation = manager.generation()
        reads.getOrPut(key) { Mutex() }.withLock {
            // Loaded inside the lock, so it reflects whatever the previous holder just saved.
            val entry = Store(app).use { it.load(account.owner, "http:$path") }
            if (manager.generation() != generation) throw CancellationException("Session changed while waiting for a read")
            val finished = completed[key]
            // A fetch finished under the same session after this call started is reused.
            return if (allowReuse && finished != null && finished.first == generation && finished.second >= started) {
                // A blank stored copy cannot be reused, so it falls back to a real fetch.
                if (entry.isBlank()) fetch(account, path, cached).also { completed[key] = generation to System.nanoTime() } else entry
            } else {
                // The completion stamp is written only when fetch returns; a thrown failure leaves
                // the previous stamp in place.
                fetch(account, path, cached).also { completed[key] = generation to System.nanoTime() }
            }
        }
    }

    /**
     * Checks the response shape for each known path. The JSONArray and JSONObject constructors
     * throw on malformed text, and missing required keys raise Api.InvalidPayload. Paths that no
     * branch matches are accepted unchecked. The first matching branch wins, so order matters.
     */
    private fun validate(path: String, text: String) {
        when {
            // The query is stripped for album and artist lists, so "/api/nd/albums?size=500" is
            // validated as an array too.
            path == "/api/playlists" || path.substringBefore('?') in listOf("/api/nd/albums", "/api/nd/artists") -> JSONArray(text)
            path == "/healthz" -> {
                if (JSONObject(text).optJSONArray("capabilities") == null) throw Api.InvalidPayload()
            }
            path == "/api/charts" -> {
                if (JSONObject(text).optJSONArray("charts") == null) throw Api.InvalidPayload()
            }
            path.startsWith("/api/charts/") -> {
                if (JSONObject(text).optJSONArray("tracks") == null) throw Api.InvalidPayload()
            }
            path.startsWith("/api/nd/artists/") -> {
                val artist = JSONObject(text)
                if (artist.optJSONObject("artist") == null || artist.optJSONArray("albums") == null) throw Api.InvalidPayload()
            }
            path.startsWith("/api/catalog/artist/") -> {
                val artist = JSONObject(text)
                if (artist.optJSONObject("artist") == null) throw Api.InvalidPayload()
                listOf("top_tracks", "albums", "singles", "compilations").forEach {
                    if (artist.optJSONArray(it) == null) throw Api.InvalidPayload()
                }
            }
            path.startsWith("/api/nd/albums/") || path.startsWith("/api/catalog/album/") -> {
                val album = JSONObject(text)
                // A "tracks" key must be present. It may be JSON null or an array, and any other
                // type fails.
                if (!album.has("tracks") || (!album.isNull("tracks") && album.optJSONArray("tracks") == null)) throw Api.InvalidPayload()
            }
            // Matches exactly one id segment such as "/api/playlists/42". "?" is excluded from the
            // segment, so "/api/playlists/of-track?..." does not match, and today's mix is
            // validated by the branch below.
            Regex("/api/(?:playlists|mixes)/[^/?]+").matches(path) && path != "/api/mixes/today" -> {
                if (JSONObject(text).optJSONArray("tracks") == null) throw Api.InvalidPayload()
            }
            path == TOP_PATH -> {
                // The top-plays payload nests its list as tracks.items.
                if (JSONObject(text).optJSONObject("tracks")?.optJSONArray("items") == null) throw Api.InvalidPayload()
            }
            path == "/api/nd/liked" || path.startsWith("/api/search?") || path == "/api/nd/home" || path == "/api/mixes/today" -> {
                val value = JSONObject(text)
                // Builds the list of arrays required for this path; for "/api/mixes/today" the
                // list is empty and only the mix check below applies.
                listOfNotNull(
                    "songs".takeIf { path == "/api/nd/liked" },
                    "tracks".takeIf { path.startsWith("/api/search?") },
                    "artists".takeIf { path.startsWith("/api/search?") },
                    "albums".takeIf { path.startsWith("/api/search?") },
                    "library".takeIf { path.startsWith("/api/search?") },
                    "recent".takeIf { path == "/api/nd/home" },
                ).forEach {
                    if (value.optJSONArray(it) == null) throw Api.InvalidPayload()
                }
                if (path == "/api/mixes/today") {
                    // "mix" must be present. Explicit null means there is no mix and is accepted;
                    // any other non-object value is rejected.
                    val mix = if (value.has("mix")) {
                        if (value.isNull("mix")) null else value.optJSONObject("mix") ?: throw Api.InvalidPayload()
                    } else {
                        throw Api.InvalidPayload()
                    }
                    // A present mix must carry a tracks array.
                    if (mix != null && mix.optJSONArray("tracks") == null) throw Api.InvalidPayload()
                }
            }
        }
    }

    /**
     * After cancel, the scope starts no new background refreshes, and the cache is emptied.
     */
    fun close() {
        scope.cancel()
        images.evictAll()
    }

    /**
     * Cache-first read. force always goes to fresh. An empty cache requires the hub to be online
     * and otherwise throws IOException. Any other call returns the cached text at once, possibly
     * after scheduling a refresh.
     */
    suspend fun read(account: Account, path: String, force: Boolean = false): String = withContext(Dispatchers.IO) {
        val cached = Store(app).use { it.load(account.owner, "http:$path") }
        val key = "${account.owner}|$path"
        // The cached text is passed on so that fetch can emit a change only when the new content
        // differs.
        if (force) return@withContext fresh(account, path, cached)
        if (cached.isBlank()) {
            if (!HubConnection.online.value) throw IOException("Hub is not reachable")
            return@withContext fresh(account, path, "")
        }
        if (HubConnection.canProbe()) {
            // Serve the cached copy and refresh it in the background at most every 30 seconds.
            if (System.currentTimeMillis() - (lastNetwork[key] ?: 0L) > 30_000L && refreshes.add(key)) scope.launch {
                try {
                    fresh(account, path, cached)
                } catch (_: Exception) {
                    // fetch already records the failure
                } finally {
                    // Releasing the key lets a later due read schedule the next refresh.
                    refreshes.remove(key)
                }
            }
        }
        cached
    }

    /**
     * True only when the owner saved in the "app" preferences equals this account's owner and the
     * base equals the fixed base address in code; it gates connection reporting and change
     * signals.
     */
    private fun current(account: Account) =
        app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("owner", "") == account.owner &&
                account.base == BuildConfig.SERVER_URL

    /**
     * Blocking network read. It resolves the session and ticket, requests, validates and saves,
     * then reports the outcome to HubConnection. Every exit path passes through finished().
     */
    private fun fetch(account: Account, path: String, cached: String): String {
        val session = HubSessionManager.get(app).require(account.base, account.owner)
        val ticket = HubConnection.ticket(app, session)
        // A ticket that belongs to another base or owner means the account switched between the
        // two lookups.
        if (ticket.base != account.base || ticket.owner != account.owner) throw CancellationException("Account changed")
        val headers = mapOf("Cookie" to ticket.cookie)
        HubConnection.started()
        try {
            // Stamped before the request, so read's 30-second throttle also counts attempts that
            // fail.
            lastNetwork["${account.owner}|$path"] = System.currentTimeMillis()
            // The favorites version is captured before the request, so local favorite edits made
            // during the fetch can be detected.
            val invalidationVersion = StoreInvalidation.version(account.owner).favorites
            var result = request(account.base, path, "GET", null, headers)
            if (!session.manager.current(session)) throw CancellationException("Session changed during read")
            validate(path, result)
            // For liked songs, the version comparison and the save run under one lock on
            // StoreInvalidation. If the version moved, the server list predates local edits, so
            // the stored copy wins, or the call cancels when nothing is stored. Otherwise pending
            // favorite changes are merged in before saving.
            if (path == "/api/nd/liked") {
                synchronized(StoreInvalidation) {
                    Store(app).use { store ->
                        if (StoreInvalidation.version(account.owner).favorites != invalidationVersion) {
                            // Clearing the throttle lets the next read refetch a list that matches
                            // the new favorites.
                            lastNetwork.remove("${account.owner}|$path")
                            result = store.load(account.owner, "http:$path").takeIf { it.isNotBlank() }
                                ?: throw CancellationException("Favorite projection changed during fetch")
                        } else {
                            val json = JSONObject(result)
                            val tracks = MusicTrack.list(json.optJSONArray("songs"))
                            val changes = store.favoriteChanges(account.owner)
                            val repaired = LikedSongs.pending(tracks, changes)
                            json.put("songs", JSONArray(repaired.map(MusicTrack::json)))
                            result = json.toString()
                            store.save(account.owner, "http:$path", result)
                        }
                    }
                }
            } else {
                Store(app).use { it.save(account.owner, "http:$path", result) }
            }
            // Checked again after saving, so a session that ended during the save does not report
            // success.
            if (!session.manager.current(session)) throw CancellationException("Session changed during cache publication")
            failedReads.remove("${account.owner}|$path")
            // A change is emitted only for the current account and only when the text differs from
            // the cached copy, so a refresh that returns identical content stays silent.
            if (current(account)) { HubConnection.success(ticket); if (result != cached) changes.tryEmit(Unit) }
            return result
        } catch (error: CancellationException) {
            // Cancellations propagate untouched and are never recorded as failures.
            throw error
        } catch (error: Exception) {
            // A failure after the session changed is turned into a cancellation and not recorded.
            if (!session.manager.current(session)) throw CancellationException("Session changed during failed read")
            if (error is Api.SessionChanged) throw error
            Diagnostics.record("read", error)
            // add returns true only the first time, so repeated failures of one key emit a single
            // change until a success or recovered clears the key.
            val firstProblem = failedReads.add("${account.owner}|$path")
            if (current(account)) { HubConnection.failed(ticket, error); if (firstProblem) changes.tryEmit(Unit) }
            throw error
        } finally {
            HubConnection.finished()
        }
    }

    /**
     * Drops throttle stamps for every failed key, so each of them refreshes on its next read, then
     * forgets the failures.
     */
    fun recovered() { failedReads.forEach(lastNetwork::remove); failedReads.clear() }

    /**
     * Removing the stamp makes the next read of liked songs eligible for a background refresh at
     * once.
     */
    fun invalidateLiked(owner: String) { lastNetwork.remove("$owner|/api/nd/liked") }

    fun invalidateFrequent(owner: String) { lastNetwork.remove("$owner|$TOP_PATH") }

    /**
     * Builds the frequently played page from TOP_PATH. Entries whose ref is null or blank are
     * skipped. For example, items with refs "a", null and "" yield only "a". Each kept entry gets
     * library_track_id copied from track_id, and at most 50 tracks are shown.
     */
    suspend fun frequent(account: Account, force: Boolean = false): MusicPage {
        val json = JSONObject(read(account, TOP_PATH, force))
        val items = json.optJSONObject("tracks")?.optJSONArray("items") ?: JSONArray()
        val validated = JSONArray()
        for (index in 0 until items.length()) {
            // Works on a copy of each item so the parsed source array is left as it was.
            val entry = JSONObject(items.getJSONObject(index).toString())
            if (entry.isNull("ref")) continue
            val ref = entry.optString("ref")
            if (ref.isBlank()) continue
            entry.put("library_track_id", entry.opt("track_id"))
            validated.put(entry)
        }
        val tracks = MusicTrack.list(validated)
        return MusicPage(
            title = "Часто слушаю",
            tracks = tracks.take(50),
            collection = "frequent",
            problems = if ("${account.owner}|$TOP_PATH" in failedReads) setOf("frequent") else emptySet(),
        )
    }

    /**
     * When online, NativeSync refreshes the recent history first, using request so an injected
     * transport also applies. The list is always read from the stored "recent" entry afterwards.
     */
    suspend fun recent(account: Account, force: Boolean = false): List<MusicTrack> = withContext(Dispatchers.IO) {
        if (HubConnection.online.value) {
            val session = HubSessionManager.get(app).require(account.base, account.owner)
            NativeSync.refreshRecent(app, HubConnection.ticket(app, session), force, this@MusicRepository::request)
        }
        Store(app).use { MusicTrack.list(RecentHistory.parse(it.load(account.owner, "recent"))) }
    }

    /**
     * Loads today's mix and the home history in parallel. section catches ordinary failures, so
     * one broken section does not cancel the other.
     */
    suspend fun home(account: Account, force: Boolean = false): MusicPage = coroutineScope {
        // Reads one home section; on failure the problem is flagged and the cached copy is used.
        suspend fun section(
            path: String,
            problem: String,
            valid: (JSONObject) -> Boolean,
        ): Pair<JSONObject?, Set<String>> {
            val problems = linkedSetOf<String>()
            val payload: JSONObject? = try {
                // A payload that parses but fails the section check is treated like a failed read.
                JSONObject(read(account, path, force)).also { if (!valid(it)) throw Api.InvalidPayload() }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                problems += problem
                withContext(Dispatchers.IO) {
                    // Falls back to the raw stored copy; runCatching yields null when that copy is
                    // blank or unparsable.
                    runCatching { JSONObject(Store(app).use { it.load(account.owner, "http:$path") }) }.getOrNull()
                }
            }
            // The problem is also flagged when read served cached data but the key's last network
            // fetch failed.
            if ("${account.owner}|$path" in failedReads) problems += problem
            return payload to problems
        }

        val mixRequest = async { section("/api/mixes/today", "mix") { it.has("mix") } }
        val historyRequest = async { section("/api/nd/home", "records") { it.optJSONArray("recent") != null } }
        val (mixJson, mixProblems) = mixRequest.await()
        val (homeJson, homeProblems) = historyRequest.await()
        val mix = mixJson?.optJSONObject("mix")
        val body = homeJson ?: JSONObject()
        val problems = (mixProblems + homeProblems).toMutableSet()
        val records = cards(body.optJSONArray("recent"), "album")
        val mixTracks = MusicTrack.list(mix?.optJSONArray("tracks"))
        // Fewer parsed items than raw entries means some were dropped. For example, 10 mix tracks
        // with 9 parsed adds "records".
        if (mixTracks.size < (mix?.optJSONArray("tracks")?.length() ?: 0) ||
            records.size < (body.optJSONArray("recent")?.length() ?: 0)
        ) problems += "records"
        MusicPage(
            title = mix?.optString("title") ?: "",
            tracks = mixTracks,
            cards = records.distinctBy { it.id },
            collection = mix?.let { "mix:${it.optInt("id")}" } ?: "",
            problems = problems,
        )
    }

    /**
     * Combines catalog search with a title filter over the user's playlists. A non-empty "errors"
     * array flags "catalog". A missing result array fails the whole search, while a playlist
     * failure only flags "playlists".
     */
    suspend fun search(account: Account, query: String, force: Boolean = false): MusicPage {
        val problems = linkedSetOf<String>()
        val catalog = JSONObject(read(account, "/api/search?q=${Api.encode(query)}", force))
        if ((catalog.optJSONArray("errors")?.length() ?: 0) > 0) problems += "catalog"
        if (listOf("tracks", "artists", "albums", "library").any { catalog.optJSONArray(it) == null }) {
            throw Api.InvalidPayload()
        }
        val playlists = try {
            // The playlist filter is a case-insensitive substring match on the title.
            cards(JSONArray(read(account, "/api/playlists", force)), "playlist")
                .filter { it.title.contains(query, ignoreCase = true) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            problems += "playlists"
            emptyList()
        }
        if ("${account.owner}|/api/playlists" in failedReads) problems += "playlists"
        val libraryTracks = catalog.getJSONArray("library").let { values ->
            (0 until values.length()).mapNotNull { index ->
                val value = values.optJSONObject(index) ?: return@mapNotNull null
                val songId = value.optString("nd_song_id")
                // Library hits need a song id accepted by FavoriteIdentity and a positive numeric
                // id; anything else is dropped and later counted as missing.
                if (!FavoriteIdentity.song(songId) || value.optLong("id") <= 0L) return@mapNotNull null
                // A blank or null ref falls back to "nd:<songId>".
                val ref = value.takeIf { !it.isNull("ref") && it.optString("ref").isNotBlank() }
                    ?.optString("ref") ?: "nd:$songId"
                // Parses a copy that carries ref, library_track_id and album_title in the shape
                // MusicTrack expects.
                MusicTrack.parse(JSONObject(value.toString()).put("ref", ref).put("library_track_id", value.getLong("id")).put("album_title", value.opt("album")))
            }
        }
        val directTracks = MusicTrack.list(catalog.getJSONArray("tracks"))
        // If the parsed direct and library tracks together number fewer than the raw entries,
        // "records" is flagged.
        if (directTracks.size + libraryTracks.size < (catalog.optJSONArray("tracks")?.length() ?: 0) + (catalog.optJSONArray("library")?.length() ?: 0)) problems += "records"
        return MusicPage(
            title = app.getString(R.string.search),
            tracks = MusicPolicy.unique(directTracks + libraryTracks),
            cards = cards(catalog.optJSONArray("artists"), "artist") + cards(catalog.optJSONArray("albums"), "album") + playlists,
            problems = problems,
        )
    }

    /**
     * Maps a category label to its page. The frequent and downloaded branches return directly.
     * Every other branch falls through so that the failure check below can add "records".
     */
    suspend fun library(account: Account, category: String, force: Boolean = false): MusicPage {
        val page = when (category) {
            "Часто слушаю" -> return frequent(account, force)
            "Исполнители" -> MusicPage(category, cards = cards(JSONArray(read(account, "/api/nd/artists", force)), "artist"))
            "Жанры", "Чарты" -> {
                val json = JSONObject(read(account, "/api/charts", force))
                // Genres keep charts whose kind is "genre"; the charts category keeps all the
                // rest.
                val genres = category == "Жанры"
                val charts = json.getJSONArray("charts")
                MusicPage(category, cards = (0 until charts.length()).map { charts.getJSONObject(it) }
                    .filter { (it.optString("kind") == "genre") == genres }
                    .map { MusicCard(it.getString("id"), it.getString("title"), it.optString("source"), it.optJSONArray("covers")?.optString(0).orEmpty(), "chart") })
            }
            "Альбомы" -> MusicPage(category, cards = cards(JSONArray(read(account, "/api/nd/albums?size=500", force)), "album"))
            "Мне нравится" -> {
                val json = JSONObject(read(account, "/api/nd/liked", force))
                // Applies pending favorite changes, as fetch does, so that local likes that are
                // not yet synced still show.
                val tracks = withContext(Dispatchers.IO) {
                    Store(app).use { store ->
                        LikedSongs.pending(
                            MusicTrack.list(json.optJSONArray("songs")),
                            store.favoriteChanges(account.owner),
                        )
                    }
                }
                MusicPage(
                    app.getString(R.string.liked_songs),
                    tracks,
                    collection = "liked",
                    playlistId = json.optString("playlist_id")
                        .takeIf { it.matches(Regex("[1-9][0-9]{0,18}")) }.orEmpty(),
                )
            }
            "Плейлисты" -> MusicPage(category, cards = cards(JSONArray(read(account, "/api/playlists", force)), "playlist"))
            else -> return withContext(Dispatchers.IO) {
                // Downloaded collections come only from Store; no network call is made.
                val collections = Store(app).use { it.collections(account.owner) }
                val cards = (0 until collections.length()).map { index ->
                    val item = collections.getJSONObject(index)
                    MusicCard(
                        item.getString("id"),
                        item.getString("name"),
                        app.getString(R.string.download_storage, item.getInt("ready"), item.getInt("total"), item.getLong("bytes") / 1_048_576),
                        "",
                        "offline",
                        item.getInt("ready"),
                        item.getInt("total"),
                        item.optInt("progress"),
                    )
                }
                MusicPage("Скачано", cards = cards)
            }
        }
        // Repeats the category-to-path mapping only to look up failedReads for the page just
        // built.
        val path = when (category) {
            "Исполнители" -> "/api/nd/artists"
            "Жанры", "Чарты" -> "/api/charts"
            "Альбомы" -> "/api/nd/albums?size=500"
            "Мне нравится" -> "/api/nd/liked"
            "Плейлисты" -> "/api/playlists"
            else -> ""
        }
        if (path.isNotBlank() && "${account.owner}|$path" in failedReads) return page.copy(problems = page.problems + "records")
        return page
    }

    /**
     * Opens a card as a page. Links and playlists use a verified network read while online.
     * Offline collections come from Store. Other kinds go through the cached read.
     */
    suspend fun open(account: Account, card: MusicCard, force: Boolean = false): MusicPage {
        if (card.kind == "track-link") {
            val path = "/api/links/open?${card.id}"
            val json = if (HubConnection.online.value) verifiedRead(account, path)
                else read(account, path, force)
            // A response without a "track" object yields an "unavailable-link" page instead of an
            // error.
            val track = JSONObject(json).optJSONObject("track")?.let(MusicTrack::parse)
                ?: return MusicPage(app.getString(R.string.link_track_unavailable),
                    collection = "unavailable-link")
            return MusicPage(track.title, listOf(track), collection = "link:${card.id}")
        }
        if (card.kind == "offline") {
            return withContext(Dispatchers.IO) {
                val collection = Store(app).use { store -> store.collectionTracks(account.owner, card.id) }
                MusicPage(card.title, MusicTrack.list(collection), collection = card.id)
            }
        }
        // Ids with the "nd:" prefix are local library items and lose the prefix. For example,
        // artist "nd:abc" becomes "/api/nd/artists/abc", and other ids go to the catalog
        // endpoints.
        val path = when (card.kind) {
            "artist" -> if (card.id.startsWith("nd:")) "/api/nd/artists/${Api.encode(card.id.substring(3))}" else "/api/catalog/artist/${Api.encode(card.id)}"
            "mix" -> "/api/mixes/${Api.encode(card.id)}"
            "chart" -> "/api/charts/${Api.encode(card.id)}"
            "playlist" -> "/api/playlists/${Api.encode(card.id)}"
            else -> if (card.id.startsWith("nd:")) "/api/nd/albums/${Api.encode(card.id.substring(3))}" else "/api/catalog/album/${Api.encode(card.id)}"
        }
        val json = JSONObject(
            if (card.kind == "playlist" && HubConnection.online.value) {
                verifiedRead(account, path)
            } else {
                read(account, path, force)
            },
        )
        // Artist catalog pages list their tracks under "top_tracks".
        val tracks = json.optJSONArray("tracks") ?: json.optJSONArray("top_tracks")
        val more = cards(json.optJSONArray("albums"), "album") + cards(json.optJSONArray("singles"), "album") + cards(json.optJSONArray("compilations"), "album")
        return MusicPage(
            title = if (card.kind == "chart") json.optJSONObject("chart")?.optString("name").orEmpty().ifBlank { card.title } else json.optString("name").ifBlank { card.title },
            tracks = MusicTrack.list(tracks),
            cards = more,
            collection = if (card.kind == "playlist") "playlist:${card.id}" else "${card.kind}:${card.id}",
            canEdit = json.optBoolean("can_edit"),
            revision = json.optString("revision"),
            shared = json.optBoolean("shared"),
            ownerName = json.optString("owner_name"),
            problems = if ("${account.owner}|$path" in failedReads) setOf("records") else emptySet(),
        )
    }

    /**
     * Network-only read under the same per-key mutex as fresh. On 403 or 404 the stored copy is
     * blanked, so later cached reads find nothing to serve. The generation is checked before and
     * after saving. It does not touch lastNetwork or failedReads and emits no change.
     */
    private suspend fun verifiedRead(account: Account, path: String): String = withContext(Dispatchers.IO) {
        val manager = HubSessionManager.get(app)
        val generation = manager.generation()
        val key = "${account.owner}|$path"
        reads.getOrPut(key) { Mutex() }.withLock {
            if (manager.generation() != generation) {
                throw CancellationException("Session changed while waiting for access check")
            }
            val fresh = try {
                accessRead(account, path)
            } catch (error: Api.HttpFailure) {
                if (manager.generation() != generation) {
                    throw CancellationException("Session changed during failed access check")
                }
                if (error.status in setOf(403, 404)) Store(app).use {
                    it.save(account.owner, "http:$path", "")
                }
                throw error
            }
            validate(path, fresh)
            if (manager.generation() != generation) {
                throw CancellationException("Session changed before cache publication")
            }
            Store(app).use { it.save(account.owner, "http:$path", fresh) }
            if (manager.generation() != generation) {
                throw CancellationException("Session changed during cache publication")
            }
            fresh
        }
    }

    /**
     * Raw GET with the session's headers; nothing is validated or cached.
     */
    suspend fun accessRead(account: Account, path: String): String = withContext(Dispatchers.IO) {
        val session = HubSessionManager.get(app).require(account.base, account.owner)
        val body = request(account.base, path, "GET", null, session.headers())
        if (!session.manager.current(session)) {
            throw CancellationException("Session changed during access check")
        }
        body
    }

    /**
     * Lists the editable playlists that hold a track. The query uses the library id when it is
     * positive; otherwise it uses the ref and/or song id that FavoriteIdentity accepts. For
     * example, a valid ref "x" and song "y" give "?ref=x&nd_song_id=y". With neither, require
     * throws IllegalArgumentException.
     */
    suspend fun playlistChoices(account: Account, track: MusicTrack): List<PlaylistChoice> {
        val path = buildString {
            append("/api/playlists/of-track?")
            if (track.libraryId > 0L) append("track_id=${track.libraryId}")
            else {
                var started = false
                if (FavoriteIdentity.ref(track.ref)) {
                    append("ref=${Api.encode(track.ref)}")
                    started = true
                }
                if (FavoriteIdentity.song(track.song)) {
                    if (started) append('&')
                    append("nd_song_id=${Api.encode(track.song)}")
                    started = true
                }
                require(started) { "Track has no proven identity" }
            }
        }
        val source = JSONArray(accessRead(account, path))
        return (0 until source.length()).map { PlaylistChoice.parse(source.getJSONObject(it)) }
            .filter { it.card.canEdit }
    }

    /**
     * Always fetches, without reuse, with an empty baseline so that a change is emitted whenever
     * content exists.
     */
    suspend fun refreshPlaylist(account: Account, id: String): String =
        withContext(Dispatchers.IO) { fresh(account, "/api/playlists/${Api.encode(id)}", "", allowReuse = false) }

    /**
     * Sends a playlist write, then optionally re-reads the playlist list and, if that succeeded
     * and an id is given, the playlist itself. A failed write is reported to HubConnection and
     * thrown. Failed re-reads only make verified false. With refresh=false the result counts as
     * verified.
     */
    suspend fun changePlaylist(account: Account, path: String, method: String, body: JSONObject, id: String? = null, refresh: Boolean = true): PlaylistWriteResult = withContext(Dispatchers.IO) {
        val session = HubSessionManager.get(app).require(account.base, account.owner)
        val token = HubConnection.ticket(app, session)
        HubConnection.started()
        val result = try {
            request(account.base, path, method, body.toString(), session.headers())
                .also {
                    if (!session.manager.current(session)) throw CancellationException("Account changed")
                    HubConnection.success(token)
                }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            HubConnection.failed(token, error)
            throw error
        } finally {
            HubConnection.finished()
        }
        val verified = if (!refresh) true else try {
            fresh(account, "/api/playlists", "", allowReuse = false)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }.let { listVerified ->
            if (!listVerified || id == null) listVerified else try {
                fresh(account, "/api/playlists/${Api.encode(id)}", "", allowReuse = false)
                true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }
        PlaylistWriteResult(result, verified)
    }

    /**
     * Saves the page's tracks as a stored collection, using "singles" when the page has no
     * collection id, then starts DownloadWorker to fetch them.
     */
    suspend fun download(account: Account, page: MusicPage) {
        withContext(Dispatchers.IO) {
            Store(app).use {
                it.collection(account.owner, page.collection.ifBlank { "singles" }, page.title, JSONArray(page.tracks.map(MusicTrack::json)))
            }
            DownloadWorker.start(app)
        }
    }

    /**
     * Decodes cached artwork from the file CoverFiles writes for this owner and URL, without any
     * network access, and returns null when no readable file exists. The hash is masked to be
     * non-negative before taking it modulo 32. The per-image lock is taken before the permit, so
     * waiting on a busy image does not hold one of the four decode slots.
     */
    suspend fun artwork(account: Account, url: String, maxPixels: Int = 1_024): Bitmap? {
        val lock = imageLocks[((account.owner + "|" + url).hashCode() and Int.MAX_VALUE) % imageLocks.size]
        return lock.withLock {
            imageLimit.withPermit {
                withContext(Dispatchers.IO) {
                    val key = "${account.owner}|$url"
                    images.get(key)
                        ?: decodeArtwork(CoverFiles.file(app, account.owner, url), maxPixels)
                            ?.also { images.put(key, it) }
                }
            }
        }
    }

    // Decodes with the smallest power-of-two sample size that keeps both sides within maxPixels.
    private fun decodeArtwork(file: File, maxPixels: Int): Bitmap? {
        // The first pass reads only the dimensions.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // A missing or undecodable file leaves the dimensions at zero or below and returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Rounds the division up. For example, 3000x2000 with a limit of 1024 tries 1 and then 2,
        // which gives 1500 and is still too big, and stops at 4 with 750x500.
        while ((bounds.outWidth + sample - 1L) / sample > maxPixels ||
            (bounds.outHeight + sample - 1L) / sample > maxPixels
        ) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            // Disables density scaling so the size depends only on the sample.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        }
        return BitmapFactory.decodeFile(file.path, options)
    }

    /**
     * Turns JSON items into cards, skipping non-objects. The id is the ref unless it is blank or
     * the text "null"; otherwise the id field is used, prefixed with "nd:" except for playlists.
     * The cover is the first usable of four URL keys. The total is song_count plus pending_count.
     */
    private fun cards(values: JSONArray?, kind: String): List<MusicCard> = (0 until (values?.length() ?: 0)).mapNotNull { index ->
        val value = values?.optJSONObject(index) ?: return@mapNotNull null
        MusicCard(
            value.optString("ref").takeIf { it.isNotBlank() && it != "null" }
                ?: value.optString("id").let { if (kind == "playlist") it else "nd:$it" },
            value.optString("name").ifBlank { value.optString("title") },
            value.optString("artist").takeUnless { it == "null" }.orEmpty(),
            listOf("cover_url", "cover_small_url", "picture_url", "picture_small_url")
                .firstNotNullOfOrNull { key ->
                    value.optString(key).takeIf { it.isNotBlank() && it != "null" }
                }.orEmpty(),
            kind,
            0,
            value.optInt("song_count") + value.optInt("pending_count"),
            0,
            value.optBoolean("can_edit"),
            value.optBoolean("shared"),
            value.optString("owner_name"),
        )
    }

    companion object {
        /**
         * Top 50 tracks by plays over the last month; the same string serves as request path,
         * cache key and validation case.
         */
        const val TOP_PATH = "/api/stats?period=month&by=plays&limit=50"
    }
}
