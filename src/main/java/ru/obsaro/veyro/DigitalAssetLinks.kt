/*
 * Checks whether a redirect URL's host names this app as a link handler. It fetches that host's
 * statement file over HTTPS and matches it against the hashes of the app's own signing
 * certificates. verified simply calls associated, and associated reads the certificates only after
 * a 200 reply has been parsed.
 */
package ru.obsaro.veyro

import android.content.Context
import android.content.pm.PackageManager
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray

/**
 * Before Android 12 the system can't say whether the redirect's domain was verified for this app,
 * so the app reads the domain's /.well-known/assetlinks.json itself: the link is the app's when a
 * handle_all_urls statement names this package and the SHA-256 of its signing certificate.
 */
object DigitalAssetLinks {
    fun verified(context: Context, redirect: String): Boolean = associated(context, redirect)

    /**
     * Any failure ends as false, whether from the network, a body that is not a JSON array or a
     * malformed statement.
     */
    fun associated(context: Context, redirect: String): Boolean = runCatching {
        val host = URI(redirect).host ?: return false
        val connection = URL("https://$host/.well-known/assetlinks.json").openConnection() as HttpURLConnection
        // Redirects are not followed, so a host that answers with a 3xx status fails the check.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        val statements = try {
            // Returning inside try still runs finally, so the connection is closed on every path.
            if (connection.responseCode != 200) return false
            JSONArray(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            connection.disconnect()
        }
        // The app's hashes are upper-case, colon-joined hex, so each listed print is upper-cased
        // before the lookup.
        val own = fingerprints(context)
        (0 until statements.length()).map(statements::getJSONObject).any { statement ->
            val target = statement.optJSONObject("target") ?: return@any false
            val relations = statement.optJSONArray("relation") ?: JSONArray()
            val prints = target.optJSONArray("sha256_cert_fingerprints") ?: JSONArray()
            (0 until relations.length()).any { relations.getString(it) == "delegate_permission/common.handle_all_urls" } &&
                target.optString("namespace") == "android_app" &&
                target.optString("package_name") == context.packageName &&
                (0 until prints.length()).any { prints.getString(it).uppercase() in own }
        }
    }.getOrDefault(false)

    @Suppress("DEPRECATION")
    private fun fingerprints(context: Context): Set<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
            .map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString(":") { "%02X".format(it) }
            }.toSet()
}
