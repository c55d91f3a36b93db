package br.com.telsavia.louvorcifrado

/**
 * Private to this file; keeps the text before and after the chord.
 */
private data class ParsedChord(val prefix: String, val chord: String, val suffix: String)
