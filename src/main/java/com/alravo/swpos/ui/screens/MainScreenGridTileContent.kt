/*
 * Draws the grid cell at an index as a ModuleTile. Its label comes from the tile's string
 * resource, and a click navigates to the tile's route. The scope argument is never read.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

@Suppress("UNUSED_PARAMETER")
internal class MainScreenGridTileContent(
    private val items: List<MainTile>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val tile = items[index]
        ModuleTile(
            label = stringResource(tile.labelRes),
            icon = tile.icon,
            onClick = remember(navController, tile) {
                // Remembered with navController and tile as keys, so recompositions reuse one
                // callback object until either key changes.
                MainScreenTileNavigation(
                    navController = navController,
                    tile = tile
                )
            }
        )
    }
}
