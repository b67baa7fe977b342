/*
 * Plays a short beep followed by an 80 ms vibration. Each step sits in its own try, so a failure
 * in one still lets the other run.
 */
package com.alravo.swpos.pager

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object PagerAckFeedback {

    fun play(context: Context) {
        try {
            // Volume is 90 of 100. The generator is released 400 ms later on the main looper,
            // after the 180 ms tone has ended.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 180)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 400)
        } catch (_: Exception) {
        }
        try {
            vibrator(context)?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION") vibrate(80)
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun vibrator(context: Context): Vibrator? {
        // On API 31 and later the vibrator comes from VibratorManager; older versions use the
        // deprecated service lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        }
        @Suppress("DEPRECATION")
        return context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
}
