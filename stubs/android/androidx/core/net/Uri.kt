/*
 * Stand-in for androidx.core.net (not served by any reachable registry): String.toUri.
 */
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
