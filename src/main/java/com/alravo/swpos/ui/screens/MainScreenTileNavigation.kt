/*
 * Wraps a tile in a no-argument click callback that navigates the controller to that tile's route.
 */
package com.alravo.swpos.ui.screens

import androidx.navigation.NavHostController

internal class MainScreenTileNavigation(
    private val navController: NavHostController,
    private val tile: MainTile
) : () -> Unit {
    override fun invoke() {
        navController.navigate(tile.route)
    }
}
