/*
 * Holds fixed composable lambdas for the express POS layout. These are the home, logout, QR code
 * and edit icons, plus the enter, close, cancel, logout-confirm and save labels. Each is a val
 * built once, so a caller that passes it as icon or button content gets the same instance on every
 * recomposition instead of a new lambda. All text comes from string resources, so it follows the
 * device locale.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

object ComposableSingletons {

    object ExpressPosLayout {

        /**
         * The home icon is white, and its string resource also serves as its accessibility
         * description.
         */
        internal val `lambda$557788895`: @Composable (() -> Unit) = @Composable {
            Icon(Icons.Filled.Home, stringResource(R.string.pos_strip_home), tint = Color.White)
        }

        internal val `lambda$171372744`: @Composable (() -> Unit) = @Composable {
            Icon(
                Icons.AutoMirrored.Filled.Logout,
                stringResource(R.string.main_tile_logout),
                tint = Color(0xFFF87171)
            )
        }

        /**
         * With contentDescription set to null, screen readers skip this QR icon. Its size is fixed
         * at 24 dp, unlike the other icons.
         */
        internal val `lambda$_1480920410`: @Composable (() -> Unit) = @Composable {
            Icon(
                Icons.Filled.QrCode,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Black
            )
        }

        /**
         * The edit icon is 22 dp and takes the theme's navy rather than a literal color.
         */
        internal val `lambda$1429249645`: @Composable (() -> Unit) = @Composable {
            Icon(
                Icons.Filled.Edit,
                stringResource(R.string.customer_edit),
                modifier = Modifier.size(22.dp),
                tint = SwposUi.navy
            )
        }

        internal val `lambda$_655778571`: @Composable (() -> Unit) = @Composable {
            Text(
                stringResource(R.string.pos_express_enter),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }

        /**
         * The RowScope receiver lets these labels fill row-scoped content slots, such as Material3
         * button content, though none of them uses the scope.
         */
        internal val `lambda$_1009221569`: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.action_close), color = SwposUi.text)
        }

        internal val `lambda$951512725`: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.action_cancel), color = SwposUi.text)
        }

        /**
         * Only this confirmation label uses SwposUi.danger, which sets it apart from the neutral
         * close and cancel labels.
         */
        internal val `lambda$1811128716`: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.main_logout_confirm), color = SwposUi.danger)
        }

        /**
         * These cancel and save labels set no color, so they inherit the surrounding content
         * color.
         */
        internal val `lambda$_1632048675`: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.action_cancel))
        }

        internal val `lambda$_101638497`: @Composable (RowScope.() -> Unit) = @Composable {
            Text(stringResource(R.string.action_save))
        }
    }
}
