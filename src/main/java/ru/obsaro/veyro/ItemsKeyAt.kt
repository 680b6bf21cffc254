package ru.obsaro.veyro

/**
 * The per-index slot key for a keyed `LazyListScope.items` call: applies the caller's [key]
 * function to the item of [items] at the given index.
 */
@JvmSynthetic
internal inline fun itemsKeyAt(crossinline key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { i -> key(items[i]) }
