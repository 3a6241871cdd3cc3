package dev.prism.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * What the colours of a captured symbol mean. The function patterns pin black and white at known
 * modules, which gives the light field over the symbol; the ring's palette cells then give each
 * channel's response, the leakage between channels, and how noisy the capture is.
 *
 * Raw samples are 0..255; everything a [Calibration] hands out lives in 0..1.
 */
internal object Calibrator {

    /** Unbleed the ring cells whatever the scale, not only below [UNBLEED_BELOW_PIXELS]. */
    var unbleedRingAtEveryScale: Boolean = false

    /** Per channel bleed that the last [deblur] measured, null when it could not measure any. */
    var lastBleed: DoubleArray? = null

    /** Fewer ring cells than this cannot cover the 32 entry palette, so they are not used. */
    private const val MIN_RING_CELLS = 32

    /**
     * Below this many pixels per module a one-module ring cell's sample takes in its neighbours,
     * so its colour is unbled before it is believed.
     */
    private const val UNBLEED_BELOW_PIXELS = 6.0

    /**
     * Two neighbouring levels count as separated when they sit this many sigmas apart, which
     * leaves each a margin of two and a half sigmas before it reads as the other.
     */
    private const val LEVEL_SPACING_SIGMAS = 5.0

    /** Noise floor of the whitening metric: a clean ring would otherwise whiten to infinity. */
    private const val MIN_SIGMA = 0.004

    /** Bleed below this is left alone: a sharp capture comes back unchanged. */
    private const val SHARP_BLEED = 0.01

    /** The deblur iteration converges below 1/8 per neighbour; stronger blur is only partly undone. */
    private const val MAX_BLEED = 0.1

    private const val DEBLUR_PASSES = 8

    /**
     * Ridge per field term [1, x, y, xy, xx, yy]: the anchors crowd into three corners and two
     * lines, so the curvature terms are held back where the anchors cannot pin them.
     */
    private val FIELD_RIDGE = doubleArrayOf(1e-9, 1e-6, 1e-6, 1e-2, 1e-2, 1e-2)

    /** A module's centre as the normalised position corrections and ring samples use. */
    fun normalise(x: Int, N: Int): Double = (x + 0.5) / N

    /** A calibration from the matrix alone: the black and white fields, everything else neutral. */
    fun fieldOnly(version: Int, N: Int, raw: Array<Array<DoubleArray?>>): Calibration {
        val fields = fitFields(version, N, raw)
        return Calibration(
            fields.black, fields.white, Array(3) { ResponseCurve.linear(Ring.RAMP_STEPS) }, identityMix(),
            ResidualModel.ZERO, identityMetric(), null, 0, N,
        )
    }

