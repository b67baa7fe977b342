/*
 * Screenshot helper for the UI tests: draws the activity's window into a bitmap and writes it as
 * target/screenshots/<name>.png (compose's captureToImage times out under Robolectric). Needs
 * @GraphicsMode(NATIVE) on the test class so the drawing is real.
 */
package com.alravo.swpos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

fun shot(activity: Activity, name: String, dir: File = File("target/screenshots")): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    dir.mkdirs()
    return File(dir, "$name.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
