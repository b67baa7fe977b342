/*
 * Adapts viewModel.dismissRulePrompt into a no-argument callback for UI handlers.
 */
package com.alravo.swpos.ui.screens

internal class DismissRulePromptAction(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRulePrompt()
    }
}
