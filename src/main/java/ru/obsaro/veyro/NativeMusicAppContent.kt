/*
 * Draws the main column of the music screen from shared Compose state: an optional update notice,
 * then either a welcome prompt or the status banners, the controls for the current tab and the
 * routed content. The class is built with the view model and the state holders, and invoke reads
 * them during composition, so a change to any State value recomposes this content. User actions
 * call MusicViewModel methods or write the mutable holders, and the model's next MusicUi is read
 * on the following composition. Which controls appear depends on uiState.tab, the detail flag and
 * whether an account is present.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Holds references, not values: every State and MutableState is read at composition time, so
 * updates from the model or from ContentRoute appear without rebuilding the class. Only detail is
 * a plain Boolean, fixed at construction, so changing it needs a new instance.
 */
internal class NativeMusicAppContent(
    private val model: MusicViewModel,
    private val loginState: MutableState<Boolean>,
    private val detail: Boolean,
    private val queryState: MutableState<String>,
    private val searchKindState: MutableIntState,
    private val uiState: State<MusicUi>,
    private val stateHolder: SaveableStateHolder,
    private val updateVersionState: State<String?>,
    private val updateBusyState: State<Boolean>,
    private val playerState: State<PlayerUi?>,
    private val menuState: MutableState<MusicTrack?>,
    private val deletingState: MutableState<MusicCard?>,
    private val clearDownloadsState: MutableState<Boolean>
) {
    /**
     * Lets an instance be called like a composable function; padding is applied once to the outer
     * column, so every child sits inside it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
            // These locals point at the same holders as the properties, so writes through them
            // reach the shared state.
            val login = loginState
            val query = queryState
            val searchKind = searchKindState
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The notice appears only while a version string is present; installing follows
            // updateBusyState, and both buttons only call the model.
            updateVersionState.value?.let {
                UpdateNotice(
                    version = it,
                    mandatory = updateBusyState.value,
                    onDismiss = {
                        model.dismissUpdateNotice()
                    },
                    onUpdate = {
                        model.update()
                    }
                )
            }
            // Without an account, every tab except 3 is replaced by the welcome prompt, so tab 3
            // stays reachable while signed out: account null with tab 1 shows Welcome, while
            // account null with tab 3 falls through to the profile branch.
            if (uiState.value.account == null && uiState.value.tab != 3) {
                Welcome {
                    // The model call comes first and loginState is set to true after it; every
                    // login entry point in this method uses the same pair in the same order.
                    model.beginLogin()
                    login.value = true
                }
            } else {
                // The reconnect button does not depend on the banners below and shows only for the
                // exact serviceState string "failed".
                if (uiState.value.serviceState == "failed") {
                    TextButton(
                        onClick = {
                            model.retryController()
                        }
                    ) { Text(stringResource(R.string.playback_service_retry)) }
                }
                // The two banners exclude each other: loginRequired wins, and the offline row
                // appears only when login is not required.
                if (uiState.value.loginRequired) {
                    Row(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the message the remaining width and pushes the login
                        // button to the end of the row.
                        Text(
                            stringResource(R.string.login_required),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelMedium
                        )
                        TextButton(
                            onClick = {
                                model.beginLogin()
                                login.value = true
                            }
                        ) { Text(stringResource(R.string.sign_in)) }
                    }

                } else if (uiState.value.offline) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                MaterialTheme.colorScheme.surface
                            )
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has no content description; the text beside it carries the
                        // status.
                        Icon(
                            Icons.Default.CloudOff,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Text(
                            stringResource(R.string.offline_status),
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }

                // Playlist work shows a thin bar on every tab, above the controls for that tab.
                if (uiState.value.playlistBusy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
                }
                // Profile replaces all list content only on tab 3 outside detail; with detail set,
                // tab 3 falls through to ContentRoute like any other tab.
                if (uiState.value.tab == 3 && !detail)
                    ProfileScreen(
                        uiState.value,
                        model,
                        {
                            model.beginLogin()
                            login.value = true
                        }
                    ) {
                        // The second callback switches to tab 2 before requesting a library
                        // section, and it uses the same literal as the fifth library chip, so it
                        // requests the same section as tapping that chip.
                        model.selectTab(2)
                        model.library("\u0421\u043a\u0430\u0447\u0430\u043d\u043e")
                    }
                else {
                    if (uiState.value.tab == 1 && !detail) {
                        // Each keystroke writes queryState and passes the full text to
                        // model.search, so a search runs on every change rather than on submit.
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = {
                                query.value = it
                                model.search(it)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 8.dp),
                            placeholder = { Text(stringResource(R.string.search)) },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            trailingIcon = {
                                if (query.value.isNotEmpty()) {
                                    // The clear button exists only for non-empty text, and it
                                    // resets both the field and the model search to the empty
                                    // string.
                                    IconButton(
                                        onClick = {
                                            query.value = ""
                                            model.search("")
                                        }
                                    ) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear_search)) }
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(24.dp)
                        )
                        // The list order defines the searchKind values: 0 all, 1 tracks, 2 albums,
                        // 3 artists, 4 playlists. Reordering the list changes what a stored index
                        // means.
                        val items = listOf(
                            stringResource(R.string.all),
                            stringResource(R.string.tracks),
                            stringResource(R.string.albums),
                            stringResource(R.string.artists),
                            stringResource(R.string.playlists)
                        )
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = PaddingValues(horizontal = 20.dp)
                        ) {
                            // Selecting a chip only writes searchKindState, so tapping the albums
                            // chip sets it to 2. The model is not called here; ContentRoute
                            // receives the same holder.
                            items(items.size) { index ->
                                FilterChip(
                                    selected = searchKind.intValue == index,
                                    onClick = {
                                        searchKind.intValue = index
                                    },
                                    label = { Text(items[index]) }
                                )
                            }
                        }
                    }
                    if (uiState.value.tab == 2 && !detail) {
                        // Each chip passes its own label to model.library, so the displayed text
                        // is also the value the model receives, and changing a label changes the
                        // request.
                        val items = listOf(
                            "\u041c\u043d\u0435 \u043d\u0440\u0430\u0432\u0438\u0442\u0441\u044f",
                            "\u041f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u044b",
                            "\u0410\u043b\u044c\u0431\u043e\u043c\u044b",
                            "\u0418\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u0438",
                            "\u0421\u043a\u0430\u0447\u0430\u043d\u043e",
                            "\u0427\u0430\u0441\u0442\u043e \u0441\u043b\u0443\u0448\u0430\u044e",
                            "\u0427\u0430\u0440\u0442\u044b",
                            "\u0416\u0430\u043d\u0440\u044b"
                        )
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = PaddingValues(horizontal = 20.dp)
                        ) {
                            items(items) { item ->
                                AssistChip(
                                    onClick = {
                                        model.library(item)
                                    },
                                    label = { Text(item) }
                                )
                            }
                        }
                    }
                    // The thin bar shows only while a page that already has tracks or cards is
                    // loading; for an empty page nothing is drawn here.
                    if (uiState.value.loading && (uiState.value.page.tracks.isNotEmpty() || uiState.value.page.cards.isNotEmpty()))
                        LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
                    // Saved screen state is kept per account and navigation position.
                    stateHolder.SaveableStateProvider(
                        uiState.value.account?.owner +
                            ":" +
                            model.navigationKey()
                    ) {
                        // The provider key joins the account owner and navigationKey. With no
                        // account, Kotlin's String? plus turns the null owner into "null", so the
                        // key becomes "null:" followed by the navigation key. A change to either
                        // part gives ContentRoute a separate saved-state slot. ContentRoute
                        // receives the same holders, so its menu, delete and clear requests land
                        // in the state this class was built with.
                        ContentRoute(
                            model = model,
                            uiState = uiState,
                            playerState = playerState,
                            searchKind = searchKind,
                            menuTrack = menuState,
                            deleteRequest = deletingState,
                            clearRequest = clearDownloadsState
                        )
                    }
                }
            }
        }
    }
}

/**
 * The root screen's form: the plain values and onXChange callbacks become the holders the class
 * takes (CallbackState), so the class's writes reach NativeMusicApp's own state.
 */
@Composable
internal fun nativeMusicAppContent(
    model: MusicViewModel,
    padding: PaddingValues,
    ui: MusicUi,
    detailOpen: Boolean,
    holder: SaveableStateHolder,
    player: PlayerUi,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    updateVersion: String?,
    updateBusy: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    onPendingTrackChange: (MusicTrack?) -> Unit,
    onPendingCardChange: (MusicCard?) -> Unit,
    onConfirmClearChange: (Boolean) -> Unit,
) {
    NativeMusicAppContent(
        model,
        CallbackState(false, onMenuOpenChange),
        detailOpen,
        CallbackState(searchQuery, onSearchQueryChange),
        CallbackIntState(selectedIndex, onSelectedIndexChange),
        CallbackState(ui),
        holder,
        CallbackState(updateVersion),
        CallbackState(updateBusy),
        CallbackState<PlayerUi?>(player),
        CallbackState(null, onPendingTrackChange),
        CallbackState(null, onPendingCardChange),
        CallbackState(false, onConfirmClearChange),
    )(padding)
}
