/*
 * Keeps per-owner change counters in a StateFlow so that collectors receive a fresh map after each
 * bump. Every mutator is synchronized, reads the owner's current Version and publishes a whole new
 * map containing a copied Version, so concurrent bumps are not lost.
 */
package ru.obsaro.veyro

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Per-owner change counters; observers re-read their data whenever a counter is bumped.
object StoreInvalidation {
    data class Version(
        val downloads: Long = 0,
        val files: Long = 0,
        val recent: Long = 0,
        val favorites: Long = 0,
    )

    /**
     * Each write swaps in a new map with a larger counter, so the value differs and StateFlow
     * emits it.
     */
    private val mutable = MutableStateFlow<Map<String, Version>>(emptyMap())
    val versions: StateFlow<Map<String, Version>> = mutable

    /**
     * An owner that was never bumped reads as a default Version with every counter at zero.
     */
    fun version(owner: String) = mutable.value[owner] ?: Version()

    @Synchronized
    @JvmStatic
    fun favorites(owner: String) {
        // Blank owners are ignored, so they never get an entry.
        if (owner.isBlank()) return
        val current = version(owner)
        mutable.value = mutable.value + (owner to current.copy(favorites = current.favorites + 1))
    }

    @Synchronized
    @JvmStatic
    fun downloads(owner: String, files: Boolean = false) {
        if (owner.isBlank()) return
        // The files counter moves only when files is true, so from downloads 2 and files 5 the
        // counters become 3 and 6.
        val current = version(owner)
        mutable.value = mutable.value + (owner to current.copy(
            downloads = current.downloads + 1,
            files = current.files + if (files) 1 else 0,
        ))
    }

    @Synchronized
    @JvmStatic
    fun nativeState(owner: String, name: String) {
        val current = version(owner)
        // Only "recent" bumps a counter; any other name republishes the same map, which StateFlow
        // treats as no change.
        mutable.value = when (name) {
            "recent" -> mutable.value + (owner to current.copy(recent = current.recent + 1))
            else -> mutable.value
        }
    }

    // Bumps the downloads, files and recent counters together.
    @Synchronized
    @JvmStatic
    fun reconcile(owner: String) {
        // Favorites stays unchanged, and blank owners are not filtered here.
        val current = version(owner)
        mutable.value = mutable.value + (owner to current.copy(
            downloads = current.downloads + 1,
            files = current.files + 1,
            recent = current.recent + 1,
        ))
    }
}
