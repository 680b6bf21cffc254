/*
 * The empty state of a list: a title, a detail line and up to two buttons. The first, labelled
 * actionText, shows after a failure or while a filter is typed and calls onRefresh; the second
 * shows only offline and calls onOpenDownloads to go to the downloads.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun EmptyContent(
    title: String,
    detail: String,
    offlineOnly: Boolean,
    failedOrFiltered: Boolean,
    onRefresh: () -> Unit,
    onOpenDownloads: () -> Unit,
    actionText: String,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        if (failedOrFiltered) OutlinedButton(onClick = onRefresh) { Text(actionText) }
        if (offlineOnly) TextButton(onClick = onOpenDownloads) { Text(stringResource(R.string.go_downloads)) }
    }
}
