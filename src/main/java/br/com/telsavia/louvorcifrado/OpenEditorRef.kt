/*
 * Function object forwarding each zero-argument call to the view model's openEditor method.
 */
package br.com.telsavia.louvorcifrado

internal class OpenEditorRef(private val viewModel: LouvorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openEditor()
    }
}
