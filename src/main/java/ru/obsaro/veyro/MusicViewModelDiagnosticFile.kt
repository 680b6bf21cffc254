/*
 * Writes the diagnostic text to a fixed cache file, replacing any earlier one, and returns that
 * file.
 */
package ru.obsaro.veyro

import android.app.Application
import java.io.File

internal suspend fun MusicViewModel.writeDiagnosticFile(app: Application, text: String): File {
        val file = File(app.cacheDir, "diagnostics/veyro-diagnostics.txt")
        file.parentFile?.mkdirs()
        file.writeText(text)
        return file
    }
