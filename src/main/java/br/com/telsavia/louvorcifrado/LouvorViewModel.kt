/*
 * Keeps the whole screen state in one StateFlow and turns each user action into a copy of it, then
 * syncs the song repertoire and reader settings with a server through NativeApi. Construction runs
 * authenticate, which on success loads or creates the repertoire, records its revision, then
 * starts the revision watcher, the update check and the pending-import check. Each local edit
 * takes the next mutationSequence and calls persistLatest, which pushes under syncMutex and
 * resolves conflicts with mergePayload. refreshRemote pulls and merges under the same mutex, so a
 * push and a pull never overlap.
 */
package br.com.telsavia.louvorcifrado

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local order wins: with local songs A,B and remote B,C the result is A, merged B, then C. The
 * updatedAt values are compared as strings, and a tie keeps the local copy.
 */
internal fun mergePayload(local: SyncPayload, remote: SyncPayload): SyncPayload {
    // Songs on both sides keep the newer version and the latest open time; remote-only songs are appended
    val mergedSongs = remote.songs.associateBy { it.id }.toMutableMap().let { remoteSongs ->
        local.songs.map { localSong ->
            remoteSongs.remove(localSong.id)?.let { remoteSong ->
                val newest = if (remoteSong.updatedAt > localSong.updatedAt) remoteSong else localSong
                // Takes the larger of the two non-null open times, or null when both are null, so
                // the read time survives even when the other side's edit wins.
                newest.copy(lastOpenedAt = listOfNotNull(localSong.lastOpenedAt, remoteSong.lastOpenedAt).maxOrNull())
            } ?: localSong
        } + remoteSongs.values
    }
    // Strictly greater, so equal settings timestamps keep the local settings.
    val useRemoteSettings = remote.settingsUpdatedAt > local.settingsUpdatedAt
    return SyncPayload(
        songs = mergedSongs,
        settings = if (useRemoteSettings) remote.settings else local.settings,
        settingsUpdatedAt = if (useRemoteSettings) remote.settingsUpdatedAt else local.settingsUpdatedAt
    )
}

class LouvorViewModel(application: Application) : AndroidViewModel(application) {
    private val api = NativeApi(application)
    private val syncMutex = Mutex()
    private val _state = MutableStateFlow(NativeUiState())
    val state: StateFlow<NativeUiState> = _state.asStateFlow()
    /**
     * Last server revision this client knows; every push sends it, and successful pushes,
     * conflicts and pulls update it. logout resets it to 0.
     */
    private var revision = 0
    /**
     * At most one watch loop runs; startWatcher cancels the previous one and logout cancels it
     * too.
     */
    private var watcher: Job? = null
    /**
     * Grows by one for each local change that needs saving; persistLatest compares its argument
     * with this field to decide whether its call is still the newest. Internal so code in this
     * module can read it.
     */
    internal var mutationSequence = 0L
    /**
     * Id of the auto-detected import now shown in the editor; while set, consumePendingDetection
     * starts no other, and it is acknowledged when the editor closes or a save succeeds.
     */
    private var pendingDetectionId: String? = null

    init {
        // With no stored token this only resets to the logged-out state, without any network call.
        authenticate()
    }

    fun prepareLoginUrl(): String {
        // The verifier is kept on api so handleAuthCallback can pair it with the returned code; a
        // second call replaces it, so only the last prepared URL can complete.
        val (url, verifier) = api.prepareAuthorization()
        api.pendingVerifier = verifier
        return url
    }

