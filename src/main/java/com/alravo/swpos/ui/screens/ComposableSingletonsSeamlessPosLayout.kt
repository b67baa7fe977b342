/*
 * Holds the icon and label content lambdas for the seamless POS layout as fields of a singleton
 * object, so each lambda is created once and the same instance is passed on every recomposition.
 * The lambdas without a receiver draw a Material icon with a fixed tint. The RowScope ones fit
 * content slots that lay out their children in a row. Every string is resolved through
 * stringResource when composed, so it follows the current locale.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

object ComposableSingletonsSeamlessPosLayout {
  /**
   * The icon's description comes from string resources, so screen readers announce the
   * create-customer action even though the slot shows no text.
   */
  internal val `lambda$1730435011`: @Composable() RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.PersonAdd, contentDescription = stringResource(R.string.pos_seamless_create_customer))
  }

  internal val `lambda$_1450408527`: @Composable() () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit, contentDescription = stringResource(R.string.customer_edit), tint = SwposUi.navy)
  }

  internal val `lambda$_445164207`: @Composable() () -> Unit = {
    Icon(imageVector = Icons.Filled.Home, contentDescription = stringResource(R.string.pos_strip_home), tint = Color.White)
  }

  /**
   * A null contentDescription marks the close icon as decorative to accessibility services, so an
   * enclosing clickable needs its own label to be announced.
   */
  internal val `lambda$1418326696`: @Composable() () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = SwposUi.muted)
  }

  internal val `lambda$_138037119`: @Composable() () -> Unit = {
    Icon(imageVector = Icons.Filled.Menu, contentDescription = stringResource(R.string.pos_seamless_ticket), tint = SwposUi.text)
  }

  internal val `lambda$_1802832815`: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
  }

  internal val `lambda$_1462854705`: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_save))
  }

  internal val `lambda$_689505409`: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.pos_coupon_apply))
  }
}
