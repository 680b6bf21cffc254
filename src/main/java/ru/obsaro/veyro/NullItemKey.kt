/*
 * A key function that ignores its argument and always returns null.
 */
package ru.obsaro.veyro

val NullItemKey: (Any) -> Any? = { null }
