package ru.obsaro.veyro

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the sign-in records ("session", "pending") in app-private preferences, each value sealed
 * with AES-GCM under a key that lives in the app's no-backup folder, so a restored backup or a
 * copied preferences file yields nothing readable. A value that no longer opens reads as absent.
 */
class EncryptedAuthStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("auth_store", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    private val key: SecretKeySpec by lazy {
        val file = File(app.noBackupFilesDir, "auth_store.key")
        if (!file.exists()) file.writeBytes(ByteArray(32).also(random::nextBytes))
        SecretKeySpec(file.readBytes(), "AES")
    }

    @Synchronized fun read(key: String): String? = prefs.getString(key, null)?.let { sealed ->
        runCatching {
            val bytes = Base64.decode(sealed, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, this.key, GCMParameterSpec(128, bytes, 0, 12))
            cipher.updateAAD(key.toByteArray())
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        }.getOrNull()
    }

    @Synchronized fun write(key: String, value: String) {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, this.key, GCMParameterSpec(128, iv))
        cipher.updateAAD(key.toByteArray())
        val sealed = iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        check(prefs.edit().putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()) {
            "Unable to persist $key"
        }
    }

    @Synchronized fun delete(key: String) {
        prefs.edit().remove(key).commit()
    }

    /** Writes only while [current] still holds, checked under the same lock as the write. */
    @Synchronized fun writeIfCurrent(key: String, value: String, current: () -> Boolean): Boolean {
        if (!current()) return false
        write(key, value)
        return true
    }
}
