package dev.prism.core

import com.google.zxing.Binarizer
import com.google.zxing.DecodeHintType
import com.google.zxing.ResultPoint
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.DetectorResult
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.common.PerspectiveTransform
import com.google.zxing.multi.qrcode.detector.MultiDetector
import com.google.zxing.qrcode.detector.Detector
import kotlin.math.roundToInt

/**
 * Where a symbol sits in a capture. The function patterns are black and white in every plane, so
 * ZXing's QR detector finds a Prism symbol's finders as it would a plain QR code's; its finder
 * centres, alignment point and dimension then fix the module-space transform.
 *
 * Module (x, y) covers [x, x+1) x [y, y+1), so the top-left finder's centre is (3.5, 3.5).
 */
internal object SymbolDetector {

    /** A detection before it becomes a geometry: finder centres, alignment point and dimension. */
    private class Found(
        val topLeft: ResultPoint,
        val topRight: ResultPoint,
        val bottomLeft: ResultPoint,
        val alignment: ResultPoint?,
        val dimension: Int,
    ) {
        fun geometry(offsetX: Int = 0, offsetY: Int = 0, dimension: Int = this.dimension): SymbolGeometry {
            // The same point correspondences ZXing's detector samples through: finder centres 3.5
            // modules in from their corners, the bottom-right alignment centre 3 modules further in.
            val far = dimension - 3.5f
            val ox = offsetX.toFloat()
            val oy = offsetY.toFloat()
            val brX: Float
            val brY: Float
            val sourceBr: Float
            if (alignment != null) {
                brX = alignment.x; brY = alignment.y; sourceBr = far - 3f
            } else {
                // No alignment point: complete the parallelogram of the three finders.
                brX = topRight.x - topLeft.x + bottomLeft.x
                brY = topRight.y - topLeft.y + bottomLeft.y
                sourceBr = far
            }
            val transform = PerspectiveTransform.quadrilateralToQuadrilateral(
                3.5f, 3.5f, far, 3.5f, sourceBr, sourceBr, 3.5f, far,
                topLeft.x + ox, topLeft.y + oy, topRight.x + ox, topRight.y + oy,
                brX + ox, brY + oy, bottomLeft.x + ox, bottomLeft.y + oy,
            )
            return SymbolGeometry(dimension, transform)
        }

        fun withoutAlignment() = Found(topLeft, topRight, bottomLeft, null, dimension)
    }

    /** A candidate with how well the image agrees with its function patterns. */
    private class Scored(val found: Found, val geometry: SymbolGeometry, val finders: Double, val fine: Double) {
        val score: Double get() = (finders + fine) / 2
    }

    /** Candidate geometries, likeliest first: the ones whose function patterns the image bears out best. */
    fun candidates(image: PrismImage, thorough: Boolean): List<SymbolGeometry> =
        scoredCandidates(image, thorough).map { it.geometry }

    fun detect(image: PrismImage, thorough: Boolean): SymbolGeometry? = candidates(image, thorough).firstOrNull()

    /** Each distinct symbol in the frame, at most [wanted], best read first. */
    fun detectAll(image: PrismImage, wanted: Int): List<SymbolGeometry> {
        val luma = luma(image)
        val found = ArrayList<Found>()
        for (matrix in blackMatrices(image, luma)) {
            // MultiDetector throws when it finds no group of three finders at all.
            runCatching { MultiDetector(matrix).detectMulti(TRY_HARDER) }.getOrNull()
                ?.forEach { result -> fromResult(result)?.let { found += it } }
            runCatching { Detector(matrix).detect(TRY_HARDER) }.getOrNull()?.let { fromResult(it)?.let { f -> found += f } }
        }
        val scored = found.mapNotNull { score(image, luma, it) }
            // Groups of finders taken from different symbols (three top-left finders of a mosaic
            // also make a right angle) have no timing line between them, so they fail here.
            .filter { it.finders >= ACCEPT && it.fine >= ACCEPT }
            .sortedByDescending { it.score }
        val accepted = ArrayList<Scored>()
        for (s in scored) {
            if (accepted.size >= wanted) break
            val centre = PrismDecoder.symbolCentre(s.geometry)
            if (accepted.any { a ->
                    inside(corners(a.geometry), centre) || inside(corners(s.geometry), PrismDecoder.symbolCentre(a.geometry))
                }) continue
            accepted += s
        }
        return accepted.map { it.geometry }
    }

