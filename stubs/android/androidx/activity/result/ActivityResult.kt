/*
 * Stand-in for androidx.activity.result (not served by any reachable registry): the result of an
 * activity started for a result, the callback that receives it, and the launcher that
 * ComponentActivity.registerForActivityResult returns.
 */
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?) {
    override fun toString() = "ActivityResult{resultCode=$resultCode, data=$data}"
}

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
