package ru.obsaro.veyro

import java.io.IOException
import java.net.URI

/**
 * The rules an update must pass before the app downloads or installs it: a sane version code, size
 * and SHA-256; a version newer than the installed one; asset URLs on the release server only; and
 * an APK whose package, version and signers equal the installed app's and the release's.
 */
object UpdatePolicy {
    /** The release server's origin, taken from the releases API address. */
    private val releaseHost = URI(GiteaReleaseClient.LATEST).host
    private const val MAX_SIZE = 256L * 1024 * 1024

    @JvmStatic fun validate(versionCode: Int, size: Long, sha256: String) {
        require(versionCode > 0 && size in 1..MAX_SIZE && Regex("[0-9a-f]{64}").matches(sha256)) {
            "Некорректные метаданные обновления"
        }
    }

    @JvmStatic fun newer(versionCode: Int, installed: Int) = versionCode > installed

    /** Parses an update address; anything but a plain https URL throws IllegalArgumentException. */
    @JvmStatic fun url(value: String): URI {
        val url = URI.create(value)
        require(
            url.scheme == "https" && url.host != null && url.rawUserInfo == null &&
                url.port in listOf(-1, 443) && url.rawFragment == null && url.rawPath.startsWith("/"),
        ) { "Недопустимый адрес обновления" }
        return url
    }

    @JvmStatic fun assetUrl(value: String?): Boolean =
        value != null && runCatching { url(value).host.equals(releaseHost, ignoreCase = true) }.getOrDefault(false)

    @JvmStatic fun identity(
        applicationId: String,
        versionCode: Int,
        versionName: String,
        candidatePackage: String?,
        candidateCode: Long,
        candidateName: String?,
        installedSigners: Set<String>,
        candidateSigners: Set<String>,
    ) {
        if (applicationId != BuildConfig.APPLICATION_ID || candidatePackage != applicationId) {
            throw IOException("APK другого приложения")
        }
        if (candidateCode != versionCode.toLong() || candidateName != versionName) throw IOException("Версия APK не совпадает")
        if (installedSigners.isEmpty() || candidateSigners != installedSigners) throw IOException("Подпись APK не совпадает")
    }
}
