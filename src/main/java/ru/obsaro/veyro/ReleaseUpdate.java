/*
 * Holds the metadata for one release update. The constructor accepts the metadata only if it
 * passes validation, so every instance holds checked values.
 */
package ru.obsaro.veyro;

public final class ReleaseUpdate {
    final String applicationId;
    final String versionName;
    final int versionCode;
    final String apkAsset;
    final String apkUrl;
    final long size;
    final String sha256;
    ReleaseUpdate(String applicationId, String versionName, int versionCode, String apkAsset,
            String apkUrl, long size, String sha256) {
        UpdatePolicy.validate(versionCode, size, sha256);
        // The version name must be three dot-separated numbers with no leading zeros, so "1.02.3"
        // fails. The asset name must match the version: "1.2.3" with code 45 requires
        // "veyro-1.2.3-45-release.apk". Any failed check throws IllegalArgumentException.
        if (!"ru.obsaro.veyro".equals(applicationId)
                || !versionName.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")
                || !apkAsset.equals("veyro-" + versionName + "-" + versionCode + "-release.apk")
                || !UpdatePolicy.assetUrl(apkUrl)) {
            throw new IllegalArgumentException("Некорректные метаданные обновления");
        }
        this.applicationId = applicationId;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.apkAsset = apkAsset;
        this.apkUrl = apkUrl;
        this.size = size;
        this.sha256 = sha256;
    }
}
