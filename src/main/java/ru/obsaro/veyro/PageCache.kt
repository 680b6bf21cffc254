/*
 * Access-ordered map that keeps at most sixteen pages and evicts the least recently used one.
 */
package ru.obsaro.veyro

private class PageCache : LinkedHashMap<String, MusicPage>(16, .75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MusicPage>?) = size > 16
}