    fun handleAuthCallback(uri: Uri?) {
        val code = uri?.getQueryParameter("code")
        val verifier = api.pendingVerifier
        // Cleared before validation, so each callback can be used once whether it succeeds or not.
        api.pendingVerifier = null
        if (code.isNullOrBlank() || verifier.isNullOrBlank()) {
            setError(currentLabels().loginFailed)
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                api.token = api.exchangeCode(code, verifier)
                // Re-runs the full sign-in path, which also loads the repertoire with the new
                // token.
                authenticate()
            } catch (e: Exception) {
                api.token = null
                _state.value = _state.value.copy(
                    loading = false,
                    authenticated = false,
                    error = currentLabels().loginFailed
                )
            }
        }
    }

    fun retry() = authenticate()

    fun onAppResumed() {
        if (_state.value.authenticated) {
            refreshRemote()
            consumePendingDetection()
        }
    }

    fun selectSong(id: String) {
        val currentPayload = _state.value.payload ?: return
        val timestamp = Instant.now().toString()
        val payload = currentPayload.copy(
            songs = currentPayload.songs.map { song ->
                if (song.id == id) song.copy(lastOpenedAt = timestamp) else song
            }
        )
        // Reserves a slot now; if another change takes a later slot within the 220 ms pause, this
        // persist returns early and the later one saves both.
        val sequence = ++mutationSequence
        _state.value = _state.value.copy(
            activeSongId = id,
            payload = payload,
            semitones = 0,
            autoScrolling = false,
            selectedChord = null
        )
        // Persist the read timestamp quietly after a short pause.
        viewModelScope.launch {
            delay(220)
            persistLatest(sequence, silent = true)
        }
    }

    fun changeFont(delta: Int) = updateSettings {
        // Clamped, so 36 + 4 gives 38 and 18 - 4 gives 16.
        it.copy(fontSize = (it.fontSize + delta).coerceIn(16, 38))
    }

    fun changeScrollSpeed(value: Int) = updateSettings {
        it.copy(scrollSpeed = value.coerceIn(1, 5))
    }
    fun toggleLyrics() = updateSettings { it.copy(lyricsOnly = !it.lyricsOnly) }
    fun toggleTheme() = updateSettings {
        // Any theme value other than "dark", including unknown ones, becomes "dark".
        it.copy(theme = if (it.theme == "dark") "light" else "dark")
    }
    fun setLocale(locale: String) = updateSettings { it.copy(locale = locale) }
    fun toggleInstrument(instrument: ReaderInstrument) = updateSettings {
        // Picking the instrument already shown switches it OFF; picking another switches to it.
        it.copy(instrument = if (it.instrument == instrument) ReaderInstrument.OFF else instrument)
    }
    fun transpose(delta: Int) {
        // Clamped instead of wrapping, so 10 + 3 stays 11; transposition lives only in UI state
        // and is never persisted.
        _state.value = _state.value.copy(
            semitones = (_state.value.semitones + delta).coerceIn(-11, 11),
            selectedChord = null
        )
    }

    fun toggleAutoScroll() {
        _state.value = _state.value.copy(autoScrolling = !_state.value.autoScrolling)
    }

    fun stopAutoScroll() {
        if (_state.value.autoScrolling) {
            _state.value = _state.value.copy(autoScrolling = false)
        }
    }

    fun selectChord(chord: String) {
        val payload = _state.value.payload ?: return
        val settings = payload.settings
        // A chord picked while no instrument is shown forces GUITAR so its shape can appear, and
        // stamps the settings so this change wins mergePayload.
        val shouldReveal = settings.instrument == ReaderInstrument.OFF
        _state.value = _state.value.copy(
            selectedChord = chord,
            payload = if (shouldReveal) {
                payload.copy(
                    settings = settings.copy(instrument = ReaderInstrument.GUITAR),
                    settingsUpdatedAt = Instant.now().toString()
                )
            } else payload
        )
        if (shouldReveal) scheduleSettingsPersistence()
    }

    fun toggleFavorite() {
        _state.value.activeSong?.id?.let { toggleFavorite(it) }
    }

    fun toggleFavorite(id: String) {
        val currentPayload = _state.value.payload ?: return
        // Unknown ids are ignored without taking a sequence slot.
        if (currentPayload.songs.none { it.id == id }) return
        val timestamp = Instant.now().toString()
        val payload = currentPayload.copy(
            songs = currentPayload.songs.map { song ->
                if (song.id == id) {
                    // Bumping updatedAt makes this version win mergePayload against older remote
                    // copies.
                    song.copy(updatedAt = timestamp, favorite = !song.favorite)
                } else song
            }
        )
        val sequence = ++mutationSequence
        _state.value = _state.value.copy(payload = payload)
        viewModelScope.launch { persistLatest(sequence) }
    }
    fun openNewSong() {
        _state.value = _state.value.copy(editorDraft = SongDraft(), error = null)
    }

    fun openEditor() {
        val song = _state.value.activeSong ?: return
        // The draft keeps the song id, so saveSong replaces this song instead of inserting a new
        // one.
        _state.value = _state.value.copy(
            editorDraft = SongDraft(
                id = song.id,
                title = song.title,
                artist = song.artist,
                originalKey = song.originalKey,
                body = song.body,
                sourceUrl = song.sourceUrl,
                sourceLabel = song.sourceLabel,
                faithPolicyAccepted = song.faithPolicyAccepted
            ),
            error = null
        )
    }

    fun closeEditor() {
        // Acknowledges any auto-detected import before clearing the id, so consumePendingDetection
        // may pick up the next entry.
        pendingDetectionId?.let(CifraClubAutoImportStore::acknowledge)
        pendingDetectionId = null
        _state.value = _state.value.copy(editorDraft = null, saving = false)
    }

    fun importCifra(url: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(importing = true, error = null)
            try {
                // Trims the URL; the false flag differs from the true passed in
                // consumePendingDetection. On failure no editor opens.
                val draft = api.importCifra(url.trim(), false)
                _state.value = _state.value.copy(importing = false, editorDraft = draft)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    importing = false,
                    error = currentLabels().importFailed
                )
            }
        }
    }

    fun saveSong(draft: SongDraft) {
        val currentPayload = _state.value.payload ?: return
        // Invalid drafts are dropped silently, with no error set, so the UI must enforce these
        // rules itself.
        if (draft.title.isBlank() || draft.body.isBlank() || !draft.faithPolicyAccepted) return
        val timestamp = Instant.now().toString()
        // A draft without an id gets a random UUID and is treated as a new song.
        val id = draft.id ?: UUID.randomUUID().toString()
        val existing = currentPayload.songs.firstOrNull { it.id == id }
        // Blank artist falls back to the localized unknownArtist, blank key to "C", and carriage
        // returns are removed; createdAt, favorite and lastOpenedAt carry over from an existing
        // song.
        val song = NativeSong(
            id = id,
            title = draft.title.trim(),
            artist = draft.artist.trim().ifBlank { labels(currentPayload.settings.locale).unknownArtist },
            originalKey = draft.originalKey.trim().ifBlank { "C" },
            body = draft.body.replace("\r", "").trim(),
            sourceUrl = draft.sourceUrl,
            sourceLabel = draft.sourceLabel,
            faithPolicyAccepted = true,
            createdAt = existing?.createdAt ?: timestamp,
            updatedAt = timestamp,
            favorite = existing?.favorite ?: false,
            lastOpenedAt = existing?.lastOpenedAt
        )
        // New songs are put first; edits keep their position.
        val songs = if (existing == null) listOf(song) + currentPayload.songs
            else currentPayload.songs.map { if (it.id == id) song else it }
        val sequence = ++mutationSequence
        _state.value = _state.value.copy(
            payload = currentPayload.copy(songs = songs),
            activeSongId = id,
            saving = true,
            error = null
        )
        viewModelScope.launch {
            // The editor closes only when persistLatest returns true, which includes the early
            // return when a newer change superseded this one. On failure it stays open with saving
            // cleared.
            val saved = persistLatest(sequence)
            _state.value = if (saved) {
                pendingDetectionId?.let(CifraClubAutoImportStore::acknowledge)
                pendingDetectionId = null
                _state.value.copy(
                    semitones = 0,
                    selectedChord = null,
                    saving = false,
                    editorDraft = null
                )
            } else _state.value.copy(saving = false)
        }
    }

    fun loadReleases() {
        viewModelScope.launch {
            try {
                _state.value = _state.value.copy(releases = api.releases(), error = null)
            } catch (e: Exception) {
                setError(currentLabels().releasesUnavailable)
            }
        }
    }

    fun closeReleases() {
        _state.value = _state.value.copy(releases = null)
    }

    fun loadCatalog() {
        // The catalog is fetched once and reused until closeCatalog clears it, so reopening after
        // closing fetches again.
        if (_state.value.catalog != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(catalogLoading = true, error = null)
            try {
                _state.value = _state.value.copy(catalog = api.catalog(), catalogLoading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(catalogLoading = false)
                setError(currentLabels().catalogUnavailable)
            }
        }
    }

    fun closeCatalog() {
        _state.value = _state.value.copy(catalog = null, catalogLoading = false)
    }

    fun chooseCatalogHymn(hymn: CatalogHymn) {
        // Used as both artist and sourceLabel; hymnal "H" with number 12 gives "H nº 12". The
        // draft has no id, so saving adds a new song.
        val hymnal = "${hymn.hymnal} nº ${hymn.number}"
        _state.value = _state.value.copy(
            catalog = null,
            editorDraft = SongDraft(
                title = hymn.title,
                artist = hymnal,
                originalKey = "C",
                sourceLabel = hymnal,
                body = hymn.body,
                faithPolicyAccepted = true
            )
        )
    }

    fun logout() {
        viewModelScope.launch {
            try {
                // A failed server logout still clears the token locally; the full state reset
                // below also drops the payload.
                api.logout()
            } catch (e: Exception) {
                api.token = null
            }
            watcher?.cancel()
            revision = 0
            _state.value = NativeUiState(checkingAuth = false, loading = false)
        }
    }

    fun dismissError() {
        _state.value = _state.value.copy(error = null)
    }

    fun retryPendingChanges() {
        // Only acts after a failed, non-silent save set syncPending; a fresh sequence makes this
        // push the newest.
        if (_state.value.payload == null || !_state.value.authenticated || !_state.value.syncPending) return
        val sequence = ++mutationSequence
        _state.value = _state.value.copy(error = null)
        viewModelScope.launch { persistLatest(sequence) }
    }

    fun beginUpdateInstall(): Boolean {
        // Guards against starting a second install while one runs; the caller must later call
        // finishUpdateInstall to release it.
        if (_state.value.updateInstalling) return false
        _state.value = _state.value.copy(updateInstalling = true, error = null)
        return true
    }

    fun finishUpdateInstall(failure: NativeUpdateFailure?) {
        val locale = _state.value.payload?.settings?.locale ?: "pt-BR"
        val labels = labels(locale)
        // A null failure clears any error message; locale falls back to "pt-BR" without a payload.
        val message = when (failure) {
            null -> null
            NativeUpdateFailure.PERMISSION_REQUIRED -> labels.updatePermissionRequired
            NativeUpdateFailure.DOWNLOAD_FAILED -> labels.updateDownloadFailed
        }
        _state.value = _state.value.copy(updateInstalling = false, error = message)
    }

    private fun authenticate() {
        viewModelScope.launch {
            // Stays loading until the token is checked; a missing token, a null user, 401 or 403
            // all reset to a fresh logged-out state.
            _state.value = _state.value.copy(checkingAuth = false, loading = true, error = null)
            if (api.token.isNullOrBlank()) {
                _state.value = NativeUiState(checkingAuth = false, loading = false)
                return@launch
            }
            try {
                val user = api.authState()
                if (user == null) {
                    api.token = null
                    _state.value = NativeUiState(checkingAuth = false, loading = false)
                    return@launch
                }
                _state.value = _state.value.copy(
                    loading = false,
                    authenticated = true,
                    user = user,
                    repertoireLoading = true
                )
                loadRepertoire()
            } catch (exception: NativeApiException) {
                // Both codes drop the token, but only 403 shows accessDenied; 401 returns quietly
                // to login.
                if (exception.status == 401 || exception.status == 403) {
                    api.token = null
                    _state.value = NativeUiState(
                        checkingAuth = false,
                        loading = false,
                        error = if (exception.status == 403) currentLabels().accessDenied else null
                    )
                } else {
                    // Other failures keep the token and current state so retry can try again.
                    _state.value = _state.value.copy(
                        loading = false,
                        error = currentLabels().authUnavailable
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = currentLabels().authUnavailable
                )
            }
        }
    }

    private suspend fun loadRepertoire() {
        try {
            // A null load means there is no repertoire yet, so an empty one is created and its
            // revision adopted.
            val result = api.loadRepertoire() ?: api.createRepertoire(SyncPayload())
            revision = result.revision
            _state.value = _state.value.copy(
                repertoireLoading = false,
                payload = result.payload,
                activeSongId = _state.value.activeSongId ?: result.payload.songs.firstOrNull()?.id,
                error = null
            )
            // Runs after revision and payload are set, since the watcher compares against revision
            // and the detection check needs a loaded session.
            startWatcher()
            checkForUpdate()
            consumePendingDetection()
        } catch (e: Exception) {
            _state.value = _state.value.copy(
                repertoireLoading = false,
                error = currentLabels().repertoireUnavailable
            )
        }
    }

    private fun updateSettings(change: (ReaderSettings) -> ReaderSettings) {
        val currentPayload = _state.value.payload ?: return
        _state.value = _state.value.copy(
            payload = currentPayload.copy(settings = change(currentPayload.settings), settingsUpdatedAt = Instant.now().toString())
        )
        scheduleSettingsPersistence()
    }

    private fun scheduleSettingsPersistence() {
        // Reserve the ordering slot before entering the debounce window. The
        // coroutine itself persists only the latest reservation.
        val sequence = ++mutationSequence
        viewModelScope.launch {
            // Only the last of several quick settings changes pushes; earlier ones hit the early
            // return in persistLatest.
            delay(350)
            persistLatest(sequence, silent = true)
        }
    }

    internal suspend fun persistLatest(
        mutationSequence: Long,
        silent: Boolean = false
    ): Boolean {
        // The parameter shadows the field: this.mutationSequence is the latest slot. Pushes up to
        // 3 times; each conflict merges the current candidate with the server copy and retries at
        // its revision.
        return syncMutex.withLock {
            // A newer mutation has already been serialized. Its request saves the most
            // recently acknowledged local state, including this older mutation. Do not
            // mark the latest active workspace as failed for this early return.
            if (mutationSequence < this.mutationSequence) return true
            // Read inside the lock, so the candidate includes every change made up to now.
            var candidate = _state.value.payload ?: return false
            var attempt = 0
            try {
                var knownRevision = revision
                while (attempt < 3) {
                    val result = api.pushRepertoire(knownRevision, candidate)
                    // A returned revision means the server accepted the push; only the newest
                    // caller writes the pushed payload back.
                    result.revision?.let {
                        revision = it
                        if (mutationSequence == this.mutationSequence) {
                            _state.value = _state.value.copy(
                                payload = candidate,
                                syncPending = false,
                                error = null
                            )
                        }
                        return true
                    }
                    // When neither revision nor conflict comes back, the same candidate is retried
                    // and the attempt still counts.
                    result.conflict?.let { latest ->
                        knownRevision = latest.revision
                        candidate = mergePayload(candidate, latest.payload)
                    }
                    attempt += 1
                }
                // After 3 conflicting attempts this throws; the catch below replaces its message
                // with changePending.
                throw NativeApiException(currentLabels().syncConflict)
            } catch (e: Exception) {
                // Silent pushes (song opens and settings) and superseded ones never show an error
                // or mark syncPending.
                if (!silent && mutationSequence == this.mutationSequence) {
                    _state.value = _state.value.copy(
                        error = currentLabels().changePending,
                        syncPending = true
                    )
                }
            }
            return false
        }
    }

    private fun refreshRemote() {
        // Pulls with the known revision; a null result or a failure leaves local state unchanged.
        if (!_state.value.authenticated || _state.value.payload == null) return
        viewModelScope.launch {
            var shouldPersist = false
            syncMutex.withLock {
                try {
                    val remote = api.loadRepertoire(revision) ?: return@withLock
                    val local = _state.value.payload ?: return@withLock
                    val merged = mergePayload(local, remote.payload)
                    revision = remote.revision
                    _state.value = _state.value.copy(payload = merged, error = null)
                    // A merge that differs from the server copy means local changes exist that the
                    // server lacks.
                    shouldPersist = merged != remote.payload
                } catch (e: Exception) {
                    // Keep the local state when the pull fails.
                }
            }
            // Send the merged document back when it differs from the remote one.
            // persistLatest takes the mutex itself, so it runs after the lock is
            // released.
            if (shouldPersist) persistLatest(++mutationSequence)
        }
    }

    private fun startWatcher() {
        watcher?.cancel()
        watcher = viewModelScope.launch {
            // Loops until authenticated turns false, waiting 1.5 s after each return or failure of
            // watchRevisions; logout also cancels it.
            while (_state.value.authenticated) {
                try {
                    api.watchRevisions { remote ->
                        if (remote > revision) refreshRemote()
                    }
                    delay(1_500)
                } catch (e: Exception) {
                    delay(1_500)
                }
            }
        }
    }

    private fun checkForUpdate() {
        viewModelScope.launch {
            try {
                val release = api.appVersion()
                // Failures are ignored; update is set only when the server's versionCode is higher
                // than this build's.
                if (release.versionCode > BuildConfig.VERSION_CODE) {
                    _state.value = _state.value.copy(update = release)
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun consumePendingDetection() {
        // Skips while an editor is open, while a detection is already being handled, or while
        // logged out.
        if (_state.value.editorDraft != null || pendingDetectionId != null || !_state.value.authenticated) return
        // Reads only the first pending entry; optString yields "" for missing keys, which the
        // blank checks below catch.
        val detection = CifraClubAutoImportStore.pending().optJSONObject(0)?.let {
            PendingDetection(
                id = it.optString("id"),
                sourceUrl = it.optString("sourceUrl"),
                title = it.optString("title").takeIf(String::isNotBlank),
                artist = it.optString("artist").takeIf(String::isNotBlank)
            )
        }
        if (detection == null || detection.id.isBlank() || detection.sourceUrl.isBlank()) return
        pendingDetectionId = detection.id
        viewModelScope.launch {
            _state.value = _state.value.copy(importing = true, error = null)
            try {
                val imported = api.importCifra(detection.sourceUrl, true)
                _state.value = _state.value.copy(
                    importing = false,
                    editorDraft = imported.copy(
                        title = imported.title.ifBlank { detection.title.orEmpty() },
                        artist = imported.artist.ifBlank { detection.artist.orEmpty() },
                        faithPolicyAccepted = false
                    )
                )
            } catch (e: Exception) {
                // A failed import is acknowledged and cleared so the next check can move on to
                // another entry.
                CifraClubAutoImportStore.acknowledge(detection.id)
                pendingDetectionId = null
                _state.value = _state.value.copy(
                    importing = false,
                    error = currentLabels().detectedImportFailed
                )
            }
        }
    }

    private fun setError(message: String) {
        _state.value = _state.value.copy(error = message)
    }

    /**
     * Falls back to "pt-BR" labels when no payload is loaded, as before login.
     */
    private fun currentLabels() = labels(_state.value.payload?.settings?.locale ?: "pt-BR")
}
