/*
 * Turns the server's authentication policy JSON into options and rejects unknown local-login
 * values. When SSO is on, it also checks the native flow's version, endpoints and redirect before
 * accepting them.
 */
package ru.obsaro.veyro

import org.json.JSONObject

data class AuthOptions(val sso: Boolean, val local: String, val redirect: String = "") {
    companion object {
        fun parse(base: String, value: JSONObject): AuthOptions {
            // sso must be a JSON boolean; a string such as "true" fails here.
            val sso = value.get("sso") as? Boolean ?: error("Invalid authentication policy")
            val local = value.getString("local_login")
            require(local in setOf("all", "disabled")) { "Invalid local login policy" }
            if (!sso) {
                // Without SSO, password login is the only path, so local must be all.
                require(local == "all") { "Password authentication is unavailable" }
                return AuthOptions(false, local)
            }
            val native = value.getJSONObject("native_auth")
            require(native.get("version") == 1) { "Unsupported native authentication version" }
            // These calls only validate the endpoints; their return values are discarded.
            AuthProtocol.endpoint(base, native.getString("create"), "/api/auth/native/transactions")
            AuthProtocol.endpoint(base, native.getString("exchange"), "/api/auth/native/exchange")
            AuthProtocol.endpoint(base, native.getString("cancel"), "/api/auth/native/cancel")
            val redirect = native.getString("android_redirect_uri").also { AuthProtocol.redirect(it) }
            // With SSO on, a disabled local login is stored as none rather than disabled.
            return AuthOptions(true, if (local == "all") local else "none", redirect)
        }
    }
}
