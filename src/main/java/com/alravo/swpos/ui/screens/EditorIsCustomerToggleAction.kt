/*
 * Boolean callback forwarding the editor's customer toggle state to the view model.
 */
package com.alravo.swpos.ui.screens

internal class EditorIsCustomerToggleAction(
    private val viewModel: SettingViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.onEditorIsCustomerToggle(value)
    }
}
