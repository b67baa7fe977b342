/*
 * Builds a pointer-input handler that plays a beep on each press while the beep preference is on;
 * it never consumes the event.
 */
package com.alravo.swpos

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.util.SoundManager

fun beepOnPress(appPrefs: AppPreferencesStore) = PointerInputEventHandler {
    awaitPointerEventScope {
        // Initial pass sees the press before the tapped element handles it.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The preference is read again on every press, so toggling it takes effect on the next
            // tap.
            if (event.type == PointerEventType.Press && appPrefs.isBeepEnabled) {
                SoundManager.playBeep()
            }
        }
    }
}
