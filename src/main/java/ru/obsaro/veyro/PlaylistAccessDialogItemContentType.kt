/*
 * Maps a list index to the content type of the person at that position; an out-of-range index
 * throws.
 */
package ru.obsaro.veyro

internal class PlaylistAccessDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AccessPerson>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
