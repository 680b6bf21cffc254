/*
 * Root Compose screen of the music app, built around a single MusicViewModel. It collects the
 * model's flows for UI state, player state, lyrics, updates and auth, and keeps its own flags for
 * which overlays are open. Keyed LaunchedEffects hand setter callbacks to helper functions, so
 * model events can open or close those overlays. The Scaffold draws the bars and the tab content,
 * and dialogs and sheets are composed after it in a fixed order. UpdateNotice is a small card
 * wrapper around updateNoticeContent. MainActivity, the launcher activity, creates the model and
 * shows this screen.
 */
package ru.obsaro.veyro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The launcher activity. It holds the one MusicViewModel in its view model store, shows
 * NativeMusicApp in the theme the model's appearance picks, and hands the intents it receives to
 * the model: the sign-in redirect, public track links and the downloads notification. It also
 * opens the browser for sign-in when the auth coordinator asks and returns its result.
 */
class MainActivity : ComponentActivity() {
    private lateinit var model: MusicViewModel

    private val browser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.auth.browserResult(result.resultCode, result.data?.data?.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider.create(
            this,
            viewModelFactory { initializer { MusicViewModel(application, SavedStateHandle()) } },
        )[MusicViewModel::class]
        setContent {
            val ui by model.ui.collectAsStateWithLifecycle()
            VeyroTheme(dark = ui.amoled) { NativeMusicApp(model) }
        }
        // Each browser request is opened once, while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.auth.browserRequest.filterNotNull().collect { request ->
                    val outcome = AuthBrowser.launch(this@MainActivity, browser, request)
                    model.auth.browserOutcome(request.id, outcome)
                    model.auth.browserOpened(request.id)
                }
            }
        }
        // A recreated activity has already handled its intent and asked for the permission.
        if (savedInstanceState == null) {
            receive(intent)
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        model.visible()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        val data = intent?.dataString
        when {
            intent?.action == Intent.ACTION_VIEW && data != null && data.startsWith(BuildConfig.AUTH_REDIRECT_URI) ->
                model.auth.callback(data)
            intent?.action == Intent.ACTION_VIEW && data != null && data.startsWith("https://music.example/open?") ->
                model.receiveMusicLink(data)
            // DownloadWorker's notification opens the downloads.
            intent?.getBooleanExtra("offline", false) == true -> {
                model.selectTab(2)
                model.library("\u0421\u043a\u0430\u0447\u0430\u043d\u043e")
            }
        }
    }
}

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeMusicApp(model: MusicViewModel) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val ui by model.ui.collectAsStateWithLifecycle()
    // Player state is mapped once per model and only re-emitted when it actually changes.
    val player by remember(model) {
        // Until the first emission, the screen renders an empty PlayerUi(), so every consumer must
        // handle a null track.
        playerFlow(model.player).distinctUntilChanged()
    }.collectAsStateWithLifecycle(initialValue = PlayerUi())
    val lyricsOpen by model.lyricsOpen.collectAsStateWithLifecycle()
    val updateVersion by model.updateVersion.collectAsStateWithLifecycle()
    val updateBusy by model.updateBusy.collectAsStateWithLifecycle()
    // These four flags use rememberSaveable, so they survive rotation and process recreation. The
    // pending dialog state below uses plain remember and is dropped on recreation.
    var playerOpen by rememberSaveable { mutableStateOf(false) }
    var lyricsVisible by rememberSaveable { mutableStateOf(false) }
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the account owner: when the owner changes, including to or from null, the saved
    // query is discarded and re-read from model.searchQuery.
    var searchQuery by rememberSaveable(ui.account?.owner) { mutableStateOf(model.searchQuery) }
    var pendingTrack by remember { mutableStateOf<MusicTrack?>(null) }
    var pendingCard by remember { mutableStateOf<MusicCard?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    // Passed to the content so each tab or detail can keep its own saved state while it is off
    // screen.
    val holder = rememberSaveableStateHolder()
    val snackbar = remember { SnackbarHostState() }
    val detailOpen = ui.detail != null
    // titles and icons are index-aligned with ui.tab values 0 to 3, and index 0 is the home tab
    // that back navigation falls back to.
    val titles = listOf(
        stringResource(R.string.home),
        stringResource(R.string.search),
        stringResource(R.string.library),
        stringResource(R.string.profile),
    )
    val icons = listOf(
        Icons.Filled.Home,
        Icons.Filled.Search,
        Icons.Filled.LibraryMusic,
        Icons.Filled.Person,
    )
    // The effect restarts only when lyricsOpen changes. playerOpen is the value captured when the
    // effect launched, not a live read.
    LaunchedEffect(lyricsOpen) {
        lyricsEffect(
            lyricsOpen = lyricsOpen,
            playerOpen = playerOpen,
            onPlayerOpenChange = { playerOpen = it },
        )
    }
    // Runs on first composition and again whenever the account owner changes, letting ownerEffect
    // reset pending dialogs and overlay flags.
    LaunchedEffect(ui.account?.owner) {
        ownerEffect(
            playerOpen = playerOpen,
            lyricsVisible = lyricsVisible,
            onPendingTrackChange = { pendingTrack = it },
            onPendingCardChange = { pendingCard = it },
            onPlayerOpenChange = { playerOpen = it },
            onLyricsVisibleChange = { lyricsVisible = it },
        )
    }
    LaunchedEffect(ui.linkRequest) {
        linkEffect(
            ui = ui,
            playerOpen = playerOpen,
            lyricsVisible = lyricsVisible,
            onPendingTrackChange = { pendingTrack = it },
            onPlayerOpenChange = { playerOpen = it; model.showLyrics(false) },
            onLyricsVisibleChange = { lyricsVisible = it },
        )
    }
    // A change to any key cancels the running messageEffect coroutine and starts a new one with
    // the current ui.
    LaunchedEffect(ui.message, ui.undoEntry, ui.account?.owner) {
        messageEffect(snackbar, context, model, ui)
    }
    // Both back handlers are disabled while the player, lyrics or auth menu is open, so those
    // overlays handle back themselves. On the home tab with no detail, neither handler is enabled
    // and the system default applies.
    BackHandler(enabled = detailOpen && !playerOpen && !lyricsVisible && !menuOpen) {
        model.backToTab()
    }
    // The detailOpen check keeps this handler exclusive with the one above. For example, with
    // ui.tab = 2 and no detail, back switches to tab 0.
    BackHandler(enabled = !detailOpen && ui.tab != 0 && !playerOpen && !lyricsVisible && !menuOpen) {
        model.selectTab(0)
    }
    // The inner padding the Scaffold passes in keeps the content clear of the top and bottom bars.
    Scaffold(
        topBar = {
            nativeMusicAppTopBar(
                ui = ui,
                detailOpen = detailOpen,
                titles = titles,
                model = model,
            )
        },
        bottomBar = {
            nativeMusicAppBottomBar(
                model = model,
                playerOpen = playerOpen,
                onPlayerOpenChange = { playerOpen = it },
                ui = ui,
                titles = titles,
                icons = icons,
            )
        },
        snackbarHost = {
            nativeMusicAppSnackbar(snackbar)
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        nativeMusicAppContent(
            model = model,
            padding = inner,
            ui = ui,
            detailOpen = detailOpen,
            holder = holder,
            player = player,
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            selectedIndex = selectedIndex,
            onSelectedIndexChange = { selectedIndex = it },
            updateVersion = updateVersion,
            updateBusy = updateBusy,
            onMenuOpenChange = { menuOpen = it },
            onPendingTrackChange = { pendingTrack = it },
            onPendingCardChange = { pendingCard = it },
            onConfirmClearChange = { confirmClear = it },
        )
    }
    // The dialog needs a track. If the track becomes null while playerOpen stays true, the dialog
    // hides and comes back once a track is set again.
    if (playerOpen && player.track != null) {
        // Dismissing also tells the model to hide the lyrics, keeping the model's lyricsOpen in
        // line with the closed player.
        PlayerDialog(
            onDismiss = {
                playerOpen = false
                model.showLyrics(false)
            },
        ) {
            playerLyricsContent(
                model = model,
                ui = ui,
                lyricsVisible = lyricsVisible,
                onLyricsVisibleChange = { lyricsVisible = it },
                onPlayerOpenChange = { playerOpen = it },
                onPendingTrackChange = { pendingTrack = it },
            )
        }
    }
    // This dialog depends only on lyricsVisible, not on a current track.
    if (lyricsVisible) {
        PlayerDialog(
            onDismiss = { lyricsVisible = false },
        ) {
            playerContent(
                model = model,
                ui = ui,
                lyricsVisible = lyricsVisible,
                onLyricsVisibleChange = { lyricsVisible = it },
                onPendingTrackChange = { pendingTrack = it },
            )
        }
    }
    // onCardClick closes the player and lyrics dialogs before opening the card, so the opened
    // detail is not left behind them.
    pendingTrack?.let { track ->
        TrackActions(
            track = track,
            ui = ui,
            model = model,
            onClose = { pendingTrack = null },
            onCardClick = { card ->
                playerOpen = false
                lyricsVisible = false
                model.open(card)
            },
        )
    }
    // Confirming clears the downloads and resets the flag. Dismissing only resets the flag.
    if (confirmClear) {
        ConfirmRemoval(
            title = stringResource(R.string.clear_downloads_question),
            detail = stringResource(R.string.clear_downloads_detail),
            onDismiss = { confirmClear = false },
            onConfirm = {
                model.clearOffline()
                confirmClear = false
            },
        )
    }
    // Both buttons clear pendingCard, so the dialog closes either way, and only confirm deletes
    // the collection.
    pendingCard?.let { card ->
        ConfirmRemoval(
            title = stringResource(R.string.remove_download_question),
            detail = stringResource(R.string.remove_download_detail),
            onDismiss = { pendingCard = null },
            onConfirm = {
                model.deleteCollection(card)
                pendingCard = null
            },
        )
    }
    // The effect is keyed on auth.phase alone, so changes to other auth fields within the same
    // phase do not restart authEffect.
    val auth by model.auth.state.collectAsStateWithLifecycle()
    LaunchedEffect(auth.phase) {
        authEffect(
            auth = auth,
            menuOpen = menuOpen,
            onMenuOpenChange = { menuOpen = it },
        )
    }
    // Closing the sheet by swipe or outside tap also cancels the auth flow, so no sign-in keeps
    // running after the menu is gone.
    if (menuOpen) {
        ModalBottomSheet(
            onDismissRequest = {
                menuOpen = false
                model.auth.cancel()
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            authSheetContent(
                model = model,
                menuOpen = menuOpen,
                onMenuOpenChange = { menuOpen = it },
                context = context,
                auth = auth,
            )
        }
    }
}

/**
 * Draws a padded, rounded, full-width card in the secondary container color, tagged
 * "update-notice" so UI tests can find it. The version, mandatory flag and callbacks go unchanged
 * to updateNoticeContent.
 */
@Composable
fun UpdateNotice(version: String, mandatory: Boolean, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("update-notice"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        updateNoticeContent(
            version = version,
            mandatory = mandatory,
            onUpdate = onUpdate,
            onDismiss = onDismiss,
        )
    }
}

/** The notice's text and buttons: update, and dismiss unless the update is mandatory. */
@Composable
private fun updateNoticeContent(version: String, mandatory: Boolean, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    Row(Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.update_available, version),
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onUpdate) { Text(stringResource(R.string.install_update)) }
        if (!mandatory) {
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, stringResource(R.string.dismiss_update_notice)) }
        }
    }
}
