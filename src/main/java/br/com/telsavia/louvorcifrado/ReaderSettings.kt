/*
 * Holds reader display preferences, each with a default, so ReaderSettings() gives a full set.
 */
package br.com.telsavia.louvorcifrado

data class ReaderSettings(
    val fontSize: Int = 23,
    val scrollSpeed: Int = 2,
    val lyricsOnly: Boolean = false,
    val instrument: ReaderInstrument = ReaderInstrument.OFF,
    val theme: String = "light",
    val locale: String = "pt-BR"
)
