/*
 * Stops the system input method from starting for the text fields it wraps. Each start request is
 * suspended until cancellation and never passed to nextHandler.
 */
package com.alravo.swpos.ui.components

import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import kotlinx.coroutines.awaitCancellation

/**
 * Не даёт запустить системную IME: запрос на старт метода ввода
 * приостанавливается до отмены и дальше не передаётся.
 */
internal object AppTextFieldInterceptor : PlatformTextInputInterceptor {
    /**
     * The return type is Nothing because the call only ends by cancellation, so no IME session is
     * ever opened.
     */
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        nextHandler: PlatformTextInputSession,
    ): Nothing = awaitCancellation()
}
