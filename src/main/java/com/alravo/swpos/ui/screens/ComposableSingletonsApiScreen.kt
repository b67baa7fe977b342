/*
 * Holds three fixed pieces of composable content as shared object fields: a 20 dp check-circle
 * icon tinted with the accent colour, a 20 dp error icon tinted with the danger colour, and a
 * continue label for a row-scoped slot. None captures outside state, so each field is one instance
 * reused wherever it is passed.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

internal object ComposableSingletonsApiScreen {
    @JvmField
    val lambda189395209: @Composable () -> Unit = {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = SwposUi.accent)
    }

    @JvmField
    val lambda1145416786: @Composable () -> Unit = {
        Icon(Icons.Filled.Error, null, Modifier.size(20.dp), tint = SwposUi.danger)
    }

    @JvmField
    val lambda1261049880: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.api_continue))
    }
}
