/*
 * Forwards each received locale string unchanged to the view model's setLocale method.
 */
package br.com.telsavia.louvorcifrado

internal class SetLocaleRef(private val viewModel: LouvorViewModel) : (String) -> Unit {
    override fun invoke(locale: String) {
        viewModel.setLocale(locale)
    }
}
