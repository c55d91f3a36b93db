/*
 * Bundles songs and reader settings with the settings timestamp, which defaults to the epoch.
 */
package br.com.telsavia.louvorcifrado

data class SyncPayload(
    val songs: List<NativeSong> = emptyList(),
    val settings: ReaderSettings = ReaderSettings(),
    val settingsUpdatedAt: String = "1970-01-01T00:00:00.000Z"
)
