/*
 * Checks incoming links to the music open page and rebuilds a canonical query from them, and
 * builds outgoing open links for tracks. In query, every failed require throws inside runCatching,
 * so any rejected link returns null instead of an exception. Both query and url rely on
 * validReference for the accepted reference formats.
 */
package ru.obsaro.veyro

import android.net.Uri

object MusicLinks {
    private val referencePattern =
        Regex("(?:(?:dz|hm|lib):[0-9]{1,20}|mb:[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}|nd:[^\\s/?#\\\\]{1,128})")
    private val keys = setOf("ref", "dz", "isrc", "sp", "a", "t")

    fun query(raw: String): String? = runCatching {
        val uri = Uri.parse(raw)
        require(Identity.sameOrigin("https://music.example", raw))
        require(uri.path == "/open" && uri.fragment == null && raw.length <= 4096)
        val names = uri.queryParameterNames
        require(names.isNotEmpty() && names.all { it in keys })
        // A ref parameter must be the only parameter, so a query like ref plus t fails.
        require(!names.contains("ref") || names.size == 1)
        val output = Uri.Builder()
        // Sorting gives one canonical order, so the same parameters in any input order produce the
        // same query string.
        names.sorted().forEach { key ->
            val values = uri.getQueryParameters(key)
            // Repeated keys such as dz=1&dz=2 are rejected instead of choosing one of them.
            require(values.size == 1)
            val value = values.single()
            require(value.isNotBlank())
            val maximum = when (key) {
                "ref" -> 200
                "isrc" -> 20
                "sp" -> 40
                else -> 300
            }
            require(value.length <= maximum)
            require(value.none { Character.isISOControl(it) })
            if (key == "ref") require(validReference(value))
            if (key == "dz") require(value.matches(Regex("[0-9]{1,20}")))
            output.appendQueryParameter(key, value)
        }
        // A parameter set with only a is refused because at least one identifying key must be
        // present.
        require(names.any { it in setOf("ref", "dz", "isrc", "sp", "t") })
        output.build().encodedQuery
    }.getOrNull()

    fun url(track: MusicTrack): String? {
        // Example: libraryId 7 with ref "nd:x" becomes "lib:7", libraryId 7 with ref "dz:5" keeps
        // "dz:5", and libraryId 0 keeps the ref unchanged.
        val reference = if (track.libraryId > 0L &&
            (!(track.ref.startsWith("dz:") || track.ref.startsWith("hm:") ||
                track.ref.startsWith("mb:")) || !validReference(track.ref))
        ) {
            "lib:" + track.libraryId
        } else {
            track.ref
        }
        if (!validReference(reference)) return null
        return "https://music.example/open?ref=" + Uri.encode(reference)
    }

    /**
     * A lib reference also needs a positive Long, so "lib:0" fails, and a 20-digit id beyond
     * Long's range fails because toLongOrNull returns null.
     */
    private fun validReference(value: String) = referencePattern.matches(value) &&
        (!value.startsWith("lib:") || value.substring(4).toLongOrNull()?.let { it > 0 } == true)
}
