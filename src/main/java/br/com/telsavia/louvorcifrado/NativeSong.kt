/*
 * Song record read by NativeJson.parseSong; the source fields and lastOpenedAt are null when
 * absent, and timestamps are kept as strings.
 */
package br.com.telsavia.louvorcifrado

data class NativeSong(
    val id: String,
    val title: String,
    val artist: String,
    val originalKey: String,
    val body: String,
    val sourceUrl: String? = null,
    val sourceLabel: String? = null,
    val faithPolicyAccepted: Boolean = true,
    val createdAt: String,
    val updatedAt: String,
    val favorite: Boolean = false,
    val lastOpenedAt: String? = null,
)
