/*
 * Maps reader instrument choices to and from their string wire values.
 */
package br.com.telsavia.louvorcifrado

enum class ReaderInstrument(val wireValue: String) {
    OFF("off"),
    GUITAR("guitar"),
    KEYBOARD("keyboard");

    companion object {
        /**
         * Any string that matches no entry's wireValue falls back to OFF.
         */
        fun fromWire(value: String): ReaderInstrument =
            entries.firstOrNull { it.wireValue == value } ?: OFF
    }
}
