/*
 * Gives every song a null content type, so all share one.
 */
package br.com.telsavia.louvorcifrado

object LibraryDrawerDefaultContentType : (NativeSong) -> Nothing? {
    override fun invoke(ignored: NativeSong): Nothing? = null
}