    /**
     * A symbol of exactly [matrixModules] modules inside the rectangle, or null. The search runs on a
     * crop, and the transform is moved back into whole-image pixels.
     */
    fun detectInRegion(
        image: PrismImage,
        matrixModules: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): SymbolGeometry? {
        // The same clamping PrismImage.crop applies, so the offset matches the crop.
        val l = left.coerceIn(0, image.width - 1)
        val t = top.coerceIn(0, image.height - 1)
        val crop = image.crop(left, top, right, bottom)
        val luma = luma(crop)
        for (s in scoredCandidates(crop, true, luma)) {
            // ZXing estimates the dimension from the finder spacing; the caller knows it, so a
            // detection a step off is redrawn at the right size and scored again.
            val found = s.found
            val again = if (found.dimension == matrixModules) s
            else score(crop, luma, Found(found.topLeft, found.topRight, found.bottomLeft, found.alignment, matrixModules))
                ?: continue
            if (again.finders < ACCEPT || again.fine < ACCEPT) continue
            return again.found.geometry(l, t)
        }
        return null
    }

    /** The geometry whose (0,0), (N,0), (N,N), (0,N) land on [corners], in that order. */
    fun fromCorners(matrixModules: Int, corners: List<DoubleArray>): SymbolGeometry {
        val n = matrixModules.toFloat()
        val c = corners.map { floatArrayOf(it[0].toFloat(), it[1].toFloat()) }
        return SymbolGeometry(
            matrixModules,
            PerspectiveTransform.quadrilateralToQuadrilateral(
                0f, 0f, n, 0f, n, n, 0f, n,
                c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1], c[3][0], c[3][1],
            ),
        )
    }

    /** Image points of (0,0), (N,0), (N,N), (0,N), clockwise from top left. */
    fun corners(geometry: SymbolGeometry): List<DoubleArray> {
        val n = geometry.matrixModules.toFloat()
        val p = floatArrayOf(0f, 0f, n, 0f, n, n, 0f, n)
        geometry.transform.transformPoints(p)
        return (0..3).map { doubleArrayOf(p[2 * it].toDouble(), p[2 * it + 1].toDouble()) }
    }

    /** Both agreement scores must reach this for a detection to count as a symbol of its own. */
    private const val ACCEPT = 0.8

    private val TRY_HARDER = mapOf(DecodeHintType.TRY_HARDER to true)

    private fun scoredCandidates(image: PrismImage, thorough: Boolean, luma: ByteArray = luma(image)): List<Scored> {
        val hints = if (thorough) TRY_HARDER else null
        val found = ArrayList<Found>()
        for (matrix in blackMatrices(image, luma)) {
            runCatching { Detector(matrix).detect(hints) }.getOrNull()?.let { fromResult(it)?.let { f -> found += f } }
            if (thorough) runCatching { MultiDetector(matrix).detectMulti(hints) }.getOrNull()
                ?.forEach { result -> fromResult(result)?.let { found += it } }
        }
        val variants = ArrayList<Found>()
        for (f in found) {
            variants += f
            // A misplaced alignment point bends the whole grid; the finders alone may fit better.
            if (f.alignment != null) variants += f.withoutAlignment()
            // The dimension is estimated from finder spacing and can land one version off.
            if (thorough) for (d in intArrayOf(f.dimension - 4, f.dimension + 4)) {
                if (d in 21..177) variants += Found(f.topLeft, f.topRight, f.bottomLeft, f.alignment, d)
            }
        }
        return variants.mapNotNull { score(image, luma, it) }.sortedByDescending { it.score }
    }

    /** A detection's finders, alignment point and dimension; ZXing lists them bottom-left, top-left, top-right. */
    private fun fromResult(result: DetectorResult): Found? {
        val p = result.points
        if (p.size < 3) return null
        return Found(p[1], p[2], p[0], p.getOrNull(3), result.bits.width)
    }

    /** The luma plane binarized two ways: locally for uneven light, globally for small or soft symbols. */
    private fun blackMatrices(image: PrismImage, luma: ByteArray): List<BitMatrix> {
        val source = ByteLuminanceSource(image.width, image.height, luma)
        return listOf<Binarizer>(HybridBinarizer(source), GlobalHistogramBinarizer(source))
            .mapNotNull { runCatching { it.blackMatrix }.getOrNull() }
    }

    /** Rec. 601 luma, one byte per pixel. */
    private fun luma(image: PrismImage): ByteArray {
        val out = ByteArray(image.width * image.height)
        for (i in out.indices) {
            val p = image.pixels[i]
            val y = (299 * ((p shr 16) and 0xFF) + 587 * ((p shr 8) and 0xFF) + 114 * (p and 0xFF)) / 1000
            out[i] = y.toByte()
        }
        return out
    }

    /**
     * How well the image agrees with the function patterns the geometry predicts: the share of
     * finder and separator modules, and of the fine timing and alignment modules, that read the
     * expected shade. A wrong dimension or a group of unrelated finders gets the fine ones wrong.
     */
    private fun score(image: PrismImage, luma: ByteArray, found: Found): Scored? {
        val n = found.dimension
        if ((n - 17) % 4 != 0 || n < 21 || n > 177) return null
        val geometry = found.geometry()
        val anchors = FunctionPatterns.anchors((n - 17) / 4)
        val values = IntArray(anchors.size) { -1 }
        val point = FloatArray(2)
        var darkSum = 0.0; var darkCount = 0; var lightSum = 0.0; var lightCount = 0
        for ((i, a) in anchors.withIndex()) {
            point[0] = a.x + 0.5f; point[1] = a.y + 0.5f
            geometry.transform.transformPoints(point)
            if (!(point[0] >= 0f && point[1] >= 0f)) continue
            val x = point[0].roundToInt(); val y = point[1].roundToInt()
            if (x >= image.width || y >= image.height) continue
            val v = luma[y * image.width + x].toInt() and 0xFF
            values[i] = v
            if (a.dark) { darkSum += v; darkCount++ } else { lightSum += v; lightCount++ }
        }
        if (darkCount == 0 || lightCount == 0) return null
        val threshold = (darkSum / darkCount + lightSum / lightCount) / 2
        var finderRight = 0; var finderAll = 0; var fineRight = 0; var fineAll = 0
        for ((i, a) in anchors.withIndex()) {
            // An anchor outside the image counts as wrong.
            val right = values[i] >= 0 && (values[i] < threshold) == a.dark
            if (a.fine) { fineAll++; if (right) fineRight++ } else { finderAll++; if (right) finderRight++ }
        }
        return Scored(
            found, geometry,
            finders = finderRight.toDouble() / finderAll.coerceAtLeast(1),
            fine = if (fineAll == 0) 1.0 else fineRight.toDouble() / fineAll,
        )
    }

    /** Whether [p] lies inside the convex quadrilateral [quad], given clockwise or anticlockwise. */
    private fun inside(quad: List<DoubleArray>, p: DoubleArray): Boolean {
        var sign = 0
        for (i in 0..3) {
            val a = quad[i]; val b = quad[(i + 1) % 4]
            val cross = (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0])
            val s = if (cross > 0) 1 else if (cross < 0) -1 else 0
            if (s == 0) continue
            if (sign == 0) sign = s else if (s != sign) return false
        }
        return true
    }
}
