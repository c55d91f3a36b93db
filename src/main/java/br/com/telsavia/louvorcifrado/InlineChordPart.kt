/*
 * Value type pairing a text fragment with an optional chord, null when absent.
 */
package br.com.telsavia.louvorcifrado

data class InlineChordPart(val text: String, val chord: String? = null)
