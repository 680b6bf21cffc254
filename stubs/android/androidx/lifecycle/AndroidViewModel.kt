/*
 * Stand-in for androidx.lifecycle.AndroidViewModel (Android-only; lifecycle-viewmodel-desktop has
 * none): a ViewModel that keeps the Application it was made with.
 */
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    open fun <T : Application> getApplication(): T = application as T
}
