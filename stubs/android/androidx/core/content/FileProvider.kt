/*
 * Stand-in for androidx.core.content.FileProvider (not served by any reachable registry): a
 * ContentProvider that shares files as content://<authority>/<root name>/<path inside the root>.
 * The roots come from the provider's android.support.FILE_PROVIDER_PATHS meta-data (files-path,
 * cache-path, external-*-path, root-path entries) when the manifest declares it; without it, the
 * app's files and cache folders are "files" and "cache" and everything else is under "root".
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    private var roots: Map<String, File> = emptyMap()

    override fun onCreate() = true

    /**
     * Unlike androidx, which throws a SecurityException here when the provider is exported or does
     * not grant URI permissions, this stub checks neither flag.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        roots = rootsFor(context, info.authority.split(';').first())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        // A requested column other than the display name or size gets a null value in this stub,
        // whereas androidx leaves such columns out of the cursor.
        cursor.addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else if (it == OpenableColumns.SIZE) file.length() else null })
        return cursor
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (fileFor(uri).delete()) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        val root = roots[segments.firstOrNull()] ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        if (file.path != root.path && !file.path.startsWith(root.path.trimEnd('/') + "/")) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = rootsFor(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path.trimEnd('/') + "/") }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.removePrefix(root.path).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority).encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        /**
         * When the provider or its FILE_PROVIDER_PATHS meta-data cannot be found or read, this
         * stub falls back to the files, cache and root folders, whereas androidx throws an
         * IllegalArgumentException instead.
         */
        private fun rootsFor(context: Context, authority: String): Map<String, File> {
            val declared = runCatching { declaredRoots(context, authority) }.getOrNull()
            return (declared ?: mapOf("files" to context.filesDir, "cache" to context.cacheDir, "root" to File("/")))
                .mapValues { it.value.canonicalFile }
        }

        private fun declaredRoots(context: Context, authority: String): Map<String, File>? {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA) ?: return null
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA_FILE_PROVIDER_PATHS) ?: return null
            val roots = LinkedHashMap<String, File>()
            parser.use {
                while (it.next() != XmlPullParser.END_DOCUMENT) {
                    if (it.eventType != XmlPullParser.START_TAG) continue
                    val base = when (it.name) {
                        "root-path" -> File("/")
                        "files-path" -> context.filesDir
                        "cache-path" -> context.cacheDir
                        "external-path" -> Environment.getExternalStorageDirectory()
                        "external-files-path" -> context.getExternalFilesDir(null)
                        "external-cache-path" -> context.externalCacheDir
                        else -> null
                    } ?: continue
                    val name = it.getAttributeValue(null, "name") ?: continue
                    roots[name] = File(base, it.getAttributeValue(null, "path") ?: "")
                }
            }
            return roots
        }
    }
}
