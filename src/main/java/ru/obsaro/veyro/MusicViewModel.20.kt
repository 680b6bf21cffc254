package ru.obsaro.veyro

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MusicViewModel @JvmOverloads constructor(
    app: Application,
    saved: SavedStateHandle,
    player: Player? = null,
    private val repository: MusicRepository = MusicRepository(app),
) : AndroidViewModel(app) {

    /* ---------- manual update ---------- */

    private val releaseUpdates = ReleaseUpdates(
        app,
        UpdateUrls.from(BuildConfig.UPDATE_MANIFEST_URL),
        BuildConfig.VERSION_CODE,
    )
    private val _updateBusy = MutableStateFlow(false)

    fun update() {
        if (_updateBusy.value) return
        _updateBusy.value = true
        viewModelScope.launch {
            try {
                message(getApplication<Application>().getString(R.string.checking_update))
                // A user-initiated check.
                val release = releaseUpdates.check(force = true)
                if (release == null) {
                    message(getApplication<Application>().getString(R.string.no_updates))
                } else if (!UpdatePolicy.newer(release.versionCode, 2002011)) {
                    message(getApplication<Application>().getString(R.string.up_to_date))
                } else {
                    val app = getApplication<Application>()
                    // Without the install permission, send the user to the settings first.
                    if (!app.packageManager.canRequestPackageInstalls()) {
                        app.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${app.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        message(app.getString(R.string.allow_install))
                    } else {
                        message(app.getString(R.string.downloading_update, release.versionName))
                        val file = withContext(Dispatchers.IO) { downloadApk(release) }
                        app.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    FileProvider.getUriForFile(
                                        app,
                                        "${app.packageName}.files",
                                        file,
                                    ),
                                    "application/vnd.android.package-archive",
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                message(getApplication<Application>().getString(R.string.update_failed))
            } finally {
                _updateBusy.value = false
            }
        }
    }

    override fun onCleared() {
        cleared = true
        repository.close()
        controller?.removeListener(listeners)
        controller = null
        future?.let(MediaController::releaseFuture)
        super.onCleared()
    }

}
