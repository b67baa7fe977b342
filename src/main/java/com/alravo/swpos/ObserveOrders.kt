/*
 * Turns each order launch emitted by MenuOrderLaunch.orders into navigation to the orders screen,
 * holding it back until the current route passes MenuOrderLaunch.canOpen.
 */
package com.alravo.swpos

import androidx.navigation.NavHostController
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.pager.MenuOrderLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

suspend fun CoroutineScope.observeOrders(navController: NavHostController) {
    // collectLatest cancels a launch that is still waiting once a newer one arrives, so only the
    // latest pending launch navigates.
    MenuOrderLaunch.orders.collectLatest { launch ->
        // Wait until the current destination allows opening orders
        // before navigating.
        navController.currentBackStackEntryFlow.map { it.destination.route }
            .first { MenuOrderLaunch.canOpen(it) }
        navController.navigate(Screen.Orders.openRoute(launch)) {
            launchSingleTop = true
        }
    }
}
