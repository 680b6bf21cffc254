/*
 * Holds fixed Compose content for a playlist access dialog: two icon buttons, for link and share,
 * and four text labels read from string resources. Each value is built once and reused, and none
 * captures outside state. The buttons' click handlers are empty.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Named apart from the ComposableSingletons$PlaylistAccessDialogKt class that the Compose compiler
// generates for PlaylistAccessDialog.kt, which would otherwise clash with it.
object PlaylistAccessDialogComposables {
    /**
     * Unlike the other values, this one has no RowScope receiver, so it fits any composable slot,
     * not just one inside a Row.
     */
    internal val linkButton: @Composable () -> Unit = @Composable { IconButton(
        onClick = { },
    ) {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null
        )
    }
    }

    /**
     * stringResource looks up the label at composition, so it shows in the device's current
     * locale.
     */
    internal val copyLinkLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.copy_link)) }

    /**
     * This button is built like the link button but takes a RowScope receiver, so only a
     * Row-scoped slot can hold it.
     */
    internal val shareButton: @Composable RowScope.() -> Unit = @Composable { IconButton(
        onClick = { },
    ) {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null
        )
    }
    }

    internal val shareUrlLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.share_veyro_url)) }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.try_again)) }

    internal val closeLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.close)) }
}
