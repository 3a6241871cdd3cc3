package dev.prism.core

import com.google.zxing.common.PerspectiveTransform
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Samples one module of the matrix through the perspective transform, averaging a small
 * neighbourhood.
 */
class Sampler(
    private val image: PrismImage,
    private val transform: PerspectiveTransform,
    private val offsetX: Double = 0.0,
    private val offsetY: Double = 0.0,
) {
    // reused across every sample
    private val scratch = FloatArray(6)

    /** A sampler whose grid is shifted by whole or fractional modules, in module space. */
    fun shifted(byModulesX: Double, byModulesY: Double): Sampler =
        Sampler(image, transform, offsetX + byModulesX, offsetY + byModulesY)

    fun sample(mx: Int, my: Int): DoubleArray? = sampleAt(mx + 0.5, my + 0.5)

    /** Sample a module by centre, which may be fractional so the grid can be shifted. */
    fun sampleAt(centreX: Double, centreY: Double): DoubleArray? {
        val cx = (centreX + offsetX).toFloat()
        val cy = (centreY + offsetY).toFloat()
        // This holds the centre plus the points one module right and one module down, so a single
        // transform gives both position and module size. Because scratch is shared, one instance
        // must not sample from two threads at once.
        scratch[0] = cx; scratch[1] = cy
        scratch[2] = cx + 1f; scratch[3] = cy
        scratch[4] = cx; scratch[5] = cy + 1f
        transform.transformPoints(scratch)
        val px = scratch[0]; val py = scratch[1]
        // The check is a negated <= so that NaN fails as well as infinity. roundToInt below would
        // throw on NaN.
        if (!(abs(px) <= Float.MAX_VALUE) || !(abs(py) <= Float.MAX_VALUE)) return null
        val ix = px.roundToInt(); val iy = py.roundToInt()
        if (ix < 0 || iy < 0 || ix >= image.width || iy >= image.height) return null

        // This is the pixel length of one module step along x and along y, averaged.
        val moduleImgSize = (hypot((scratch[2] - px).toDouble(), (scratch[3] - py).toDouble()) +
                hypot((scratch[4] - px).toDouble(), (scratch[5] - py).toDouble())) / 2.0
        // Average a small neighbourhood. Radius scales with module size, capped at 6 px.
        val radius = (moduleImgSize * 0.30).coerceAtMost(6.0)
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        // The radius is 0.3 of a module: a 10 px module gives 3, and a 30 px module would give 9
        // but is capped at 6.
        val rint = radius.toInt()
        // Below about 3.34 px per module the radius truncates to 0, and only the single nearest
        // pixel is read.
        if (rint < 1) {
            // Channels come from the low 24 bits as 0xRRGGBB; any higher bits are masked off.
            val p = image.pixels[iy * image.width + ix]
            return doubleArrayOf(((p shr 16) and 0xFF).toDouble(), ((p shr 8) and 0xFF).toDouble(), (p and 0xFF).toDouble())
        }
        val r2 = radius * radius
        for (dy in -rint..rint) {
            val y = iy + dy; if (y < 0 || y >= image.height) continue
            for (dx in -rint..rint) {
                // The disc test uses the fractional radius; radius 3.0 keeps 29 of the 49 pixels
                // in the square.
                if (dx * dx + dy * dy > r2) continue
                val x = ix + dx; if (x < 0 || x >= image.width) continue
                val p = image.pixels[y * image.width + x]
                r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF; n++
            }
        }
        if (n == 0) return null
        return doubleArrayOf(r.toDouble() / n, g.toDouble() / n, b.toDouble() / n)
    }

    /** Image pixels per module at a given module coordinate, the geometric mean of both axes. */
    fun moduleSizeAt(mx: Int, my: Int): Double {
        val cx = (mx + 0.5 + offsetX).toFloat(); val cy = (my + 0.5 + offsetY).toFloat()
        scratch[0] = cx; scratch[1] = cy
        scratch[2] = cx + 1f; scratch[3] = cy
        scratch[4] = cx; scratch[5] = cy + 1f
        transform.transformPoints(scratch)
        val a = hypot((scratch[2] - scratch[0]).toDouble(), (scratch[3] - scratch[1]).toDouble())
        val b = hypot((scratch[4] - scratch[0]).toDouble(), (scratch[5] - scratch[1]).toDouble())
        // For example, 4 px by 9 px gives 6.
        return sqrt(a * b)
    }
}
