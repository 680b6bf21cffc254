/*
 * Loads auth options off the main thread, then publishes READY, or FAILED with a message chosen by
 * the kind of error.
 */
package ru.obsaro.veyro

import java.net.URISyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

internal suspend fun NativeAuthCoordinator.discover(id: Long, origin: String) {
    try {
        val options = withContext(Dispatchers.IO) { fetchAuthOptions(origin) }
        // The result is applied only if id still matches serial and base() still returns this
        // origin.
        if (id == serial && origin == base()) {
            mutable.value = NativeAuthState(phase = AuthPhase.READY, options = options)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (id == serial) {
            // Bad arguments, malformed JSON or a bad URI count as a configuration error; any other
            // exception counts as an unreachable hub.
            val message = if (
                error is IllegalArgumentException ||
                    error is JSONException ||
                    error is URISyntaxException
            ) {
                app.getString(R.string.auth_configuration)
            } else {
                app.getString(R.string.auth_hub_unavailable)
            }
            mutable.value = NativeAuthState(phase = AuthPhase.FAILED, error = message)
        }
    }
}
