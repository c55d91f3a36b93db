/*
 * Holds editable song fields, with defaults that give a blank new draft a starter body.
 */
package br.com.telsavia.louvorcifrado

data class SongDraft(
    val id: String? = null,
    val title: String = "",
    val artist: String = "",
    val originalKey: String = "C",
    val body: String = "[Verso 1]\nC\n",
    val sourceUrl: String? = null,
    val sourceLabel: String? = null,
    val faithPolicyAccepted: Boolean = false
)
