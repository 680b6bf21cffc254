/*
 * Content-type function that gives every item null, so no item is distinguished.
 */
package ru.obsaro.veyro

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
