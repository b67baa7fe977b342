/*
 * The app's only activity and its launcher. It shows the navigation graph in a root box with the
 * on-screen keyboard laid over it, provides the keyboard controller and the hardware-key router to
 * every screen, beeps on each press while the beep preference is on, and forwards physical keys to
 * the router before the framework sees them. A tapped new-order notification (extras type and
 * order_uuid, on a cold start or through onNewIntent) hands its order to MenuOrderLaunch, which
 * observeOrders turns into navigation once the first-run screens are left.
 */
package com.alravo.swpos

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.navigation.compose.rememberNavController
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.navigation.SwposNavHost
import com.alravo.swpos.pager.MenuOrderLaunch
import com.alravo.swpos.pager.MenuOrderMessages
import com.alravo.swpos.pager.MenuOrderNotifications
import com.alravo.swpos.ui.keyboard.HardwareKeyRouter
import com.alravo.swpos.ui.keyboard.LocalHardwareKeyRouter
import com.alravo.swpos.ui.keyboard.LocalVirtualKeyboard
import com.alravo.swpos.ui.keyboard.VirtualKeyboardController
import com.alravo.swpos.ui.keyboard.VirtualKeyboardOverlay
import com.alravo.swpos.ui.theme.SwposUi

class MainActivity : AppCompatActivity() {

    /** One router for the activity's life; the POS layouts install their handler in it. */
    private val hardwareKeys = HardwareKeyRouter()
    private lateinit var appPrefs: AppPreferencesStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        appPrefs = AppPreferencesStore(this)
        // A recreated activity still carries the intent it was started with; only a fresh start
        // hands its order on.
        if (savedInstanceState == null) offerOrder(intent)
        setContent {
            val navController = rememberNavController()
            val keyboard = remember { VirtualKeyboardController() }
            LaunchedEffect(navController) { observeOrders(navController) }
            CompositionLocalProvider(
                LocalVirtualKeyboard provides keyboard,
                LocalHardwareKeyRouter provides hardwareKeys,
            ) {
                MaterialTheme(colorScheme = SwposColors) {
                    Box(Modifier.fillMaxSize().pointerInput(Unit, beepOnPress(appPrefs))) {
                        SwposNavHost(navController)
                        VirtualKeyboardOverlay(Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The settings switch "keep screen on" takes effect each time the app comes to the front.
        if (appPrefs.isScreenAlwaysOn()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        offerOrder(intent)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        hardwareKeys.dispatch(event) || super.dispatchKeyEvent(event)

    /** Passes the order of a tapped new-order notification to MenuOrderLaunch; other intents are ignored. */
    private fun offerOrder(intent: Intent?) {
        if (intent?.getStringExtra(MenuOrderNotifications.EXTRA_TYPE) != MenuOrderMessages.TYPE) return
        intent.getStringExtra(MenuOrderNotifications.EXTRA_ORDER_UUID)?.let(MenuOrderLaunch::offer)
    }

    private companion object {
        /** Material parts the screens leave at their defaults (dialogs, text fields) take the app's colours. */
        val SwposColors = lightColorScheme(
            primary = SwposUi.navy,
            secondary = SwposUi.accent,
            error = SwposUi.danger,
            background = SwposUi.bg,
            surface = SwposUi.surface,
            onSurface = SwposUi.text,
            outline = SwposUi.border,
        )
    }
}
