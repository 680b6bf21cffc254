/*
 * Builds and checks the values of a browser-based sign-in. random() makes a verifier, and
 * challenge() hashes it. endpoint(), redirect() and authorization() accept server or config URLs
 * only on the expected origin and paths. callback() parses the returning redirect against a
 * PendingAuth. Every check throws through require or checkNotNull, so a caller gets either the
 * validated value or an exception.
 */
package ru.obsaro.veyro

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

internal object AuthProtocol {
    /**
     * Transaction handles and handoff codes must be 16 to 256 URL-safe base64 characters; the
     * 43-character output of random() fits this range.
     */
    private val handle = Regex("[A-Za-z0-9_-]{16,256}")

    fun random(): String {
        // 32 random bytes encode to ceil(32*4/3) = 43 URL-safe characters without padding.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The verifier's ASCII bytes are hashed, and the 32-byte digest is encoded the same way, again
     * giving 43 characters.
     */
    fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
        )

    fun endpoint(base: String, value: String, expected: String): String {
        val url = URI(base).resolve(value)
        require(Identity.sameOrigin(base, url.toString()) && url.rawPath == expected && url.rawQuery == null && url.rawFragment == null) {
            "Invalid authentication endpoint"
        }
        // Returns the expected path rather than the resolved URL, so a relative or absolute value
        // passes only if it resolves to exactly that path on the base origin with no query or
        // fragment.
        return expected
    }

    fun redirect(value: String): URI {
        val url = URI(value)
        // The value must equal the configured callback verbatim. The other checks still reject
        // that configured value unless it is HTTPS on the default port, with a non-root path and
        // no user info, query, fragment, backslash or whitespace.
        require(
            value == BuildConfig.AUTH_REDIRECT_URI &&
                url.scheme == "https" &&
                url.host != null &&
                url.rawUserInfo == null &&
                url.port in listOf(-1, 443) &&
                url.rawQuery == null &&
                url.rawFragment == null &&
                url.rawPath.startsWith('/') &&
                url.rawPath != "/" &&
                "\\" !in value &&
                value.none(Char::isWhitespace),
        ) {
            "Invalid HTTPS authentication callback"
        }
        return url
    }

    fun authorization(base: String, value: String, transaction: String): String {
        // The handle is checked before it goes into the expected query, so the URL must carry
        // exactly that single parameter.
        require(handle.matches(transaction)) { "Invalid native transaction" }
        val url = URI(value)
        require(
            Identity.sameOrigin(base, value) &&
                url.rawPath == "/api/auth/native/authorize" &&
                url.rawFragment == null &&
                url.rawQuery == "transaction=$transaction",
        ) { "Invalid native authorization URL" }
        return value
    }

    fun callback(value: String, pending: PendingAuth, now: Long): String {
        // The deadline is checked first; a time equal to the deadline already counts as expired.
        require(now < pending.deadline) { "Authentication transaction expired" }
        val url = URI(value)
        val redirect = redirect(pending.redirect)
        require(
            url.scheme == redirect.scheme &&
                url.rawAuthority == redirect.rawAuthority &&
                url.rawPath == redirect.rawPath &&
                url.rawFragment == null,
        ) { "Unexpected authentication callback" }
        val raw = checkNotNull(url.rawQuery) { "Missing callback parameters" }
        val values = LinkedHashMap<String, String>()
        for (item in raw.split('&')) {
            // limit = 2 keeps any '=' inside the value; an item with no '=' is rejected, including
            // the empty item from a trailing '&'.
            val pair = item.split('=', limit = 2)
            require(pair.size == 2) { "Invalid callback parameters" }
            val key = URLDecoder.decode(pair[0], "UTF-8")
            val decoded = URLDecoder.decode(pair[1], "UTF-8")
            // Only known keys are accepted, each at most once.
            require(key in setOf("code", "state", "error") && !values.containsKey(key)) { "Unexpected callback parameters" }
            values[key] = decoded
        }
        // Constant-time comparison of the returned state.
        require(MessageDigest.isEqual(values["state"].orEmpty().toByteArray(), pending.state.toByteArray())) {
            "Invalid authentication state"
        }
        // Once the state matches, a count of two means exactly one of code or error came with it.
        require(values.size == 2) { "Invalid callback parameter count" }
        if (values.containsKey("error")) throw AuthRejected(values["error"] ?: "authorization_failed")
        // A code that fails the handle pattern is reported as missing.
        return checkNotNull(values["code"]?.takeIf { handle.matches(it) }) { "Invalid handoff code" }
    }
}
