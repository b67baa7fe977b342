/*
 * The main menu after login. A navy header names the company, the signed-in employee, location and
 * register, and shows whether the device is online; below it a grid holds one tile per screen,
 * each opening its route, and a logout tile that asks for confirmation, ends the session and
 * returns to Login with the back stack cleared. Restaurant-only tiles follow the store's
 * restaurant mode, and the pager tile also the pager switch in settings, read again whenever the
 * screen resumes (on coming back from Settings, for example).
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.theme.SwposUi

/**
 * The tiles in menu order. Restaurant screens go under [isRestaurant], the pager screen under
 * [pagerEnabled] as well.
 */
internal fun mainTiles(isRestaurant: Boolean, pagerEnabled: Boolean): List<MainTile> = buildList {
    // Tile order here is menu order. Counting the tiles: a non-restaurant store gets 10, a
    // restaurant with the pager switch off gets 12, and one with it on gets 13. The grid adds the
    // logout tile after them.
    add(MainTile(R.string.main_tile_sales, Icons.Filled.PointOfSale, Screen.Pos.route))
    add(MainTile(R.string.main_tile_quick_sales, Icons.Filled.Calculate, Screen.QuickSales.route))
    add(MainTile(R.string.main_tile_hold_list, Icons.Filled.PauseCircle, Screen.HoldList.route))
    if (isRestaurant) {
        add(MainTile(R.string.main_tile_orders, Icons.Filled.ListAlt, Screen.Orders.BASE))
        add(MainTile(R.string.main_tile_tables, Icons.Filled.TableRestaurant, Screen.Tables.route))
        // The pager check sits inside the restaurant branch, so pagerEnabled has no effect when
        // isRestaurant is false.
        if (pagerEnabled) add(MainTile(R.string.main_tile_pagers, Icons.Filled.Vibration, Screen.Pagers.route))
    }
    add(MainTile(R.string.main_tile_register, Icons.Filled.PointOfSale, Screen.Register.route))
    add(MainTile(R.string.main_tile_sales_list, Icons.AutoMirrored.Filled.ReceiptLong, Screen.SalesList.route))
    add(MainTile(R.string.main_tile_customers, Icons.Filled.People, Screen.Customers.route))
    add(MainTile(R.string.main_tile_reports, Icons.Filled.Assessment, Screen.Reports.route))
    add(MainTile(R.string.main_tile_items, Icons.Filled.Inventory2, Screen.Items.route))
    add(MainTile(R.string.main_tile_data, Icons.Filled.Storage, Screen.DataDebug.route))
    add(MainTile(R.string.main_tile_settings, Icons.Filled.Settings, Screen.Settings.route))
}

