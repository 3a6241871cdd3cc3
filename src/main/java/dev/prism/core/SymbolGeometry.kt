package dev.prism.core

import com.google.zxing.common.PerspectiveTransform
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Size of a matrix and the [transform] mapping its module coordinates to image pixels.
 */
class SymbolGeometry(
    val matrixModules: Int,
    val transform: PerspectiveTransform,
) {
    /** Hash of the matrix size and of where its corners land in the image. */
    fun fingerprint(): Long {
        // These are two points, (0, 0) and the opposite corner (n, n), and transformPoints
        // overwrites them in place.
        val corners = floatArrayOf(0f, 0f, matrixModules.toFloat(), matrixModules.toFloat())
        transform.transformPoints(corners)
        var h = matrixModules.toLong()
        for (v in corners) {
            // Coordinates are rounded to whole pixels. Non-finite ones map to Int.MIN_VALUE
            // because roundToInt throws on NaN.
            h = h * 31 + (if (abs(v) <= Float.MAX_VALUE) v.roundToInt() else Int.MIN_VALUE)
        }
        return h
    }
}
