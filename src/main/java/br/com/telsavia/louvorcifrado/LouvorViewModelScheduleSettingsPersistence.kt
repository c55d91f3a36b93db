package br.com.telsavia.louvorcifrado

import kotlinx.coroutines.delay

/**
 * Debounced write: each call waits 160 ms, and only the latest sequence persists.
 */
private suspend fun LouvorViewModel.scheduleSettingsPersistence(sequence: Long) {
    delay(160L)
    // Persist only if no newer mutation happened during the debounce
    if (sequence == mutationSequence) persistLatest(sequence)
}
