/*
 * Pairs a sync payload with the revision number that comes with it.
 */
package br.com.telsavia.louvorcifrado

data class RemoteState(
    val revision: Int,
    val payload: SyncPayload
)
