/*
 * Blocks text input for the picker's field. When the field asks to start an input method, the call
 * suspends until it is cancelled, so no keyboard is shown.
 */
package com.alravo.swpos.ui.components

import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import kotlinx.coroutines.awaitCancellation

internal object CountryCodePickerInterceptor : PlatformTextInputInterceptor {
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        nextHandler: PlatformTextInputSession,
    ): Nothing = awaitCancellation()
}
