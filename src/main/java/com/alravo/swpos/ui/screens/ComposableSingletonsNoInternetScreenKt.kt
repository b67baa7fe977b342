/*
 * Supplies one shared retry label as a RowScope lambda, matching a Material button's content slot,
 * with its text read from string resources when composed.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alravo.swpos.R

object ComposableSingletonsNoInternetScreenKt {
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_retry)
        )
    }
}
