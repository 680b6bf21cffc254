/*
 * Part of the device stand-in: the phone's media metadata reader. Robolectric's
 * MediaMetadataRetriever knows nothing of a file's contents, so this shadow reads the duration
 * from the WAV header of the file set as data source (the audio the hub replacement serves); any
 * other file, and any other key, gives null as a file the phone cannot read would. Registered in
 * src/test/resources/robolectric.properties, so tests and ./run get it.
 */
package device

import android.media.MediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
    private var path: String? = null

    @Implementation
    fun setDataSource(path: String) {
        this.path = path
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) path?.let(::wavMillis)?.toString() else null

    @Implementation
    fun release() {
        path = null
    }

    /**
     * RIFF/WAVE: the samples present in the "data" chunk (at most its declared size) over the
     * "fmt " chunk's byte rate, in milliseconds.
     */
    private fun wavMillis(path: String): Long? {
        val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return null
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var byteRate = 0L
        var at = 12
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            val size = header.getInt(at + 4).toLong() and 0xffffffffL
            if (id == "fmt " && at + 16 <= bytes.size) byteRate = header.getInt(at + 16).toLong() and 0xffffffffL
            if (id == "data") return if (byteRate > 0) minOf(size, bytes.size - at - 8L) * 1000 / byteRate else null
            at += 8 + size.toInt() + (size.toInt() and 1)
        }
        return null
    }
}
