/*
 * Picks one reference for an artist credit and, when that reference is not blank, turns it into an
 * artist card.
 */
package ru.obsaro.veyro

/** Credit исполнителя: карточка создаётся только при непустом reference. */
data class ArtistCredit(
    val name: String,
    val catalogRef: String? = null,
    val ndId: String? = null,
) {
    /**
     * A catalogRef that starts with nd: gives way to ndId, e.g. catalogRef "nd:x" and ndId "7"
     * give "nd:7".
     */
    val ref: String get() = when {
        !catalogRef.isNullOrBlank() && !catalogRef.startsWith("nd:") -> catalogRef
        !ndId.isNullOrBlank() -> "nd:$ndId"
        else -> catalogRef.orEmpty()
    }

    fun card(): MusicCard? = ref.takeIf { it.isNotBlank() }?.let { MusicCard(it, name, "", "", "artist") }
}
