/*
 * Turns the view model's onChangeUserDuringSalesToggle into a function object, and each Boolean
 * passes through unchanged.
 */
package com.alravo.swpos.ui.screens

internal class ChangeUserDuringSalesToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onChangeUserDuringSalesToggle(localValue)
}
