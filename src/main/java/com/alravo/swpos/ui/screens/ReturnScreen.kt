/*
 * Shows a placeholder return screen with a header, an empty-state message that fills the free
 * space, and a back button. The header's back action and the button both pop the navigation back
 * stack, so either one leads to the same previous destination.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi

@Composable
fun ReturnScreen(navController: NavHostController) {
    // Insets padding is applied before the inner padding, so the 16 dp and 8 dp margins sit inside
    // the safe-drawing area instead of overlapping system bars.
    Column(
        Modifier.fillMaxSize().background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        SwposHeader(stringResource(R.string.return_title), onBack = { navController.popBackStack() })
        Spacer(Modifier.height(16.dp))
        // weight(1f) gives the empty state all the height left after the header, spacer and
        // button, which pins the button to the bottom of the column.
        SwposEmptyState(
            icon = Icons.AutoMirrored.Filled.AssignmentReturn,
            title = stringResource(R.string.return_coming_soon),
            subtitle = stringResource(R.string.return_coming_soon_hint),
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
        // The bottom padding adds to the column's own 8 dp vertical padding, leaving 16 dp below
        // the button.
        SwposPrimaryButton(
            text = stringResource(R.string.action_back),
            onClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        )
    }
}
