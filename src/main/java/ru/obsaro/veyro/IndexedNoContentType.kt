/*
 * Maps every valid index to a null content type, and throws for indexes outside the list.
 */
package ru.obsaro.veyro

class IndexedNoContentType(
    private val items: List<MusicCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // evaluated for its bounds check; the content type is always null
        return null
    }
}
