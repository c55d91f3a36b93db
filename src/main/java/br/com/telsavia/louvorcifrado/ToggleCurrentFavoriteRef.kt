/*
 * Forwards each call to the view model's no-argument toggleFavorite overload.
 */
package br.com.telsavia.louvorcifrado

internal class ToggleCurrentFavoriteRef(private val viewModel: LouvorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite()
    }
}
