package ru.obsaro.veyro

/**
 * Default `contentType` for a `LazyListScope.items` call: every item gets a `null` content type.
 */
@JvmSynthetic
internal val itemsDefaultKey: (Any?) -> Any? = { null }
