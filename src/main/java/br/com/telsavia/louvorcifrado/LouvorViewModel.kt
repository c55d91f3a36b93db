package br.com.telsavia.louvorcifrado

private fun mergePayload(local: SyncPayload, remote: SyncPayload): SyncPayload {
    // Songs on both sides keep the newer version and the latest open time; remote-only songs are appended
    val mergedSongs = remote.songs.associateBy { it.id }.toMutableMap().let { remoteSongs ->
        local.songs.map { localSong ->
            remoteSongs.remove(localSong.id)?.let { remoteSong ->
                val newest = if (remoteSong.updatedAt > localSong.updatedAt) remoteSong else localSong
                // The later open time of either side wins; null only if both are null.
                newest.copy(lastOpenedAt = listOfNotNull(localSong.lastOpenedAt, remoteSong.lastOpenedAt).maxOrNull())
            } ?: localSong
        } + remoteSongs.values
    }
    // Remote settings win only when strictly newer, so a tie keeps local; songs also keep local on
    // equal updatedAt.
    val useRemoteSettings = remote.settingsUpdatedAt > local.settingsUpdatedAt
    return SyncPayload(
        songs = mergedSongs,
        settings = if (useRemoteSettings) remote.settings else local.settings,
        settingsUpdatedAt = if (useRemoteSettings) remote.settingsUpdatedAt else local.settingsUpdatedAt
    )
}
