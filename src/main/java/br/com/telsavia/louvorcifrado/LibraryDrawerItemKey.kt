/*
 * Maps a list index to the key songKey gives its song.
 */
package br.com.telsavia.louvorcifrado

class LibraryDrawerItemKey(
    val songKey: (NativeSong) -> Any,
    val items: List<NativeSong>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = songKey(items[index])
}
