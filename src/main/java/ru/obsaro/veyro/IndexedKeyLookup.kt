/*
 * Adapts a two-argument key function into a lookup by list index.
 */
package ru.obsaro.veyro

class IndexedKeyLookup(
    private val key: (Int, MusicCard) -> Any,
    private val items: List<MusicCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
