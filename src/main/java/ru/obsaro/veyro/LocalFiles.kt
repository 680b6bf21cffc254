/*
 * Builds and caches, per owner, an index from track references to readable local files, plus their
 * total size. read loads ready songs from the store, keeps only files that exist and are
 * non-empty, and keys each file by ref and by an "nd:"-prefixed song id. The index is reused until
 * the owner's files version or the application instance changes. peek returns whatever is cached
 * and never touches the store.
 */
package ru.obsaro.veyro

import android.app.Application
import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object LocalFiles {
    // Index per owner, reused until the owner's files version changes.
    private data class Cached(val application: Application, val files: Long, val index: Index)
    private val cache = ConcurrentHashMap<String, Cached>()

    data class Index(val paths: Map<String, String>, val bytes: Long = 0) {
        /**
         * Looks up by ref first, then falls back to the "nd:" song key when the track has a song
         * id.
         */
        fun path(track: MusicTrack) = paths[track.ref] ?: track.song.takeIf { it.isNotBlank() }?.let { paths["nd:$it"] }
        /**
         * Checks the disk again, since files can vanish after the index was built.
         */
        fun has(track: MusicTrack) = path(track)?.let { File(it).let { f -> f.isFile && f.canRead() && f.length() > 0 } } == true
        val refs get() = paths.keys
    }

    /**
     * Gives an empty index if read has not yet run for this owner.
     */
    fun peek(owner: String): Index = cache[owner]?.index ?: Index(emptyMap())

    @Synchronized
    fun read(context: Context, owner: String): Index {
        if (owner.isBlank()) return Index(emptyMap())
        val files = StoreInvalidation.version(owner).files
        // A hit needs both the same application instance and an unchanged files version.
        cache[owner]?.let { if (it.application === context.applicationContext && it.files == files) return it.index }
        val map = mutableMapOf<String, String>()
        var bytes = 0L
        Store(context).use { store ->
            val local = store.songs(owner).filter { it.state == "ready" && File(it.file).let { f -> f.isFile && f.canRead() && f.length() > 0 } }
            bytes = local.sumOf { File(it.file).length() }
            local.forEach { song ->
                song.ref?.takeIf { it.isNotBlank() }?.let { map[it] = song.file }
                // Song ids are indexed only when FavoriteIdentity.song accepts them.
                song.sid?.takeIf { it.isNotBlank() && FavoriteIdentity.song(it) }?.let { map["nd:$it"] = song.file }
            }
        }
        return Index(map, bytes).also { cache[owner] = Cached(context.applicationContext as Application, files, it) }
    }

    /**
     * Uses the same ref-then-song matching as Index.path, but against a bare set of keys.
     */
    fun contains(refs: Set<String>, track: MusicTrack) = refs.contains(track.ref) || track.song.isNotBlank() && refs.contains("nd:${track.song}")
}
