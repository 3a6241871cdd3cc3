package dev.prism.core

/**
 * Per-module colour correction for a captured symbol.
 *
 * Black and white are fitted per channel as quadratic surfaces over the
 * normalised module position, each channel is then linearised through its
 * response curve and unmixed by a leakage matrix. Expected positions of ideal
 * colours come from a residual model, and distances are measured under a
 * whitening metric.
 */
class Calibration internal constructor(
    /** Per-channel surface coefficients [a0, ax, ay, axy, axx, ayy] for black. */
    private val blackField: Array<DoubleArray>,
    /** Per-channel surface coefficients of the same form for white. */
    private val whiteField: Array<DoubleArray>,
    /** Per-channel response curve. */
    private val curves: Array<ResponseCurve>,
    /** Inverse leakage: corrected = mix * [linear, 1]. */
    private val mix: Array<DoubleArray>,
    /** Shift added to an ideal colour to predict its corrected response. */
    private val residual: ResidualModel,
    /** Whitening metric used by [verdictSeparation] and [whitenedNormSquared]. */
    private val metric: Array<DoubleArray>,
    val quality: CaptureQuality?,
    val ringCellsSeen: Int,
    /** Matrix modules of the symbol that produced this. */
    val matrixModules: Int = 0,
) {
    /** Correct one module's response at normalised position ([nx], [ny]). */
    fun correct(rgb: DoubleArray, nx: Double, ny: Double): DoubleArray {
        val linear = DoubleArray(3)
        for (c in 0..2) {
            val black = evalField(blackField[c], nx, ny)
            val white = evalField(whiteField[c], nx, ny)
            // The span is floored at 8.0 so that a position where white barely exceeds black, or
            // falls below it, cannot divide by zero or flip sign. For example, black 100 and white
            // 103 give a span of 8.
            val span = (white - black).coerceAtLeast(8.0)
            // The reading is normalised so black maps to 0 and white to 1 before the curve is
            // inverted. Readings outside the two can land outside 0..1.
            linear[c] = curves[c].inverse((rgb[c] - black) / span)
        }
        val out = DoubleArray(3)
        for (i in 0..2) {
            // Each mix row has four entries: three channel gains and a constant offset.
            out[i] = mix[i][0] * linear[0] + mix[i][1] * linear[1] + mix[i][2] * linear[2] + mix[i][3]
        }
        return out
    }

    fun expected(ideal: DoubleArray): DoubleArray {
        // The prediction is the ideal colour plus whatever shift the residual model returns for
        // it.
        val shift = residual.shift(ideal)
        return DoubleArray(3) { i -> ideal[i] + shift[i] }
    }

    /**
     * Every combination of the ladder levels of [loading], at its expected
     * corrected position, under the identity metric.
     */
    fun candidates(loading: Loading): CandidateSet {
        // Channels may have different depths, and a depth d gives 2^d levels.
        val ladders = Array(3) { c ->
            val levels = 1 shl loading.depth(c)
            DoubleArray(levels) { i -> PrismEncoder.levelIntensity(i, loading.depth(c)) }
        }
        // For example, depths 2, 2 and 1 give 4 × 4 × 2 = 32 candidates.
        val count = ladders[0].size * ladders[1].size * ladders[2].size
        val darkness = ArrayList<IntArray>(count)
        val positions = ArrayList<DoubleArray>(count)
        for (r in ladders[0].indices) for (g in ladders[1].indices) for (b in ladders[2].indices) {
            darkness.add(intArrayOf(r, g, b))
            positions.add(
                expected(
                    doubleArrayOf(
                        ladders[0][r],
                        ladders[1][g],
                        ladders[2][b],
                    ),
                ),
            )
        }
        // With the identity metric, nearest picks by plain squared RGB distance.
        return CandidateSet(
            darkness.toTypedArray(),
            positions.toTypedArray(),
            IDENTITY_METRIC,
        )
    }

    /**
     * Minimum whitened separation between the expected positions of all
     * colours with [bitsPerChannel] levels in every channel.
     */
    fun verdictSeparation(bitsPerChannel: Int): Double {
        // This covers levels³ colours, so 3 bits gives 512 colours and 130,816 pairs in
        // minimumSeparation.
        val levels = 1 shl bitsPerChannel
        val ladder = DoubleArray(levels) { i -> PrismEncoder.levelIntensity(i, bitsPerChannel) }
        val count = levels * levels * levels
        val darkness = ArrayList<IntArray>(count)
        val positions = ArrayList<DoubleArray>(count)
        for (r in ladder.indices) {
            for (g in ladder.indices) {
                for (b in ladder.indices) {
                    darkness.add(intArrayOf(r, g, b))
                    positions.add(expected(doubleArrayOf(ladder[r], ladder[g], ladder[b])))
                }
            }
        }
        return CandidateSet(darkness.toTypedArray(), positions.toTypedArray(), metric)
            .minimumSeparation()
    }

    /**
     * This calibration's black and white fields and matrix size, with the curves, mix,
     * residual, metric, quality and ring count taken from [donor].
     */
    fun withChromaFrom(donor: Calibration): Calibration = Calibration(
        blackField, whiteField, donor.curves, donor.mix, donor.residual, donor.metric,
        donor.quality, donor.ringCellsSeen, matrixModules,
    )

    /**
     * The surface is a0 + ax·x + ay·y + axy·x·y + axx·x² + ayy·y².
     */
    private fun evalField(coefficients: DoubleArray, nx: Double, ny: Double): Double =
        coefficients[0] + coefficients[1] * nx + coefficients[2] * ny + coefficients[3] * nx * ny +
            coefficients[4] * nx * nx + coefficients[5] * ny * ny

    /** Squared whitened (Mahalanobis) norm of [residual] under the metric. */
    fun whitenedNormSquared(residual: DoubleArray): Double {
        val dr = residual[0]; val dg = residual[1]; val db = residual[2]
        // This is the quadratic form rᵀ·metric·r, and under the identity metric it is the squared
        // Euclidean length.
        return dr * (metric[0][0] * dr + metric[0][1] * dg + metric[0][2] * db) +
            dg * (metric[1][0] * dr + metric[1][1] * dg + metric[1][2] * db) +
            db * (metric[2][0] * dr + metric[2][1] * dg + metric[2][2] * db)
    }

    companion object {
        /**
         * Every set from candidates shares these mutable arrays, so writing to them changes all of
         * those sets.
         */
        val IDENTITY_METRIC = Array(3) { i ->
            DoubleArray(3) { j -> if (i == j) 1.0 else 0.0 }
        }
    }
}