@Composable
fun MainScreen(navController: NavHostController, viewModel: MainViewModel = viewModel()) {
    // Collection runs only while the lifecycle is at least STARTED, so header fields and
    // restaurant mode reflect the latest emission once the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // One store per composition of this screen, kept across recompositions; it is created with the
    // context seen on first composition.
    val appPrefs = remember { AppPreferencesStore(context) }
    // Seeds the pager flag on first composition; after that only the ON_RESUME observer below
    // changes it.
    var pagerEnabled by remember { mutableStateOf(appPrefs.isPagerEnabled()) }
    // True while the logout confirmation dialog is shown; the tile sets it and every dialog button
    // or dismissal clears it.
    var confirmLogout by remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes this effect and registers a fresh observer.
    // A LifecycleRegistry brings a newly added observer up to the current state, so if the screen
    // is already resumed the preference is read again right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) pagerEnabled = appPrefs.isPagerEnabled()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This value is the effect's DisposableEffectResult, which Compose disposes when the key
        // changes or the screen leaves composition.
        MainScreenPagerObserverDisposable(lifecycleOwner, observer)
    }

    // Rebuilt only when restaurant mode or the pager flag changes. For example, turning pagers on
    // in Settings and returning resumes the screen, sets pagerEnabled, and this list grows from 12
    // to 13 tiles.
    val tiles = remember(state.isRestaurant, pagerEnabled) { mainTiles(state.isRestaurant, pagerEnabled) }
    // Recreated when the tile list or the controller changes, so the grid never draws from a stale
    // list.
    val tileContent = remember(tiles, navController) { MainScreenGridTileContent(tiles, navController) }

    // safeDrawing insets keep the navy header and the footer clear of system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        MainHeader(state)
        // Adaptive columns fit as many as possible at 168dp or more each. For example, 600dp wide
        // minus 32dp padding leaves 568dp: (568 + 12) / (168 + 12) = 3.2, so 3 columns. weight(1f)
        // gives the grid the height left between header and footer, so only the grid scrolls.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(168.dp),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Routes are unique, so each tile is keyed by its route.
            items(
                count = tiles.size,
                key = MainScreenGridKeyLookup({ (it as MainTile).route }, tiles),
                contentType = MainScreenGridContentTypeLookup(MainScreenGridDefaultKey, tiles),
            ) { index -> tileContent(this, index) }
            // Compose rejects duplicate keys in one lazy grid, so no tile route may equal
            // "logout".
            item(key = "logout") {
                // Logout does not act directly. It only raises the confirmation dialog, so a stray
                // tap cannot end the session.
                ModuleTile(
                    label = stringResource(R.string.main_tile_logout),
                    icon = Icons.AutoMirrored.Filled.Logout,
                    onClick = { confirmLogout = true },
                )
            }
        }
        // This footer sits below the weighted grid, so it stays visible at the bottom however many
        // tiles there are.
        Text(
            stringResource(R.string.main_powered_by),
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = SwposUi.muted,
            textAlign = TextAlign.Center,
        )
    }

    // Tapping outside the dialog or pressing back calls onDismissRequest, which clears the flag
    // the same way Cancel does.
    if (confirmLogout) {
        // On confirm, the flag is cleared first, then the view model logs out, and only then does
        // navigation happen. Popping inclusive to 0 removes every earlier entry, Main included, so
        // back from Login cannot reopen this screen.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.main_logout_title)) },
            text = { Text(stringResource(R.string.main_logout_message)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    viewModel.logout()
                    navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
                }) { Text(stringResource(R.string.main_logout_confirm), color = SwposUi.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) {
                    Text(stringResource(R.string.action_cancel), color = SwposUi.text)
                }
            },
            containerColor = SwposUi.surface,
        )
    }
}

/** Company, who is signed in where, and the online status chip. */
@Composable
private fun MainHeader(state: MainUiState) {
    // The navy band spans the full width; the text column and the status chip share one row,
    // centred vertically.
    Row(
        Modifier
            .fillMaxWidth()
            .background(SwposUi.navy)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the chip does not need, so long names are
        // ellipsized instead of pushing the chip off screen.
        Column(Modifier.weight(1f)) {
            Text(
                state.companyName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // "Logged in as admin · Seef Branch · Front Counter"; blank parts are left out.
            val place = listOf(state.locationName, state.registerName).filter { it.isNotBlank() }
            // The signed-in line comes first and any non-blank place names follow. With a blank
            // location and register "Front Counter" this gives "Logged in as admin · Front
            // Counter"; with both blank only the first part shows, with no separator.
            Text(
                (listOf(stringResource(R.string.main_logged_in_as, state.username)) + place).joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.8f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // One read of isOnline drives the chip's colour, icon, description and label, so all four
        // always agree.
        val online = state.isOnline
        // RoundedCornerShape(50) is 50 percent of the height, which rounds the chip into a pill
        // whatever its width.
        Row(
            Modifier
                .background(if (online) SwposUi.accent else SwposUi.danger, RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon carries its own content description for screen readers, next to the visible
            // online or offline text.
            Icon(
                if (online) Icons.Filled.Wifi else Icons.Filled.WifiOff,
                contentDescription = stringResource(if (online) R.string.cd_wifi_online else R.string.cd_wifi_offline),
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(if (online) R.string.main_status_online else R.string.main_status_offline),
                style = MaterialTheme.typography.labelLarge,
                color = Color.White,
            )
        }
    }
}

/** One menu tile: a large icon over its label, the whole card clickable. */
@Composable
internal fun ModuleTile(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Surface with onClick makes the whole card the touch target. heightIn sets only a 120dp
    // floor, so a card can grow when its label wraps to a second line.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The description is null because the label below already names the tile to
            // accessibility services.
            Icon(icon, contentDescription = null, tint = SwposUi.navy, modifier = Modifier.size(40.dp))
            Text(
                label,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                color = SwposUi.text,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
