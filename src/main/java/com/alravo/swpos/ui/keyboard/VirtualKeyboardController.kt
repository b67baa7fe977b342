/*
 * Holds the on-screen keyboard state as Compose state and edits one text buffer, pushing every
 * change to the callback supplied by show. A field calls show, optionally with its id, then
 * syncFromField while recomposing to keep text and callback current; hide clears callback, binding
 * and modifiers. Key methods append to currentText and invoke the callback, and most also close
 * the symbols panel, while symbol picks leave it open.
 */
package com.alravo.swpos.ui.keyboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class VirtualKeyboardController {
    /**
     * Null after hide, so later presses still edit currentText but notify nobody.
     */
    private var onTextChange: ((String) -> Unit)? = null

    var isVisible by mutableStateOf(false)
        private set

    var currentText by mutableStateOf("")
        private set

    var isShiftOn by mutableStateOf(false)
        private set

    var symbolsOpen by mutableStateOf(false)
        private set

    /** Текущий язык раскладки: false — латиница, true — арабская. */
    var isArabic by mutableStateOf(false)
        private set

    var occupiedHeight by mutableStateOf(0.dp)
        private set

    /** id поля, для которого гаджет показан. null = показан legacy-путём (без id). */
    private var boundFieldId by mutableStateOf<Any?>(null)

    /** Показан ли гаджет именно для поля [fieldId]. */
    fun isShownFor(fieldId: Any): Boolean = isVisible && boundFieldId === fieldId

    /**
     * Leaves isArabic alone, so the chosen language survives hide and reopen.
     */
    fun show(initialText: String, onTextChange: (String) -> Unit) {
        currentText = initialText
        this.onTextChange = onTextChange
        isShiftOn = false
        symbolsOpen = false
        isVisible = true
        // boundFieldId не трогаем: не перебиваем уже выставленный fieldId.
    }

    fun show(initialText: String, onTextChange: (String) -> Unit, fieldId: Any) {
        // Bound before delegating, because the shorter overload keeps whatever id is already set.
        boundFieldId = fieldId
        show(initialText, onTextChange)
    }

    fun hide() {
        isVisible = false
        onTextChange = null
        boundFieldId = null
        isShiftOn = false
        symbolsOpen = false
    }

    /**
     * Обновляет текст и колбэк, если гаджет уже показан для [fieldId].
     * Видимость не меняет.
     */
    fun syncFromField(fieldId: Any, text: String, onTextChange: (String) -> Unit) {
        // Identity comparison: an equal but distinct id object does not match, so nothing changes.
        if (!isVisible || boundFieldId !== fieldId) return
        currentText = text
        this.onTextChange = onTextChange
    }

    fun reportOccupiedHeight(height: Dp) {
        // Writes only on change, so readers of this state are not invalidated by an identical
        // value.
        if (occupiedHeight != height) occupiedHeight = height
    }

    fun onKeyPress(c: Char) {
        closeSymbols()
        val emitted = when {
            // Shift is one-shot: with shift on, 'a' emits 'A' and shift turns off, while '5' emits
            // '5' and shift stays on.
            c.isLetter() -> if (isShiftOn) c.uppercaseChar() else c.lowercaseChar()
            else -> c
        }
        if (c.isLetter()) isShiftOn = false
        currentText += emitted
        onTextChange?.invoke(currentText)
    }

    /**
     * Печатает [text] как есть, сбрасывает shift и закрывает панель символов.
     */
    fun onTextPress(text: String) {
        closeSymbols()
        isShiftOn = false
        currentText += text
        onTextChange?.invoke(currentText)
    }

    /** Переключает язык раскладки (lat ↔ ars) без печати. Закрывает панель символов. */
    fun onLanguageToggle() {
        closeSymbols()
        isArabic = !isArabic
        isShiftOn = false
    }

    fun onSymbolPick(symbol: Char) {
        // Текст идёт как есть: модификаторы не применяются и не сбрасываются,
        // панель символов остаётся открытой.
        currentText += symbol
        onTextChange?.invoke(currentText)
    }

    fun onBackspace() {
        if (currentText.isEmpty()) return
        // Drops one UTF-16 unit, so a character stored as a surrogate pair takes two presses.
        currentText = currentText.dropLast(1)
        onTextChange?.invoke(currentText)
    }

    fun onSpace() {
        closeSymbols()
        currentText += " "
        onTextChange?.invoke(currentText)
    }

    /** Переключает шифт в обе стороны — включает при выкл, выключает при вкл. */
    fun onShiftToggle() {
        closeSymbols()
        isShiftOn = !isShiftOn
    }

    /**
     * Changes only the panel flag; shift, language and text stay as they are.
     */
    fun toggleSymbols() {
        symbolsOpen = !symbolsOpen
    }

    /** Открывает панель символов. */
    fun showSymbols() {
        symbolsOpen = true
    }

    fun onDone() = hide()

    private fun closeSymbols() {
        // Guarded so an already-closed panel causes no state write.
        if (symbolsOpen) symbolsOpen = false
    }
}
