/*
 * Value type pairing a list of fret numbers with a base fret that defaults to 1.
 */
package br.com.telsavia.louvorcifrado

internal data class GuitarShape(val frets: List<Int>, val baseFret: Int = 1)
