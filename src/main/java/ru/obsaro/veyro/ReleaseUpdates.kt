package ru.obsaro.veyro

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the update notice: version is the name of a newer release the user has not dismissed, or
 * null. A background check fills it quietly; a forced check also returns the release (null when
 * none is published) and throws when the release server fails. Dismissing remembers the version
 * in the "app" preferences, so that version's notice stays away.
 */
class ReleaseUpdates(
    context: Context,
    private val checker: (suspend (String) -> ReleaseUpdate?)? = null,
) {
    private val prefs = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _version = MutableStateFlow<String?>(null)
    val version: StateFlow<String?> = _version
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    fun dismiss() {
        _version.value?.let { prefs.edit().putString("update_dismissed", it).apply() }
        _version.value = null
    }

    fun checkInBackground() {
        if (_busy.value) return
        scope.launch { runCatching { check(force = false) } }
    }

    suspend fun check(force: Boolean): ReleaseUpdate? {
        _busy.value = true
        try {
            val release = withContext(Dispatchers.IO) {
                try {
                    checker?.invoke(GiteaReleaseClient.LATEST) ?: if (checker == null) GiteaReleaseClient().latest() else null
                } catch (_: GiteaReleaseClient.NoRelease) {
                    null
                }
            }
            val newer = release?.takeIf { UpdatePolicy.newer(it.versionCode, BuildConfig.VERSION_CODE) }
            _version.value = newer?.versionName?.takeIf { force || it != prefs.getString("update_dismissed", null) }
            return release
        } finally {
            _busy.value = false
        }
    }
}
