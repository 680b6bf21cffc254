/*
 * Maps any index of items to null; an index outside the list throws.
 */
package ru.obsaro.veyro

internal class ItemsIndexedTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
