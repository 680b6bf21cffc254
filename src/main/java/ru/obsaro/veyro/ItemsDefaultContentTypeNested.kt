/*
 * A separate object with the same behavior: any item maps to null.
 */
package ru.obsaro.veyro

object ItemsDefaultContentTypeNested : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
