/*
 * The app's navigation graph: one destination per screen, starting at Splash, each one
 * composable(...) line; every destination hands the screen the NavHostController, which does all
 * navigation.
 */
package com.alravo.swpos.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.alravo.swpos.ui.screens.ApiScreen
import com.alravo.swpos.ui.screens.ClosingScreen
import com.alravo.swpos.ui.screens.CustomerScreen
import com.alravo.swpos.ui.screens.DataDebugScreen
import com.alravo.swpos.ui.screens.HoldListScreen
import com.alravo.swpos.ui.screens.ItemsScreen
import com.alravo.swpos.ui.screens.LoginScreen
import com.alravo.swpos.ui.screens.MainScreen
import com.alravo.swpos.ui.screens.NoInternetScreen
import com.alravo.swpos.ui.screens.OrdersScreen
import com.alravo.swpos.ui.screens.PagersScreen
import com.alravo.swpos.ui.screens.PosScreen
import com.alravo.swpos.ui.screens.QuickSalesScreen
import com.alravo.swpos.ui.screens.RegisterOpenScreen
import com.alravo.swpos.ui.screens.RegisterScreen
import com.alravo.swpos.ui.screens.ReportScreen
import com.alravo.swpos.ui.screens.ReturnScreen
import com.alravo.swpos.ui.screens.SalesListScreen
import com.alravo.swpos.ui.screens.SettingScreen
import com.alravo.swpos.ui.screens.SplashScreen
import com.alravo.swpos.ui.screens.SyncScreen
import com.alravo.swpos.ui.screens.TablesScreen

@Composable
fun SwposNavHost(navController: NavHostController, modifier: Modifier = Modifier) {
    NavHost(navController = navController, startDestination = Screen.Splash.route, modifier = modifier) {
        composable(Screen.Splash.route) { SplashScreen(navController) }
        composable(Screen.Api.route) { ApiScreen(navController) }
        composable(Screen.NoInternet.route) { NoInternetScreen(navController) }
        composable(Screen.Sync.route) { SyncScreen(navController) }
        composable(Screen.Login.route) { LoginScreen(navController) }
        composable(Screen.RegisterOpen.route, arguments = listOf(navArgument("next") { defaultValue = "main" })) { entry ->
            RegisterOpenScreen(navController, next = entry.arguments?.getString("next") ?: "main")
        }
        composable(Screen.Main.route) { MainScreen(navController) }
        composable(Screen.QuickSales.route) { QuickSalesScreen(navController) }
        composable(Screen.SalesList.route) { SalesListScreen(navController) }
        composable(Screen.Customers.route) { CustomerScreen(navController) }
        composable(Screen.Pos.route) { PosScreen(navController) }
        composable(Screen.HoldList.route) { HoldListScreen(navController) }
        // The Orders tile opens the plain "orders" route; a new-order notification fills in the
        // menu order to open (Screen.Orders.openRoute).
        composable(
            Screen.Orders.route,
            arguments = listOf(navArgument("menuOrderUuid") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry -> OrdersScreen(navController, entry.arguments?.getString("menuOrderUuid")) }
        composable(Screen.Tables.route) { TablesScreen(navController) }
        composable(Screen.Pagers.route) { PagersScreen(navController) }
        composable(Screen.Register.route) { RegisterScreen(navController) }
        composable(Screen.Closing.route) { ClosingScreen(navController) }
        composable(Screen.Reports.route) { ReportScreen(navController) }
        composable(Screen.Items.route) { ItemsScreen(navController) }
        composable(Screen.DataDebug.route) { DataDebugScreen(navController) }
        composable(Screen.Return.route) { ReturnScreen(navController) }
        composable(Screen.Settings.route) { SettingScreen(navController) }
    }
}
