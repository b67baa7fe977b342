/*
 * Plays a short beep on the system stream through one lazily created ToneGenerator at volume 80
 * that every call reuses, and ignores any error from starting the tone.
 */
package com.alravo.swpos.util

import android.media.AudioManager
import android.media.ToneGenerator

object SoundManager {

    private val toneGenerator by lazy {
        ToneGenerator(AudioManager.STREAM_SYSTEM, 80)
    }

    fun playBeep() {
        try {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
        } catch (_: Exception) {
        }
    }
}
