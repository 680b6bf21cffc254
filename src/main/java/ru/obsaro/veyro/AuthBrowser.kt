/*
 * Picks and opens a browser for a sign-in URL. discover asks the package manager for web browsers
 * and Custom Tabs services, select ranks them, and launch runs discovery and the redirect link
 * check on the IO dispatcher before attempt settles the Outcome and its open callback builds the
 * matching intent. A Custom Tab needs a bound service and session, which connect obtains and
 * CustomTabConnection holds until the host activity returns or is destroyed. A result other than
 * LAUNCHED tells the caller to ask for confirmation, open link settings, or give up.
 */
package ru.obsaro.veyro

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.auth.AuthTabIntent
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object AuthBrowser {
    enum class Outcome { LAUNCHED, CONFIRM_EXTERNAL, LINK_SETTINGS, UNAVAILABLE }
    enum class Mode { AUTH_TAB, CUSTOM_TAB, EXTERNAL }
    data class Provider(val name: String, val authTab: Boolean)
    data class Browsers(val default: String?, val providers: List<Provider>, val external: List<String>)
    data class Selection(val name: String, val mode: Mode)

    private const val CustomTabsServiceAction = "android.support.customtabs.action.CustomTabsService"
    /**
     * Host and raw path of the fixed callback URL. verifiedFallback rejects any redirect that does
     * not match both.
     */
    private val LINK_HOST = URI(BuildConfig.AUTH_REDIRECT_URI).host
    private val LINK_PATH = URI(BuildConfig.AUTH_REDIRECT_URI).rawPath

    /**
     * Removes duplicate names, keeping the first, then sorts so false (the default browser) comes
     * before true. Example: providers b (no Auth Tab), a (Auth Tab), c (default, no Auth Tab) sort
     * to c, a, b, giving a as AUTH_TAB. Without any Auth Tab provider, c becomes CUSTOM_TAB. An
     * empty list gives null.
     */
    fun select(browsers: Browsers): Selection? {
        // The default browser comes first, the rest in name order.
        val known = browsers.providers.distinctBy { it.name }
            .sortedWith(compareBy({ it.name != browsers.default }, { it.name }))
        known.firstOrNull { it.authTab }?.let { return Selection(it.name, Mode.AUTH_TAB) }
        return known.firstOrNull()?.let { Selection(it.name, Mode.CUSTOM_TAB) }
    }

    internal fun discover(context: Context): Browsers {
        val manager = context.packageManager
        // This intent only describes an ordinary https link, so the query returns every activity
        // able to browse the web.
        val shape = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val external = manager.queryIntentActivities(shape, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it.activityInfo }
            .filter {
                it.enabled && it.exported && it.applicationInfo.enabled &&
                    it.packageName != context.packageName &&
                    (it.permission == null || context.checkSelfPermission(it.permission) == PackageManager.PERMISSION_GRANTED)
            }
            .map { it.packageName }
            .distinct()
            .sorted()
        // The default is kept only if it is one of the filtered browsers, so a resolver activity
        // or an excluded package yields null.
        val default = manager.resolveActivity(shape, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
            ?.takeIf { it in external }
        // Custom Tabs services are limited to packages already in external, so every provider is
        // also a usable browser. A failed Auth Tab support check counts as no support.
        val providers = manager.queryIntentServices(Intent(CustomTabsServiceAction), 0)
            .mapNotNull { it.serviceInfo }
            .filter {
                it.enabled && it.exported && it.applicationInfo.enabled &&
                    it.packageName in external &&
                    (it.permission == null || context.checkSelfPermission(it.permission) == PackageManager.PERMISSION_GRANTED)
            }
            .map { it.packageName }
            .distinct()
            .sorted()
            .map { Provider(it, runCatching { CustomTabsClient.isAuthTabSupported(context, it) }.getOrDefault(false)) }
        return Browsers(default, providers, external)
    }

    /**
     * Both the declared handler and user permission are required; then a verified domain is
     * enough, while a user-selected domain also needs association. association is only called when
     * verified is false and selected is true, so its check is skipped otherwise. Example: verified
     * false, selected true, association false gives false.
     */
    internal fun linkAllowed(verified: Boolean, selected: Boolean, handlingAllowed: Boolean, declared: Boolean, association: () -> Boolean): Boolean =
        declared && handlingAllowed && (verified || selected && association())

    /**
     * Decides whether the redirect URL would reopen this app rather than stay in a browser.
     */
    fun verifiedFallback(context: Context, redirect: String): Boolean {
        val uri = AuthProtocol.redirect(redirect)
        if (uri.host != LINK_HOST || uri.rawPath != LINK_PATH) return false
        val request = Intent(Intent.ACTION_VIEW, Uri.parse(redirect))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(context.packageName)
        // Requires an enabled, exported activity of this app that accepts the redirect as a
        // browsable view.
        val direct = context.packageManager.queryIntentActivities(request, PackageManager.MATCH_DEFAULT_ONLY)
            .any { it.activityInfo?.enabled == true && it.activityInfo.exported && it.activityInfo.packageName == context.packageName }
        if (!direct) return false
        // DomainVerificationManager exists only from Android 12, so older releases rely on
        // DigitalAssetLinks.verified.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return DigitalAssetLinks.verified(context, redirect)
        val manager = context.getSystemService(DomainVerificationManager::class.java) ?: return false
        val state = manager.getDomainVerificationUserState(context.packageName) ?: return false
        // A host missing from hostToStateMap gives null, so it counts as neither verified nor
        // selected.
        return linkAllowed(
            verified = state.hostToStateMap[uri.host] == DomainVerificationUserState.DOMAIN_STATE_VERIFIED,
            selected = state.hostToStateMap[uri.host] == DomainVerificationUserState.DOMAIN_STATE_SELECTED,
            handlingAllowed = state.isLinkHandlingAllowed,
            declared = direct,
        ) { DigitalAssetLinks.associated(context, redirect) }
    }

    /**
     * Order matters. An Auth Tab opens without the link check. Otherwise an unreturnable redirect
     * stops at LINK_SETTINGS before anything opens. A Custom Tab comes next, and a plain external
     * browser needs confirmed to be true. Any exception, including one thrown by open, becomes
     * UNAVAILABLE.
     */
    internal fun attempt(
        browsers: () -> Browsers,
        verified: () -> Boolean,
        confirmed: Boolean,
        open: (Selection) -> Unit,
    ): Outcome {
        try {
            val discovered = browsers()
            val selected = select(discovered)
            if (selected?.mode == Mode.AUTH_TAB) {
                open(selected)
                return Outcome.LAUNCHED
            }
            if (!verified()) return Outcome.LINK_SETTINGS
            if (selected != null) {
                open(selected)
                return Outcome.LAUNCHED
            }
            if (discovered.external.isEmpty()) return Outcome.UNAVAILABLE
            if (!confirmed) return Outcome.CONFIRM_EXTERNAL
            // Example: default null, external [y, x], confirmed true opens x as EXTERNAL.
            val chosen = discovered.default?.takeIf { it in discovered.external } ?: discovered.external.sorted().first()
            open(Selection(chosen, Mode.EXTERNAL))
            return Outcome.LAUNCHED
        } catch (error: Exception) {
            return Outcome.UNAVAILABLE
        }
    }

    /**
     * Discovery and verification run on the IO dispatcher. Cancellation is rethrown, while other
     * failures become UNAVAILABLE or an unverified link.
     */
    suspend fun launch(activity: Activity, launcher: ActivityResultLauncher<Intent>, request: AuthBrowserRequest): Outcome {
        val redirect = AuthProtocol.redirect(request.redirect)
        val discovered = try {
            withContext(Dispatchers.IO) { discover(activity.applicationContext) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return Outcome.UNAVAILABLE
        }
        val selected = select(discovered)
        // True at once for an Auth Tab; otherwise the result of verifiedFallback.
        val linkVerified = selected?.mode == Mode.AUTH_TAB || try {
            withContext(Dispatchers.IO) { verifiedFallback(activity.applicationContext, request.redirect) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        // A service is bound only when a Custom Tab will really open, so the connection!! below is
        // non-null whenever attempt reaches CUSTOM_TAB. A failed bind ends the launch before
        // attempt runs.
        val connection = if (selected?.mode == Mode.CUSTOM_TAB && linkVerified) connect(activity, selected.name) ?: return Outcome.UNAVAILABLE else null
        val outcome = attempt(
            browsers = { discovered },
            verified = { linkVerified },
            confirmed = request.externalConfirmed,
            open = { target ->
                when (target.mode) {
                    Mode.AUTH_TAB -> AuthTabIntent.Builder().build().apply {
                        intent.setPackage(target.name)
                        // The redirect host and path are handed to the Auth Tab, whose result
                        // comes back through launcher.
                        launch(launcher, request.url.toUri(), redirect.host, redirect.rawPath)
                    }
                    Mode.CUSTOM_TAB -> customTab(connection!!.session, target.name, activity.packageName).launchUrl(activity, request.url.toUri())
                    Mode.EXTERNAL -> activity.startActivity(Intent(Intent.ACTION_VIEW, request.url.toUri()).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(target.name))
                }
            },
        )
        // A launched custom tab keeps its service bound until the user comes back.
        if (outcome == Outcome.LAUNCHED) connection?.retainUntilReturn(activity) else connection?.close()
        return outcome
    }

    /**
     * Lets links handled by other apps open in those apps, pins the tab to provider, and sets an
     * android-app referrer naming caller.
     */
    internal fun customTab(session: CustomTabsSession, provider: String, caller: String) = CustomTabsIntent.Builder(session)
        .setSendToExternalDefaultHandlerEnabled(true)
        .build()
        .apply {
            intent.setPackage(provider)
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.Builder().scheme("android-app").authority(caller).build())
        }

    /**
     * ready completes with the client on connect and with null on disconnect; only the first
     * completion counts. Waits at most 2.5 seconds.
     */
    internal suspend fun connect(activity: Activity, provider: String): CustomTabConnection? {
        val app = activity.applicationContext
        val ready = CompletableDeferred<CustomTabsClient?>()
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) { ready.complete(client) }
            override fun onServiceDisconnected(name: ComponentName) { ready.complete(null) }
        }
        // The binding is released on every path unless it was handed to a CustomTabConnection.
        var retained = false
        return try {
            // Each early return unbinds, since a bind attempt may leave a registration behind even
            // when it returns false.
            if (!CustomTabsClient.bindCustomTabsService(app, provider, connection)) {
                runCatching { app.unbindService(connection) }
                return null
            }
            val client = withTimeoutOrNull(2_500) { ready.await() }
            if (client == null) {
                runCatching { app.unbindService(connection) }
                return null
            }
            val session = client.newSession(object : CustomTabsCallback() {})
            if (session == null) {
                runCatching { app.unbindService(connection) }
                return null
            }
            // retained is set only after the object exists, so the catch below never unbinds a
            // binding that was handed off.
            CustomTabConnection(app, connection, session).also { retained = true }
        } catch (error: Throwable) {
            if (!retained) runCatching { app.unbindService(connection) }
            // The binding is released first; then ordinary errors give null while cancellation and
            // non-Exception throwables propagate.
            if (error is Exception && error !is CancellationException) null else throw error
        }
    }

    /**
     * Android 12 and later open the app's open-by-default page, older releases its details page.
     * Returns false if no activity could be started.
     */
    fun openLinkSettings(context: Context): Boolean = runCatching {
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS else Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        context.startActivity(Intent(action, "package:${context.packageName}".toUri()))
        true
    }.getOrDefault(false)

    /**
     * Owns the service binding and its session until close, which is idempotent.
     */
    class CustomTabConnection(
        private val app: Context,
        private val connection: CustomTabsServiceConnection,
        val session: CustomTabsSession,
    ) : AutoCloseable {
        private var closed = false
        private var activity: ComponentActivity? = null
        private var observer: LifecycleEventObserver? = null

        fun retainUntilReturn(host: Activity) {
            // Without a lifecycle to watch, the binding is released at once.
            val owner = host as? ComponentActivity ?: return close()
            activity = owner
            var stopped = false
            // Closes once the host resumes after having been stopped, or is destroyed.
            observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> stopped = true
                    // A resume with no earlier stop leaves the binding alone, so only the return
                    // from the tab closes it.
                    Lifecycle.Event.ON_RESUME -> if (stopped) close()
                    Lifecycle.Event.ON_DESTROY -> close()
                    else -> Unit
                }
            }.also { owner.lifecycle.addObserver(it) }
        }

        // Later calls, for example ON_DESTROY after a close on resume, do nothing. The observer
        // and activity references are dropped so the activity is not kept alive, and unbind errors
        // are ignored.
        override fun close() {
            if (closed) return
            closed = true
            observer?.let { activity?.lifecycle?.removeObserver(it) }
            observer = null
            activity = null
            runCatching { app.unbindService(connection) }
        }
    }
}
