/*
 * Callback object that clears the view model's error by calling dismissError.
 */
package br.com.telsavia.louvorcifrado

internal class DismissErrorAction(
    val viewModel: LouvorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
