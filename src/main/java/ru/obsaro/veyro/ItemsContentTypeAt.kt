package ru.obsaro.veyro

/**
 * The per-index content type for a `LazyListScope.items` call: applies the caller's
 * [contentType] function to the item of [items] at the given index.
 */
@JvmSynthetic
internal inline fun itemsContentTypeAt(crossinline contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> contentType(items[i]) }
