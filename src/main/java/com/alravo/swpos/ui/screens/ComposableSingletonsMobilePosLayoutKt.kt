/*
 * Holds four fixed composable lambdas that draw Material icons; being values of a singleton
 * object, each is the same instance every time it is read. The return, home and edit icons are
 * white and carry a localized content description, which is read from string resources when the
 * lambda composes, so they must run inside composition.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alravo.swpos.R

object ComposableSingletonsMobilePosLayoutKt {
    /**
     * The description is resolved at composition, so it follows the current locale.
     */
    internal val returnIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.AssignmentReturn,
            contentDescription = stringResource(R.string.pos_strip_return),
            tint = Color.White
        )
    }

    /**
     * A null content description makes screen readers skip this icon, and unlike the others it is
     * black and has a fixed 24dp size.
     */
    internal val qrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Black
        )
    }

    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = stringResource(R.string.pos_strip_home),
            tint = Color.White
        )
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = stringResource(R.string.customer_edit),
            tint = Color.White
        )
    }
}