    /**
     * The full calibration: fields from the matrix, then response curves, leakage mix, residual
     * model, whitening metric and capture quality from the ring cells. Too few cells give what the
     * matrix alone gives.
     */
    fun build(
        version: Int,
        N: Int,
        raw: Array<Array<DoubleArray?>>,
        ring: List<RingSample>,
        pixelsPerModule: Double,
    ): Calibration {
        if (ring.size < MIN_RING_CELLS) return fieldOnly(version, N, raw)
        val fields = fitFields(version, N, raw)

        // The matrix handed in may already be deblurred, so the bleed comes from the deblur
        // that ran on it; only without one is it measured here.
        val bleed = lastBleed ?: measureBleed(version, N, raw)?.bleed
        val cells = if (bleed != null && bleed.any { it >= SHARP_BLEED } &&
            (unbleedRingAtEveryScale || pixelsPerModule < UNBLEED_BELOW_PIXELS)
        ) unbleed(ring, N, fields, bleed) else ring

        val norm = cells.map { cell -> DoubleArray(3) { c -> fields.normalised(cell.rgb[c], c, cell.nx, cell.ny) } }
        // Each channel's ramp, read through the fields, is that channel's response curve.
        val curves = Array(3) { c ->
            ResponseCurve(DoubleArray(Ring.RAMP_STEPS) { step ->
                val index = Ring.rampCell(c, step)
                val seen = cells.indices.filter { cells[it].paletteIndex == index }.map { norm[it][c] }
                if (seen.isEmpty()) step / (Ring.RAMP_STEPS - 1.0) else median(seen)
            })
        }
        val linear = norm.map { n -> DoubleArray(3) { c -> curves[c].inverse(n[c]) } }
        val ideals = cells.map { cell -> DoubleArray(3) { c -> Ring.normalised(cell.paletteIndex, c) } }

        // Leakage: the affine map that takes every cell's linear reading to its palette colour.
        val rows = linear.map { doubleArrayOf(it[0], it[1], it[2], 1.0) }
        val mix = Array(3) { i ->
            LinAlg.leastSquares(rows, DoubleArray(ideals.size) { ideals[it][i] }, 4)
                ?: identityMix()[i]
        }
        val corrected = linear.map { l -> DoubleArray(3) { i -> mix[i][0] * l[0] + mix[i][1] * l[1] + mix[i][2] * l[2] + mix[i][3] } }
        val residual = ResidualModel.fit(ideals, corrected.indices.map { k -> DoubleArray(3) { c -> corrected[k][c] - ideals[k][c] } })
            ?: ResidualModel.ZERO

        // What is left once the residual model has predicted each cell is the capture's noise.
        val errors = corrected.indices.map { k ->
            val shift = residual.shift(ideals[k])
            DoubleArray(3) { c -> corrected[k][c] - ideals[k][c] - shift[c] }
        }
        val covariance = Array(3) { i -> DoubleArray(3) { j -> errors.sumOf { it[i] * it[j] } / errors.size } }
        val sigma = DoubleArray(3) { c -> sqrt(covariance[c][c]) }
        for (c in 0..2) covariance[c][c] += MIN_SIGMA * MIN_SIGMA
        val metric = inverse(covariance) ?: identityMetric()

        val unrated = Calibration(fields.black, fields.white, curves, mix, residual, metric, null, cells.size, N)
        val separation = DoubleArray(3) { unrated.verdictSeparation(it + 1) }
        val channels = List(3) { c ->
            ChannelQuality(sigma[c], (floor(1.0 / (LEVEL_SPACING_SIGMAS * sigma[c])) + 1).coerceIn(1.0, 8.0).toInt())
        }
        // Whole bits the weakest channel carries: 2 or 3 levels give 1 bit, 4 to 7 give 2, 8 give 3.
        val bits = channels.minOf { 31 - it.usableLevels.countLeadingZeroBits() }
        val quality = CaptureQuality(channels[0], channels[1], channels[2], bits, pixelsPerModule, separation)
        return Calibration(fields.black, fields.white, curves, mix, residual, metric, quality, cells.size, N)
    }

    /**
     * Undo the blur between neighbouring modules. The bleed per channel is measured on the function
     * patterns, whose true shades are known, and recorded in [lastBleed]; each channel with a real
     * bleed is then deconvolved over the whole matrix.
     */
    fun deblur(version: Int, N: Int, raw: Array<Array<DoubleArray?>>): Array<Array<DoubleArray?>> {
        val measured = measureBleed(version, N, raw)
        lastBleed = measured?.bleed?.copyOf()
        if (measured == null || measured.bleed.all { it < SHARP_BLEED }) return raw
        val bleed = measured.bleed
        // Outside the matrix lies the quiet zone, white.
        fun outside(c: Int, x: Int, y: Int): Double = evalField(measured.white[c], normalise(x, N), normalise(y, N))

        var current = Array(N) { y -> Array(N) { x -> raw[y][x]?.copyOf() } }
        // Jacobi iteration towards the t with t + bleed * laplacian(t) = raw.
        repeat(DEBLUR_PASSES) {
            val prev = current
            current = Array(N) { y ->
                Array(N) { x ->
                    val obs = raw[y][x] ?: return@Array null
                    val t = prev[y][x]!!
                    DoubleArray(3) { c ->
                        if (bleed[c] < SHARP_BLEED) return@DoubleArray obs[c]
                        var sum = 0.0
                        for ((dx, dy) in NEIGHBOURS) {
                            val nx = x + dx; val ny = y + dy
                            sum += if (nx !in 0 until N || ny !in 0 until N) outside(c, nx, ny)
                            else prev[ny][nx]?.get(c) ?: t[c]
                        }
                        obs[c] - bleed[c] * (sum - 4 * t[c])
                    }
                }
            }
        }
        return current
    }

