/*
 * Turns a per-person key function into an index lookup over the people list.
 */
package ru.obsaro.veyro

internal class PlaylistAccessDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<AccessPerson>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
