/*
 * Maps a list index to its song's type through contentType.
 */
package br.com.telsavia.louvorcifrado

class LibraryDrawerItemContentType(
    val contentType: (NativeSong) -> Any?,
    val items: List<NativeSong>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
