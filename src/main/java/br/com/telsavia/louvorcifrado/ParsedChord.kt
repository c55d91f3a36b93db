package br.com.telsavia.louvorcifrado

/**
 * Keeps the text before and after the chord.
 */
internal data class ParsedChord(val prefix: String, val chord: String, val suffix: String)
