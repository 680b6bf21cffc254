package ru.obsaro.veyro

import android.webkit.CookieManager

// Читает единственное значение куки hm_session из WebView CookieManager для base и умеет её стереть.
object LegacySessionMigration : LegacySessionSource {
    // null, если куки нет, она встречается несколько раз или значение не проходит проверку.
    override fun read(base: String): String? =
        CookieManager.getInstance().getCookie(base)
            ?.split(';')
            ?.map { it.trim().split('=', limit = 2) }
            ?.filter { it.size == 2 && it[0] == "hm_session" }
            ?.singleOrNull()
            ?.get(1)
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,256}")) }

    override fun erase(base: String) {
        CookieManager.getInstance().setCookie(
            base,
            "hm_session=; Max-Age=0; Path=/; Secure; HttpOnly",
        )
        CookieManager.getInstance().flush()
    }
}
