/*
 * Ignores the cause: every invocation, error or not, cancels the wrapped call.
 */
package ru.obsaro.veyro

import okhttp3.Call

/** Connects coroutine cancellation to the underlying OkHttp Call. */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
