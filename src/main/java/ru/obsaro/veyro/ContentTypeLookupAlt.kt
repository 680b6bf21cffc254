/*
 * Looks up the card at an index and returns whatever contentType yields for it.
 */
package ru.obsaro.veyro

class ContentTypeLookupAlt(
    private val contentType: (MusicCard) -> Any?,
    private val items: List<MusicCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
