/*
 * Holds an optional revision and optional conflicting remote state, both null by default.
 */
package br.com.telsavia.louvorcifrado

data class PushResult(val revision: Int? = null, val conflict: RemoteState? = null)
