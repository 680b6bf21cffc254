/*
 * Part of the device stand-in: the phone's package manager for APK files. Robolectric reads an
 * archive's manifest (package, version) but not its signature, since Android's jar verifier needs
 * its native zip code. The phone's check is played here: the JDK's jar verifier checks the archive's
 * (v1) signature and gives its signer certificates, and an unsigned or altered archive parses to
 * null, as on a phone. installApp records the installed app's signer the same way from the app's
 * own package (the build's resources APK, signed with the build's key as a release is), as a phone
 * records it at install. Registered in src/test/resources/robolectric.properties, so tests and
 * ./run get it.
 */
package device

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.Properties
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowPackageArchives : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val wanted = flags and CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and wanted.inv()) ?: return null
        if (wanted == 0) return info
        return info.signedBy(signers(File(archiveFilePath)) ?: return null, wanted)
    }

    companion object {
        private const val CERTIFICATES = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES

        /** The installed app's signer, read from the app's own package; an unsigned one records none. */
        fun installApp(context: Context) {
            val config = Properties()
            ShadowPackageArchives::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use(config::load)
            val signers = signers(File(config.getProperty("android_resource_apk"))) ?: return
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signedBy(signers, CERTIFICATES)
        }

        private fun PackageInfo.signedBy(signers: Array<Signature>, flags: Int): PackageInfo {
            if (flags and PackageManager.GET_SIGNATURES != 0) signatures = signers
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
            return this
        }

        /**
         * Every entry outside META-INF must be signed, all by the same certificates; reading an
         * entry whose digest does not match throws, and gives null like an unsigned archive.
         */
        private fun signers(apk: File): Array<Signature>? = runCatching {
            JarFile(apk, true).use { jar ->
                var found: Set<java.security.cert.Certificate>? = null
                for (entry in jar.entries()) {
                    if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
                    jar.getInputStream(entry).use { it.readAllBytes() }
                    val certificates = entry.certificates?.toSet() ?: return null
                    if (found != null && found != certificates) return null
                    found = certificates
                }
                found?.map { Signature(it.encoded) }?.toTypedArray()
            }
        }.getOrNull()
    }
}
