package com.ralvolor.agent.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * An image prepared for an inference site's vision API: a base64 JPEG plus its
 * MIME type. Large images are re-encoded downward (longest edge + JPEG quality)
 * until the payload fits under a size target.
 */
class SiteImage private constructor(val base64: String, val mimeType: String) {

    /** The prepared JPEG back as raw bytes. */
    fun toBytes(): ByteArray = Base64.decode(base64, Base64.DEFAULT)

    companion object {
        // Upper bound for the encoded JPEG, checked before base64 encoding.
        private const val MAX_BYTES = 870_400
        // Pairs of longest edge in pixels and JPEG quality, tried in order; the first result
        // within MAX_BYTES wins, so earlier pairs are preferred.
        private val attempts = listOf(
            1600 to 72, 1600 to 60, 1600 to 50,
            1200 to 60, 1200 to 45, 900 to 60, 900 to 40, 640 to 50, 480 to 40,
        )

        /** Re-encode a bitmap down to a vision-friendly size, or null if it never fits. */
        fun from(bitmap: Bitmap): SiteImage? {
            for ((maxEdge, quality) in attempts) {
                // A failed compress moves on to the next pair instead of ending the search.
                val bytes = encode(bitmap, maxEdge, quality) ?: continue
                if (bytes.size <= MAX_BYTES) {
                    val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    return SiteImage(base64, "image/jpeg")
                }
            }
            return null
        }

        /** Decode JPEG/PNG bytes, then re-encode as above. Null if undecodable. */
        fun from(bytes: ByteArray): SiteImage? {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            return from(bitmap)
        }

        private fun encode(bitmap: Bitmap, maxEdge: Int, quality: Int): ByteArray? {
            val longEdge = maxOf(bitmap.width, bitmap.height)
            // Never upscales. Example: 4000x3000 at maxEdge 1600 gives scale 0.4, so 1600x1200; a
            // 1000x800 image is only re-encoded.
            val scaled = if (longEdge > maxEdge) {
                val scale = maxEdge.toFloat() / longEdge
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                bitmap
            }
            val out = ByteArrayOutputStream()
            return if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) out.toByteArray() else null
        }
    }
}
