/*
 * Resolves a list index to the key the supplied function gives that card.
 */
package ru.obsaro.veyro

class ItemKeyLookup(
    private val key: (MusicCard) -> Any,
    private val items: List<MusicCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