    private val NEIGHBOURS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

    private class Fields(val black: Array<DoubleArray>, val white: Array<DoubleArray>) {
        /** A raw channel value stretched between the fields, 0 at black and 1 at white. */
        fun normalised(value: Double, c: Int, nx: Double, ny: Double): Double {
            val b = evalField(black[c], nx, ny)
            // The same floor Calibration.correct applies to the span.
            return (value - b) / (evalField(white[c], nx, ny) - b).coerceAtLeast(8.0)
        }
    }

    private class Bleed(val bleed: DoubleArray, val white: Array<DoubleArray>)

    /** Black and white fields per channel, fitted to the known dark and light function modules. */
    private fun fitFields(version: Int, N: Int, raw: Array<Array<DoubleArray?>>): Fields {
        val anchors = FunctionPatterns.anchors(version).filter { raw[it.y][it.x] != null }
        fun fit(dark: Boolean, c: Int): DoubleArray {
            val chosen = anchors.filter { it.dark == dark }
            val rows = chosen.map { fieldTerms(normalise(it.x, N), normalise(it.y, N)) }
            val targets = DoubleArray(chosen.size) { raw[chosen[it].y][chosen[it].x]!![c] }
            return robustFit(rows, targets) ?: doubleArrayOf(if (dark) 0.0 else 255.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        }
        return Fields(Array(3) { fit(true, it) }, Array(3) { fit(false, it) })
    }

    /**
     * Least squares, then again without the anchors that sit far off the first fit: a finder
     * module under a glint or a timing module smeared by blur should not bend the whole field.
     */
    private fun robustFit(rows: List<DoubleArray>, targets: DoubleArray): DoubleArray? {
        val first = LinAlg.leastSquares(rows, targets, 6, FIELD_RIDGE) ?: return null
        val residuals = rows.indices.map { abs(targets[it] - dot(first, rows[it])) }
        val cut = maxOf(3 * 1.4826 * median(residuals), 6.0)
        val keep = rows.indices.filter { residuals[it] <= cut }
        if (keep.size == rows.size || keep.size < 12) return first
        return LinAlg.leastSquares(keep.map { rows[it] }, DoubleArray(keep.size) { targets[keep[it]] }, 6, FIELD_RIDGE) ?: first
    }

    /**
     * The bleed per channel: each function module whose four neighbours were sampled reads as its
     * true shade (the black or white field at its position) plus bleed times the laplacian of
     * what was read around it. Fields and bleed are fitted together, one channel at a time.
     */
    private fun measureBleed(version: Int, N: Int, raw: Array<Array<DoubleArray?>>): Bleed? {
        val usable = FunctionPatterns.anchors(version).filter { a ->
            raw[a.y][a.x] != null && NEIGHBOURS.all { (dx, dy) ->
                val x = a.x + dx; val y = a.y + dy
                x in 0 until N && y in 0 until N && raw[y][x] != null
            }
        }
        if (usable.count { it.dark } < 12 || usable.count { !it.dark } < 12) return null
        val bleed = DoubleArray(3)
        val white = Array(3) { DoubleArray(6) }
        for (c in 0..2) {
            val rows = usable.map { a ->
                val terms = fieldTerms(normalise(a.x, N), normalise(a.y, N))
                val own = raw[a.y][a.x]!![c]
                val lap = NEIGHBOURS.sumOf { (dx, dy) -> raw[a.y + dy][a.x + dx]!![c] } - 4 * own
                // Columns: six black field terms, six white field terms, then the laplacian,
                // scaled to the order of the field terms so the ridge treats them alike.
                DoubleArray(13).also { row ->
                    terms.copyInto(row, if (a.dark) 0 else 6)
                    row[12] = lap / 255.0
                }
            }
            val targets = DoubleArray(usable.size) { raw[usable[it].y][usable[it].x]!![c] }
            val fit = LinAlg.leastSquares(rows, targets, 13, FIELD_RIDGE + FIELD_RIDGE + doubleArrayOf(1e-9)) ?: return null
            bleed[c] = (fit[12] / 255.0).coerceIn(0.0, MAX_BLEED)
            fit.copyInto(white[c], 0, 6, 12)
        }
        return Bleed(bleed, white)
    }

    /**
     * Ring cells one module wide, less what their neighbours bled into them: the cells before and
     * after along the ring, and the white either side of it.
     */
    private fun unbleed(ring: List<RingSample>, N: Int, fields: Fields, bleed: DoubleArray): List<RingSample> {
        val steps = ring.indices.map { i ->
            val a = ring[i]; val b = ring[(i + 1) % ring.size]
            hypot(a.nx - b.nx, a.ny - b.ny) * N
        }
        // A thicker cell is read at its middle, a module or more from any other colour.
        if (median(steps) > 1.5) return ring
        return ring.mapIndexed { i, cell ->
            fun adjacent(other: RingSample) = abs(hypot(other.nx - cell.nx, other.ny - cell.ny) * N - 1.0) < 0.25
            val prev = ring[(i - 1 + ring.size) % ring.size]
            val next = ring[(i + 1) % ring.size]
            val rgb = DoubleArray(3) { c ->
                val own = cell.rgb[c]
                // The white field is only extrapolated as far as the matrix edge.
                val white = evalField(fields.white[c], cell.nx.coerceIn(0.0, 1.0), cell.ny.coerceIn(0.0, 1.0))
                val around = 2 * white +
                    (if (adjacent(prev)) prev.rgb[c] else own) +
                    (if (adjacent(next)) next.rgb[c] else own)
                own - bleed[c] * (around - 4 * own)
            }
            RingSample(cell.paletteIndex, cell.nx, cell.ny, rgb)
        }
    }

    /** Field terms [1, x, y, xy, xx, yy], the form Calibration evaluates. */
    private fun fieldTerms(nx: Double, ny: Double) = doubleArrayOf(1.0, nx, ny, nx * ny, nx * nx, ny * ny)

    private fun evalField(c: DoubleArray, nx: Double, ny: Double): Double = dot(c, fieldTerms(nx, ny))

    private fun dot(a: DoubleArray, b: DoubleArray): Double {
        var s = 0.0
        for (i in a.indices) s += a[i] * b[i]
        return s
    }

    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
    }

    private fun identityMix(): Array<DoubleArray> = Array(3) { i -> DoubleArray(4) { j -> if (i == j) 1.0 else 0.0 } }

    /** A fresh identity: Calibration.IDENTITY_METRIC is shared and must not leak into a calibration. */
    private fun identityMetric(): Array<DoubleArray> = Array(3) { i -> DoubleArray(3) { j -> if (i == j) 1.0 else 0.0 } }

    private fun inverse(m: Array<DoubleArray>): Array<DoubleArray>? {
        val columns = Array(3) { j -> LinAlg.solve(m, DoubleArray(3) { if (it == j) 1.0 else 0.0 }) ?: return null }
        return Array(3) { i -> DoubleArray(3) { j -> columns[j][i] } }
    }
}
