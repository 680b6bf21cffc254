/*
 * Stand-in for androidx.browser.auth.AuthTabIntent (not served by any reachable registry): a plain
 * stand-in for a browser's Auth Tab. launch starts the ACTION_VIEW intent for the sign-in URL, with
 * the redirect host and path as extras, through the caller's activity-result launcher, so the
 * browser's answer comes back as that launcher's result.
 */
package androidx.browser.auth

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

class AuthTabIntent private constructor(val intent: Intent) {
    fun launch(launcher: ActivityResultLauncher<Intent>, url: Uri, redirectHost: String, redirectPath: String) {
        intent.data = url
        intent.putExtra(EXTRA_REDIRECT_HOST, redirectHost).putExtra(EXTRA_REDIRECT_PATH, redirectPath)
        launcher.launch(intent)
    }

    class Builder {
        fun build() = AuthTabIntent(Intent(Intent.ACTION_VIEW).putExtra(EXTRA_LAUNCH_AUTH_TAB, true))
    }

    companion object {
        /** Stand-in extras a browser stand-in reads to tell an Auth Tab and where it must return. */
        const val EXTRA_LAUNCH_AUTH_TAB = "androidx.browser.auth.extra.LAUNCH_AUTH_TAB"
        const val EXTRA_REDIRECT_HOST = "androidx.browser.auth.extra.REDIRECT_HOST"
        const val EXTRA_REDIRECT_PATH = "androidx.browser.auth.extra.REDIRECT_PATH"
    }
}
