/*
 * Callback for tab choices from navigation; it calls the same selectTab as SelectSettingTabAction.
 */
package com.alravo.swpos.ui.screens

private class SelectSettingTabFromNavAction(
    private val viewModel: SettingViewModel,
) : (SettingTab) -> Unit {
    override fun invoke(value: SettingTab) {
        viewModel.selectTab(value)
    }
}
