/*
 * Shown on a first run when the device has no internet connection, since the store cannot be set
 * up offline. Retry checks the connection again: once online it goes on to the API setup screen
 * (Splash's first-run destination) and leaves this screen off the back stack; while still offline
 * it says so under the button.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.ConnectivityHelper

/**
 * The screen keeps one piece of state and reads connectivity only inside the Retry click, so a
 * connection that returns on its own changes nothing until the button is tapped again.
 */
@Composable
fun NoInternetScreen(navController: NavHostController) {
    // The context is read here, during composition, because the click lambda runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    // Set by a retry that found the device still offline; a successful retry leaves the screen.
    var stillOffline by remember { mutableStateOf(false) }

    // The system-bar and cutout insets are applied before the 24 dp padding, so the margin is
    // added inside the inset area rather than overlapping it.
    Box(
        Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to 480 dp. On a
        // wide tablet it stays 480 dp and the Box centres it; on a 360 dp phone it gets 360 − 2×24
        // = 312 dp.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SwposCard {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A null content description keeps the icon out of screen-reader output, since
                    // the title text next to it carries the meaning.
                    Icon(Icons.Filled.WifiOff, contentDescription = null, tint = SwposUi.navy, modifier = Modifier.size(48.dp))
                    Text(
                        stringResource(R.string.no_internet_title),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.text,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(R.string.no_internet_message),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SwposUi.muted,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // The 48 dp minimum height keeps the button a full touch target whatever the label's
            // size. The label is passed as a prebuilt composable lambda rather than written
            // inline.
            Button(
                onClick = {
                    if (ConnectivityHelper.isOnline(context)) {
                        navController.navigate(Screen.Api.route) {
                            // Because the pop is inclusive, this screen itself is removed, so Back
                            // from the API screen skips past it.
                            popUpTo(Screen.NoInternet.route) { inclusive = true }
                        }
                    } else {
                        // The flag is only ever set to true on this screen. Further failed taps
                        // write the same value, which triggers no recomposition, so the message
                        // stays as it is.
                        stillOffline = true
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SwposUi.navy, contentColor = Color.White),
                content = ComposableSingletonsNoInternetScreenKt.retryLabel,
            )
            // The spacer and message enter the layout only after the first failed retry, so the
            // column grows by 12 dp plus the text height at that moment.
            if (stillOffline) {
                Spacer(Modifier.height(12.dp))
                // The polite live region has accessibility services announce the text when it
                // appears without cutting off speech already in progress.
                Text(
                    stringResource(R.string.no_internet_still_offline),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyLarge,
                    color = SwposUi.danger,
                )
            }
        }
    }
}
