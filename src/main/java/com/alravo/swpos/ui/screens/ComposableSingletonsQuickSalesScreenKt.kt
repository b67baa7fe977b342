/*
 * Provides one white home icon lambda, held in an object so every read returns the same instance;
 * its content description comes from string resources at composition, so it follows the device
 * locale.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.alravo.swpos.R

object ComposableSingletonsQuickSalesScreenKt {
    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = stringResource(R.string.pos_strip_home),
            tint = Color.White
        )
    }
}
