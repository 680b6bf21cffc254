/*
 * Downloads a release APK into the app cache and accepts it only after several checks: the version
 * and asset-URL policy, free space, the declared and streamed size, the SHA-256, and package
 * identity and signers compared with the installed app through UpdatePolicy.identity. Bytes stream
 * into update.part while being hashed. Only after every check passes is the file moved to
 * veyro.apk and returned. Both download methods are synchronized on the class, so two downloads
 * never write update.part at once, and the part file is deleted on every exit.
 */
package ru.obsaro.veyro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.Response;

final class ApkUpdate {
    /**
     * Returns the lowercase hex SHA-256 of each signer certificate, taken from signingInfo's
     * content signers on Android P and later or from the legacy signatures field before that. A
     * missing or empty signer list throws.
     */
    private static Set<String> certificates(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) throw new IOException("В APK нет сертификата");
            signatures = info.signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("В APK нет подписи");
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff keeps negative bytes in 0..255, so -1 prints as "ff".
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    static synchronized File download(Context context, ReleaseUpdate release) throws Exception {
        return download(context, release, new GiteaReleaseClient());
    }

    static synchronized File download(Context context, ReleaseUpdate release,
                                      GiteaReleaseClient client) throws Exception {
        // Policy validation runs before any network or disk work.
        UpdatePolicy.validate(release.versionCode, release.size, release.sha256);
        if (!UpdatePolicy.newer(release.versionCode, BuildConfig.VERSION_CODE)
            || !UpdatePolicy.assetUrl(release.apkUrl))
            throw new IOException("Недопустимая версия или адрес обновления");
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Недоступен каталог обновления");
        // Requires the APK size plus 16 MiB of headroom; for example, a 40 MiB release needs 56
        // MiB usable.
        if (directory.getUsableSpace() < release.size + 16L * 1024 * 1024) throw new IOException("Недостаточно места");
        File part = new File(directory, "update.part");
        File apk = new File(directory, "veyro.apk");
        try (Response response = client.openApk(release)) {
            long declared = response.body().contentLength();
            // A negative length means the server did not declare one and is accepted; the byte
            // count is enforced while reading instead.
            if (declared >= 0 && declared != release.size) throw new IOException("Размер APK не совпадает");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0; byte[] buffer = new byte[65536];
            try (InputStream input = response.body().byteStream(); FileOutputStream output = new FileOutputStream(part)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Interruption is checked once per 64 KiB chunk.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Обновление прервано");
                    written += read;
                    // Stops as soon as the stream exceeds the expected size, so an oversized
                    // response cannot fill the disk.
                    if (written > release.size) throw new IOException("Размер APK не совпадает");
                    digest.update(buffer, 0, read); output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            // The comparison is case-sensitive against the lowercase hex produced by hex, and the
            // full length must also match exactly.
            if (written != release.size || !release.sha256.equals(hex(digest.digest())))
                throw new IOException("SHA-256 или размер APK не совпадает");
            PackageManager packages = context.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            // Reads the package data of the downloaded file; a null result means the file could
            // not be parsed as an APK.
            PackageInfo candidate = packages.getPackageArchiveInfo(part.getAbsolutePath(), flags);
            PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
            if (candidate == null) throw new IOException("Не удалось прочитать APK");
            long candidateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.getLongVersionCode() : candidate.versionCode;
            UpdatePolicy.identity(release.applicationId, release.versionCode, release.versionName,
                candidate.packageName, candidateVersion, candidate.versionName,
                certificates(installed), certificates(candidate));
            // The atomic move replaces any earlier veyro.apk in one step; after it, the delete in
            // finally finds no part file.
            Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return apk;
        } finally { part.delete(); }
    }
}
