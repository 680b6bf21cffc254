/*
 * Shows the sleep_minutes string resource, formatted with minutes, as a Text inside a row.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class SleepMinutesLabel(
    private val minutes: Int,
) {
    /**
     * The minutes value is fixed when the label is built.
     */
    @Composable
    fun RowScope.content() {
        Text(
            stringResource(
                R.string.sleep_minutes,
                minutes,
            ),
        )
    }
}
