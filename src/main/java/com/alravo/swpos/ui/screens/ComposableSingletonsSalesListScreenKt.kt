/*
 * Keeps four shared text labels as RowScope lambdas for button content slots, each resolving its
 * string from resources when composed. Cancel and close use the theme's regular text color, while
 * OK uses the navy color.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

object ComposableSingletonsSalesListScreenKt {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_cancel),
            color = SwposUi.text
        )
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_ok),
            color = SwposUi.navy
        )
    }

    /**
     * No color is set here, so the text takes the enclosing content color, such as that of the
     * button it sits in.
     */
    internal val reprintLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.sales_reprint)
        )
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_close),
            color = SwposUi.text
        )
    }
}
