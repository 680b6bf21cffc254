/*
 * Turns an item key function into an index-based one; indices outside items throw.
 */
package ru.obsaro.veyro

class ItemsKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
