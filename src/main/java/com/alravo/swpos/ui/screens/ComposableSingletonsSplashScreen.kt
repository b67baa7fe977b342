/*
 * Keeps the splash screen's skip-update label as one reusable RowScope content lambda, resolved
 * from resources when composed.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alravo.swpos.R

object `ComposableSingletons$SplashScreenKt` {
  internal val `lambda$1644843782`: @Composable() RowScope.() -> Unit = {
    Text(text = stringResource(R.string.splash_update_skip))
  }
}
