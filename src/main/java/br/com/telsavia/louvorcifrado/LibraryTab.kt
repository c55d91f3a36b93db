/*
 * Three fixed choices, RECENTS, FAVORITES and ALL, for selecting a library list.
 */
package br.com.telsavia.louvorcifrado

internal enum class LibraryTab { RECENTS, FAVORITES, ALL }
