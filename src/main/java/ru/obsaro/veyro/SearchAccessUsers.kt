/*
 * Runs one user lookup through the model and writes its outcome into Compose state, but only while
 * revision still equals expected, so an outdated search never overwrites a newer one.
 */
package ru.obsaro.veyro

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun searchAccessUsers(
    model: MusicViewModel,
    requested: String,
    expected: Int,
    revision: MutableIntState,
    results: MutableState<List<AccessPerson>>,
    searched: MutableState<Boolean>,
    searchError: MutableIntState,
    searching: MutableState<Boolean>,
) {
    try {
        val matches = model.accessUsers(requested)
        // If the search started at revision 3 and later typing moved it to 4, these matches are
        // dropped.
        if (revision.intValue == expected) {
            results.value = matches
            searched.value = true
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Api.HttpFailure) {
        if (revision.intValue == expected) searchError.intValue = R.string.user_search_server
    } catch (_: Exception) {
        if (revision.intValue == expected) searchError.intValue = R.string.user_search_network
    } finally {
        if (revision.intValue == expected) searching.value = false
    }
}
