/*
 * Keeps the customer screen's constant composable content as shared lambdas: a search icon, a
 * back-arrow icon with a spoken description, and labels for clearing search, adding, cancelling
 * and saving. None captures state, so every caller reuses the same instance. The RowScope ones fit
 * row-based slots such as Material button content.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alravo.swpos.R

internal object ComposableSingletonsCustomerScreen {
    /**
     * The search icon passes null as its content description, so accessibility services treat it
     * as decoration.
     */
    @JvmField
    val lambda876887249: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null, tint = CustomerMuted)
    }

    @JvmField
    val lambda780846890: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.cd_back),
            tint = CustomerText,
        )
    }

    @JvmField
    val lambda519414600: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.customer_clear_search))
    }

    /**
     * The icon, 8 dp spacer and label line up left to right because this lambda runs inside a
     * RowScope.
     */
    @JvmField
    val lambda1893198303: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.customer_add))
    }

    @JvmField
    val lambda1780452299: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    @JvmField
    val lambda603292873: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_save))
    }
}
