/*
 * Downloads an update APK using the model's application context and returns the file.
 */
package ru.obsaro.veyro

import android.app.Application

import java.io.File

suspend fun downloadUpdateApk(model: MusicViewModel, update: ReleaseUpdate): File =
    ApkUpdate.download(model.getApplication<Application>(), update)
