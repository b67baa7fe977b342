/*
 * The app's routes. The six first-run routes (splash, api, no_internet, sync, login, register_open)
 * are the names MenuOrderLaunch.canOpen refuses; Pos and QuickSales take no arguments.
 */
package com.alravo.swpos.navigation

sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Api : Screen("api")
    data object NoInternet : Screen("no_internet")
    data object Sync : Screen("sync")
    data object Login : Screen("login")
    data object RegisterOpen : Screen("register_open?next={next}") {
        fun nextRoute(next: String): String = "register_open?next=$next"
    }
    data object Main : Screen("main")
    data object Pos : Screen("pos")
    data object QuickSales : Screen("quick_sales")
    data object HoldList : Screen("hold_list")
    data object Closing : Screen("closing")
    data object Orders : Screen("orders?menuOrderUuid={menuOrderUuid}") {
        const val BASE = "orders"
        fun openRoute(uuid: String): String = "orders?menuOrderUuid=$uuid"
    }
    data object Register : Screen("register")
    data object Items : Screen("items")
    data object Reports : Screen("reports")
    data object Tables : Screen("tables")
    data object Pagers : Screen("pagers")
    data object DataDebug : Screen("data")
    data object Return : Screen("return")
    data object SalesList : Screen("sales_list")
    data object Customers : Screen("customers")
    data object Settings : Screen("settings")
}
