/*
 * Reads three saved JSON records for expected through a Store that is closed afterwards; an
 * unreadable or unparsable entry becomes null in its fixed position.
 */
package ru.obsaro.veyro

import org.json.JSONObject

internal suspend fun ResumeSync.loadSavedVersions(expected: String): List<JSONObject?> = Store(app).use { store ->
    listOf("resume_versions", "resume_fence", "resume_pending")
        .map { key -> runCatching { JSONObject(store.load(expected, key)) }.getOrNull() }
}
