/*
 * Adapts viewModel.acceptRulePrompt into a no-argument callback for UI handlers.
 */
package com.alravo.swpos.ui.screens

internal class AcceptRulePromptAction(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.acceptRulePrompt()
    }
}
