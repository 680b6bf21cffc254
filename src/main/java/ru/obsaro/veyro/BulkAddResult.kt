/*
 * Groups the identifiers of a bulk add into confirmed, pending and failed sets.
 */
package ru.obsaro.veyro

data class BulkAddResult(val confirmed: Set<String>, val pending: Set<String>, val failed: Set<String>)
