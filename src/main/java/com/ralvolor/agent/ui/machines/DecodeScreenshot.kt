/*
 * Turns a whole byte array into a Bitmap, or null when the bytes cannot be decoded.
 */
package com.ralvolor.agent.ui.machines

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeScreenshot(bytes: ByteArray): Bitmap? {
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
