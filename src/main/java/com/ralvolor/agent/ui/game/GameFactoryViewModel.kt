/*
 * Holds the state of a game-creation form and turns it into a cloud build. Title and type changes
 * go through scheduleIcons. It waits for a pause and then runs generateIcons, which fetches
 * ICON_COUNT icon variants in parallel and fills each slot of iconOptions as its result arrives.
 * build packs the chosen icon and person photos as SiteImage attachments, writes a prompt that
 * describes them in the same order, starts the build through CloudSessionStore, records the
 * session id in GameLibrary and resets the form. The games list shows only stored sites whose
 * agent id GameLibrary has remembered.
 */
package com.ralvolor.agent.ui.game

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.CloudAgentClient
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.CloudSite
import com.ralvolor.agent.data.GameLibrary
import com.ralvolor.agent.data.SiteImage
import com.ralvolor.agent.data.SiteModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GameFactoryViewModel : ViewModel() {

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _details = MutableStateFlow("")
    val details: StateFlow<String> = _details.asStateFlow()

    private val _type = MutableStateFlow(GameType.TOWER_DEFENSE)
    val type: StateFlow<GameType> = _type.asStateFlow()

    private val _icon = MutableStateFlow<Bitmap?>(null)
    val icon: StateFlow<Bitmap?> = _icon.asStateFlow()

    /**
     * Always two slots. setPerson writes by index, so an index outside 0..1 throws, and resetForm
     * restores both slots to null.
     */
    private val _people = MutableStateFlow<List<Bitmap?>>(listOf(null, null))
    val people: StateFlow<List<Bitmap?>> = _people.asStateFlow()

    /** Icons generated for the current title, and which one is used by the game. */
    private val _iconOptions = MutableStateFlow<List<IconOption>>(emptyList())
    val iconOptions: StateFlow<List<IconOption>> = _iconOptions.asStateFlow()

    /**
     * Null means no generated option is chosen: the icon is either hand-picked or absent.
     */
    private val _selectedIconId = MutableStateFlow<Int?>(null)
    val selectedIconId: StateFlow<Int?> = _selectedIconId.asStateFlow()

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    private val _isStarting = MutableStateFlow(false)
    val isStarting: StateFlow<Boolean> = _isStarting.asStateFlow()

    private val _showBuildOverlay = MutableStateFlow(false)
    val showBuildOverlay: StateFlow<Boolean> = _showBuildOverlay.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Set when a build starts. */
    private val _openSession = MutableStateFlow<AgentSession?>(null)
    val openSession: StateFlow<AgentSession?> = _openSession.asStateFlow()

    /**
     * Holds the pending debounced fetch; cancelling it also cancels any icon requests already
     * running inside generateIcons.
     */
    private var iconJob: Job? = null
    /**
     * The "title|type" key last scheduled, so a repeat of the same key does not restart the timer.
     */
    private var lastIconRequest: String = ""

    /** Model the generated site runs on. */
    var siteModel: SiteModel
        get() = SiteModel.from(Prefs.stringOrNull(MODEL_KEY))
        set(value) = Prefs.put(MODEL_KEY, value.raw)

    /** The games this device has created. */
    val games: StateFlow<List<CloudSite>> = combine(
        CloudSessionStore.sites,
        GameLibrary.agentIds
    ) { sites, known ->
        val ids = known.toSet()
        // The flow starts collecting eagerly at construction, so the list stays current even
        // before the UI observes it.
        sites.filter { it.agentId in ids }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Trimmed title, or a fallback when it is empty. */
    val displayTitle: String get() = _title.value.trim().ifEmpty { "Untitled game" }

    /**
     * A whitespace-only title gives false. build itself checks only isStarting.
     */
    val canBuild: Boolean get() = _title.value.trim().isNotEmpty() && !_isStarting.value

    fun refresh() {
        viewModelScope.launch { CloudSessionStore.refresh(false) }
    }

    fun startCreating() { _isCreating.value = true }
    fun stopCreating() { _isCreating.value = false }

    fun setTitle(value: String, typeLabel: String) {
        _title.value = value
        scheduleIcons(value, typeLabel)
    }

    fun setType(value: GameType, typeLabel: String) {
        _type.value = value
        // Icons are rescheduled because the request key includes the type label.
        scheduleIcons(_title.value, typeLabel)
    }

    fun setDetails(value: String) {
        // Text longer than DESCRIPTION_LIMIT (200,000 characters) is cut, not rejected.
        _details.value = value.take(DESCRIPTION_LIMIT)
    }

    fun setIcon(bitmap: Bitmap?) {
        _icon.value = bitmap
        // A hand-picked image replaces whichever generated icon was selected.
        _selectedIconId.value = null
    }

    fun selectIconOption(option: IconOption) {
        // Slots still loading or already failed have no image and are ignored.
        val image = option.image ?: return
        _icon.value = image
        _selectedIconId.value = option.id
    }

    fun setPerson(index: Int, bitmap: Bitmap?) {
        // A new list is assigned because the StateFlow emits only when the value changes.
        _people.value = _people.value.toMutableList().also { it[index] = bitmap }
    }

    fun dismissOverlay() { _showBuildOverlay.value = false }

    fun clearOpenSession() { _openSession.value = null }

    fun clearError() { _errorMessage.value = null }

    /**
     * Debounced icon generation - never one request per keystroke. Nothing is
     * fetched until the title is meaningful, and a half-typed word still pending
     * when the user moves on is simply discarded.
     */
    private fun scheduleIcons(rawTitle: String, typeLabel: String) {
        val title = rawTitle.trim()
        // A trimmed title such as "ab" (2 < 3) cancels any pending fetch and clears the options
        // instead of requesting icons; the same title typed again then fetches anew.
        if (title.length < MIN_TITLE_LENGTH) {
            iconJob?.cancel()
            _iconOptions.value = emptyList()
            lastIconRequest = ""
            return
        }

        // For example, "Dragon Run|Tower defense". The same title under another type is a new
        // request.
        val key = "$title|$typeLabel"
        if (key == lastIconRequest) return
        lastIconRequest = key

        // Each change within 900 ms cancels the previous timer, so only the last title after a
        // pause reaches generateIcons.
        iconJob?.cancel()
        iconJob = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            generateIcons(title, typeLabel)
        }
    }

    private suspend fun generateIcons(title: String, typeLabel: String) {
        // Four empty placeholders with ids 0 to 3 appear at once. The current icon is left as it
        // is, even if it came from the old options.
        _iconOptions.value = List(ICON_COUNT) { IconOption(id = it) }
        _selectedIconId.value = null

        coroutineScope {
            (0 until ICON_COUNT).map { variant ->
                async {
                    // Any failure becomes a null image, which marks that slot as failed instead of
                    // aborting the other variants.
                    val image = runCatching {
                        CloudAgentClient.icon(title, typeLabel, variant)
                    }.getOrNull()
                    // The slot is found by id, and a missing slot simply drops the result.
                    _iconOptions.value = _iconOptions.value.toMutableList().also { options ->
                        val index = options.indexOfFirst { it.id == variant }
                        if (index >= 0) options[index] = options[index].copy(image = image, failed = image == null)
                    }
                }
            }.awaitAll()
        }
    }

    /** Start the build. */
    fun build(typeLabel: String) {
        // Ignores repeated taps while a build is still starting.
        if (_isStarting.value) return
        viewModelScope.launch {
            _errorMessage.value = null
            _isStarting.value = true
            _showBuildOverlay.value = true
            try {
                // Image and description are paired, so when SiteImage.from returns null both are
                // dropped and the prompt numbering still matches the attachments.
                val images = buildList {
                    _icon.value?.let { bitmap ->
                        SiteImage.from(bitmap)?.let {
                            add(it to "The game's icon. Use it on the title screen and as the page favicon.")
                        }
                    }
                    // Numbering counts only filled slots, so a photo in the second slot alone
                    // becomes character 1.
                    _people.value.filterNotNull().forEachIndexed { index, bitmap ->
                        SiteImage.from(bitmap)?.let {
                            add(it to "A photo of a person. Cut the face out and make them character ${index + 1} in the game.")
                        }
                    }
                }

                // The descriptions go into the prompt in the same order as the images passed to
                // startBuild.
                val prompt = prompt(typeLabel, images.map { it.second })
                val session = CloudSessionStore.startBuild(
                    prompt = prompt,
                    explicitTitle = displayTitle,
                    model = siteModel,
                    images = images.map { it.first }
                )
                // Remembering the id is what lets the new site appear in games.
                GameLibrary.remember(session.id)
                _openSession.value = session
                // The form is reset only on success; after a failure the user's input stays for a
                // retry.
                resetForm()
            } catch (error: Throwable) {
                _errorMessage.value = error.message ?: "The build could not be started."
            } finally {
                // Both flags are cleared whether the start succeeded or threw.
                _isStarting.value = false
                _showBuildOverlay.value = false
            }
        }
    }

    private fun resetForm() {
        _icon.value = null
        _people.value = listOf(null, null)
        _title.value = ""
        _details.value = ""
        _type.value = GameType.TOWER_DEFENSE
        _iconOptions.value = emptyList()
        _selectedIconId.value = null
        // Clearing the key lets the same title fetch icons again in the next form.
        lastIconRequest = ""
        iconJob?.cancel()
        _isCreating.value = false
    }

    /**
     * The last rule line uses append, so the prompt has no trailing newline when there are no
     * images. With images, the two appendLine calls leave one blank line before the numbered list,
     * for example "1. The game's icon…" then "2. A photo of a person…".
     */
    private fun prompt(typeLabel: String, images: List<String>): String = buildString {
        appendLine("Build a playable browser game called \"$displayTitle\".")
        appendLine()
        appendLine("Game type: $typeLabel")
        val story = _details.value.trim()
        if (story.isNotEmpty()) {
            appendLine()
            appendLine("What it should be:")
            appendLine(story)
        }
        appendLine()
        appendLine("Build it as a single self-contained HTML page:")
        appendLine("- All CSS, JavaScript and assets inline. No external files, no build step, no network requests while it runs.")
        appendLine("- Playable on a phone with touch controls and on a desktop with a keyboard.")
        appendLine("- Open on a short title screen, keep a visible score, and offer a restart.")
        append("- Embed every attached image directly in the page as a base64 data URI.")
        if (images.isNotEmpty()) {
            appendLine()
            appendLine()
            append("Attached images, in order:")
            images.forEachIndexed { index, description -> append("\n${index + 1}. $description") }
        }
    }

    companion object {
        /**
         * The maximum length setDetails keeps.
         */
        const val DESCRIPTION_LIMIT = 200_000
        const val ICON_COUNT = 4

        private const val DEBOUNCE_MS = 900L
        /**
         * Compared against the trimmed title.
         */
        private const val MIN_TITLE_LENGTH = 3
        /**
         * Prefs key under which siteModel stores its raw value.
         */
        private const val MODEL_KEY = "this_device_model"
    }
}
