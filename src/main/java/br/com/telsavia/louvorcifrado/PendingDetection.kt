/*
 * Pairs a detection id with its source URL and optional title and artist.
 */
package br.com.telsavia.louvorcifrado

data class PendingDetection(
    val id: String,
    val sourceUrl: String,
    val title: String?,
    val artist: String?
)
