/*
 * Holds the data debug screen's close label as one shared row-scoped lambda coloured with the
 * theme's text colour, so every caller reuses the same instance.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

internal object ComposableSingletonsDataDebugScreen {
    @JvmField
    val lambda776313677: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_close),
            color =
                SwposUi.text,
        )
    }
}
