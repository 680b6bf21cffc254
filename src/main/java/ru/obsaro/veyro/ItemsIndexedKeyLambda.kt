/*
 * Turns an index into a key by passing the index and its item to key.
 */
package ru.obsaro.veyro

internal class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
