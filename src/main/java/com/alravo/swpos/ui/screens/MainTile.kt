/*
 * One main-screen tile: a string resource for its label, an icon and a navigation route.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MainTile(
    val labelRes: Int,
    val icon: ImageVector,
    val route: String
)
