/*
 * Fills the lazy list's empty state: it picks a title, detail text and button label from the UI
 * state and the collection filter, then passes them with two actions to EmptyContent. Each when
 * takes the first matching case, so login, data problems and an active filter outrank offline and
 * server failure. The refresh action clears a typed filter and reloads through the model only when
 * no filter is set; the select action switches to tab 2 and opens a fixed library entry.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class EmptyContentItem(
    private val ui: MusicUi,
    private val query: String,
    private val collectionQuery: MutableState<String>,
    private val model: MusicViewModel,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        item.run {
            // Order matters: offline with a typed filter shows filter_empty, not offline_title.
            val titleRes = when {
                ui.loginRequired -> R.string.login_required
                ui.page.problems.isNotEmpty() -> R.string.incomplete_data
                collectionQuery.value.isNotBlank() -> R.string.filter_empty
                ui.page.collection == "unavailable-link" -> R.string.link_track_unavailable
                ui.offline -> R.string.offline_title
                ui.failed -> R.string.server_unavailable
                ui.tab == 1 && query.isNotBlank() -> R.string.no_results
                ui.tab == 1 -> R.string.search_empty
                else -> R.string.collection_empty
            }
            val title = stringResource(titleRes)
            // A shorter chain than the title, so login or problem titles still get offline,
            // failure or collection detail text.
            val detailRes = when {
                collectionQuery.value.isNotBlank() -> R.string.filter_empty_detail
                ui.offline -> R.string.offline_detail
                ui.failed -> R.string.try_again
                ui.tab == 1 -> R.string.search_empty_detail
                else -> R.string.collection_empty_detail
            }
            val detail = stringResource(detailRes)
            // False while a filter is typed, so the filter message wins over offline.
            val offlineOnly = ui.offline && collectionQuery.value.isBlank()
            val failedOrFiltered = ui.failed || collectionQuery.value.isNotBlank()
            val onRefresh = remember(collectionQuery, model) {
                {
                    if (collectionQuery.value.isNotBlank()) collectionQuery.value = ""
                    else model.refresh()
                }
            }
            val onSelect = remember(model) {
                {
                    model.selectTab(2)
                    model.library("Скачано")
                }
            }
            // The label follows the same test as onRefresh, so it names what the button will do.
            val actionRes = if (collectionQuery.value.isNotBlank()) R.string.clear_search else R.string.try_again
            val actionText = stringResource(actionRes)
            EmptyContent(title, detail, offlineOnly, failedOrFiltered, onRefresh, onSelect, actionText)
        }
    }
}
