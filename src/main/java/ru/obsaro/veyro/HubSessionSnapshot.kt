/*
 * Carries one account and session generation issued by HubSessionManager, which alone judges it
 * current; the token stays internal and is left out of toString.
 */
package ru.obsaro.veyro

/** Immutable, redacted proof of one Hub account/session generation. */
class HubSessionSnapshot(
    val base: String, val owner: String, val userId: Long, val name: String, val generation: Long,
    internal val token: String, val expiresAt: Long, val verified: Boolean,
    internal val manager: HubSessionManager,
) {
    /**
     * An empty token yields an empty cookie, so placeholders send no session.
     */
    val cookie get() = if (token.isEmpty()) "" else "hm_session=$token"
    fun headers() = mapOf("Cookie" to cookie)
    override fun toString() = "HubSessionSnapshot(redacted, generation=$generation)"
}
