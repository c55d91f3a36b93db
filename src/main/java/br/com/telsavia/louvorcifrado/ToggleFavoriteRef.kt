/*
 * Passes each received id string to the view model's toggleFavorite overload.
 */
package br.com.telsavia.louvorcifrado

internal class ToggleFavoriteRef(private val viewModel: LouvorViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.toggleFavorite(id)
    }
}
