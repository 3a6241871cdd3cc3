/*
 * Exposes a row-major luma plane, width bytes per row, to ZXing; getMatrix hands back the same
 * array rather than a copy.
 */
package dev.prism.core

import com.google.zxing.LuminanceSource

/** Minimal LuminanceSource over a precomputed luma plane. */
internal class ByteLuminanceSource(
    width: Int,
    height: Int,
    private val luma: ByteArray,
) : LuminanceSource(width, height) {
    override fun getRow(y: Int, row: ByteArray?): ByteArray {
        // Reuses the caller's row buffer when it is large enough, otherwise allocates a new one.
        val out = if (row == null || row.size < width) ByteArray(width) else row
        System.arraycopy(luma, y * width, out, 0, width)
        return out
    }

    override fun getMatrix(): ByteArray = luma
}
