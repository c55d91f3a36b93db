/*
 * Immutable value that pairs a numeric version code and its name with a list of note lines.
 */
package br.com.telsavia.louvorcifrado

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val notes: List<String>,
)
