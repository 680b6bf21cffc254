/*
 * Turns a per-card content-type function into a lookup by list index.
 */
package ru.obsaro.veyro

class ContentTypeLookup(
    private val contentType: (MusicCard) -> Any?,
    private val items: List<MusicCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
