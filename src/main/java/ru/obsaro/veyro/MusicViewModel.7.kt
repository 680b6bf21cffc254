/*
 * Keeps the music screen's state in a StateFlow and keeps navigation in a SavedStateHandle. Each
 * tab has a current route and a back stack. The route is a JSON-encoded card, or an empty string
 * for the tab's root, and the back stack is a JSON array of earlier routes. open pushes onto the
 * stack, backToTab pops from it, and search and library clear it. Each action updates the saved
 * state, calls restorePage and then load, whose block gets the account and fetches from the
 * repository.
 */
package ru.obsaro.veyro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class MusicViewModel(
    application: Application,
    private val saved: SavedStateHandle,
    val repository: MusicRepository,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(MusicUi())
    val ui: StateFlow<MusicUi> = _ui.asStateFlow()

    fun search(query: String) {
        saved["query"] = query
        // Clears the route and stack of tab 1, which loadCurrent treats as search, so new results
        // replace any opened card.
        saved[routeKey(1)] = ""
        saved[stackKey(1)] = JSONArray().toString()
        restorePage()
        // A blank query clears the page right away and sends no request.
        if (query.isBlank()) _ui.update { it.copy(page = MusicPage(title = ""), loading = false) }
        // Short pause before querying so rapid typing doesn't fire a request per keystroke
        else load { account -> delay(350); repository.search(account, query) }
    }

    fun library(category: String) {
        saved["category"] = category
        saved[routeKey(2)] = ""
        // Does the same reset for tab 2 and stores the category in ui, where loadCurrent's tab 2
        // branch reads it.
        saved[stackKey(2)] = JSONArray().toString(); _ui.update { it.copy(category = category) }; restorePage(); load { account -> repository.library(account, category) }
    }

    fun open(card: MusicCard) {
        // Push the current route onto the back stack before replacing it with the opened card
        val stack = routeStack()
        // An empty route is pushed as "", so popping it later returns to the tab root.
        stack.put(saved.get<String>(routeKey()) ?: "")
        saved[stackKey()] = stack.toString()
        saved[routeKey()] = JSONObject()
            .put("id", card.id)
            .put("title", card.title)
            .put("detail", card.detail)
            .put("cover", card.cover)
            .put("kind", card.kind)
            .toString()
        restorePage(); load { account -> repository.open(account, card) }
    }

    fun receiveMusicLink(raw: String) {
        // Links that don't parse return early and change nothing.
        val mediaId = MusicLinks.query(raw) ?: return
        saved["pendingMusicLink"] = mediaId
        // Incrementing the counter gives observers a new value even when the same link arrives
        // twice.
        _ui.update { it.copy(linkRequest = it.linkRequest + 1) }
        loadCurrent()
    }

    private fun loadCurrent(force: Boolean = false) {
        val link = saved.get<String>("pendingMusicLink")
        // The link is only used once an account exists and login isn't required; until then it
        // stays saved for a later call.
        if (link != null && ui.value.account != null && !ui.value.loginRequired) {
            saved.remove<String>("pendingMusicLink")
            saved["tab"] = 0
            _ui.update { it.copy(tab = 0) }
            open(MusicCard(link, getApplication<Application>().getString(R.string.link_track), "", "", "track-link"))
            return
        }
        // An opened card takes priority over the tab's root content, and force is passed on so
        // refresh reloads it too.
        val route = selectedCard()
        _ui.update { it.copy(detail = route) }
        if (route != null) {
            load { account -> repository.open(account, route, force) }
            return
        }
        when (ui.value.tab) {
            0 -> loadHome(force)
            // If the query is blank, tab 1 loads nothing.
            1 -> searchQuery.takeIf(String::isNotBlank)?.let { q -> load { account -> delay(350); repository.search(account, q, force) } }
            2 -> load(force) { account -> repository.library(account, ui.value.category, force) }
        }
    }

    fun backToTab() {
        // Pop the last route off the back stack and make it current again
        val stack = routeStack().apply {
            // The route is read before it is removed. For example, a stack of ["", cardA] makes
            // cardA current and leaves [""]; an empty stack gives "", the tab root.
            saved[routeKey()] = if (length() > 0) optString(length() - 1) else ""
            if (length() > 0) remove(length() - 1)
        }
        saved[stackKey()] = stack.toString()
        restorePage()
        loadCurrent()
    }

    fun refresh() {
        // Every refresh reloads with force set to true.
        HubConnection.retry()
        repository.refreshArtwork()
        ui.value.account?.let { loadSmartCapabilities(it, true) }
        loadCurrent(true)
    }
}
