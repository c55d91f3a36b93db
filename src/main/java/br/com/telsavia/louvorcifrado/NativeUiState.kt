/*
 * Holds one immutable snapshot of screen state, covering sign-in, repertoire and song view,
 * editor, catalog, release notes and update flags.
 */
package br.com.telsavia.louvorcifrado

data class NativeUiState(
    val checkingAuth: Boolean = true,
    val authenticated: Boolean = false,
    val user: NativeUser? = null,
    val loading: Boolean = false,
    val repertoireLoading: Boolean = false,
    val payload: SyncPayload? = null,
    val activeSongId: String? = null,
    val semitones: Int = 0,
    val autoScrolling: Boolean = false,
    val selectedChord: String? = null,
    val editorDraft: SongDraft? = null,
    val importing: Boolean = false,
    val saving: Boolean = false,
    val releases: List<ReleaseNote>? = null,
    val catalog: List<CatalogHymn>? = null,
    val catalogLoading: Boolean = false,
    val update: AppVersion? = null,
    val updateInstalling: Boolean = false,
    val syncPending: Boolean = false,
    val error: String? = null
) {
    /**
     * Picks the song whose id matches activeSongId, falling back to the first song when nothing
     * matches or the id is null; null when there is no payload or no songs.
     */
    val activeSong: NativeSong?
        get() = payload?.songs?.firstOrNull { it.id == activeSongId } ?: payload?.songs?.firstOrNull()
}
