/*
 * Describes one released version with its publish time and note lines.
 */
package br.com.telsavia.louvorcifrado

data class ReleaseNote(
    val versionCode: Int,
    val versionName: String,
    val publishedAt: String,
    val notes: List<String>
)
