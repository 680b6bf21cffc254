/*
 * Shows one piece of artwork. While nothing is loaded, and whenever there is no account, no URL
 * or no readable image, a plain rounded box stands in its place. Loading runs on the IO dispatcher:
 * while online the cover file is first fetched into the artwork folder (CoverFiles, which keeps a
 * fresh copy for a day), then the repository decodes it, and the decoded bitmap is handed to
 * Skia as PNG bytes. A new artworkRevision from the repository loads the image again.
 */
package ru.obsaro.veyro

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

@Composable
fun Cover(account: Account?, url: String, model: MusicViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val revision by model.repository.artworkRevision.collectAsState()
    val image by produceState<ImageBitmap?>(null, account, url, revision) {
        if (account == null || url.isBlank()) return@produceState
        value = withContext(Dispatchers.IO) {
            // A failed fetch is not an error here: a stored copy, even a stale one, is still shown.
            if (HubConnection.online.value) runCatching {
                val session = HubSessionManager.get(context).require(account.base, account.owner)
                CoverFiles.cache(context, account.owner, account.base, url, session.headers())
            }
            runCatching {
                val bitmap = model.repository.artwork(account, url) ?: return@runCatching null
                val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
            }.getOrNull()
        }
    }
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        image?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
