/*
 * Stand-in for androidx.browser.customtabs (not served by any reachable registry): a plain stand-in
 * for a browser's Custom Tabs service. Binding goes through Context.bindService to the browser
 * package's Custom Tabs service action; the client and session only carry the browser's package;
 * launching a Custom Tab starts its ACTION_VIEW intent through the context.
 */
package androidx.browser.customtabs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

open class CustomTabsCallback

class CustomTabsSession internal constructor(val packageName: String, internal val callback: CustomTabsCallback?)

class CustomTabsClient internal constructor(private val componentName: ComponentName) {
    /** The session of the bound browser; the stand-in always has one. */
    fun newSession(callback: CustomTabsCallback?): CustomTabsSession? = CustomTabsSession(componentName.packageName, callback)

    companion object {
        internal const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"

        @JvmStatic
        fun bindCustomTabsService(context: Context, packageName: String?, connection: CustomTabsServiceConnection): Boolean {
            val intent = Intent(ACTION_CUSTOM_TABS_CONNECTION)
            if (!packageName.isNullOrEmpty()) intent.setPackage(packageName)
            connection.packageName = packageName ?: ""
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }

        /** Whether the browser's Custom Tabs service says it handles Auth Tabs (its meta-data flag). */
        @JvmStatic
        fun isAuthTabSupported(context: Context, packageName: String): Boolean {
            val services = context.packageManager.queryIntentServices(
                Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName),
                android.content.pm.PackageManager.GET_META_DATA,
            )
            return services.any { it.serviceInfo?.metaData?.getBoolean(META_DATA_AUTH_TAB) == true }
        }

        /** Stand-in meta-data name a browser stand-in sets on its service to offer Auth Tabs. */
        const val META_DATA_AUTH_TAB = "androidx.browser.customtabs.AUTH_TAB"
    }
}

/** Hands the bound service over as a CustomTabsClient; the subclass still handles disconnection. */
abstract class CustomTabsServiceConnection : ServiceConnection {
    internal var packageName = ""

    abstract fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient)

    final override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        val component = name ?: ComponentName(packageName, "")
        onCustomTabsServiceConnected(component, CustomTabsClient(component))
    }
}

class CustomTabsIntent private constructor(val intent: Intent, val startAnimationBundle: Bundle?) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent, startAnimationBundle)
    }

    class Builder(private val session: CustomTabsSession?) {
        constructor() : this(null)

        private var sendToExternalDefaultHandler = false

        fun setSendToExternalDefaultHandlerEnabled(enabled: Boolean) = apply { sendToExternalDefaultHandler = enabled }

        fun build(): CustomTabsIntent {
            val intent = Intent(Intent.ACTION_VIEW)
                .putExtra(EXTRA_SESSION, session?.packageName)
                .putExtra(EXTRA_SEND_TO_EXTERNAL_DEFAULT_HANDLER, sendToExternalDefaultHandler)
            return CustomTabsIntent(intent, null)
        }
    }

    companion object {
        /** Marks the intent as a Custom Tab; the stand-in's value is the session's browser package. */
        const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
        const val EXTRA_SEND_TO_EXTERNAL_DEFAULT_HANDLER = "androidx.browser.customtabs.extra.SEND_TO_EXTERNAL_HANDLER"
    }
}
