/*
 * Follows one press-and-drag on a letter index bar and reports the letter under the pointer. The
 * first press always reports its letter. Later moves report only when the letter differs from
 * activeLetter, which is shared with the caller. The loop ends when the pointer lifts or no change
 * is reported.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackLetterDrag(
    indexLetters: List<String>,
    indexBarHeightPx: MutableIntState,
    onLetterSelected: (String) -> Unit,
    activeLetter: MutableState<String?>
) {
    // Maps a vertical offset within the bar to the letter drawn at that height.
    fun letterAt(y: Float): String? {
        val h = indexBarHeightPx.intValue
        // Before the bar is measured its height is zero, so no letter is reported.
        if (h <= 0) return null
        // For example, h=260, 26 letters and y=135 give idx 13. Drags above or below the bar clamp
        // to the first or last letter.
        val idx = ((y / h) * indexLetters.size).toInt()
            .coerceIn(0, indexLetters.lastIndex)
        return indexLetters[idx]
    }

    val down = awaitFirstDown()
    letterAt(down.position.y)?.let { letter ->
        activeLetter.value = letter
        onLetterSelected(letter)
    }
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        letterAt(change.position.y)?.let { letter ->
            if (letter != activeLetter.value) {
                activeLetter.value = letter
                onLetterSelected(letter)
            }
        }
        // Consuming each move stops parent gestures from also handling the drag.
        change.consume()
        event = awaitPointerEvent()
    }
}
