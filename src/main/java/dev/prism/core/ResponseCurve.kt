package dev.prism.core

/**
 * A measured per-channel response curve: the shape of light in versus light out for one printed
 * ink as the camera sees it.
 *
 * Built from calibration patches. Each patch carries the ideal level it was meant to print; the
 * camera records what actually came back. The curve maps ideal to observed.
 *
 * Decoding predicts the sample that *should* have been read (ideal) for a colour that *was*
 * read (observed). That inverse interpolates piecewise-linearly between the measured knots.
 *
 * Input and output are in 0..1.
 */
class ResponseCurve(
    /** Observed response at evenly spaced ideal levels. */
    private val points: DoubleArray,
) {
    private val knotObserved: DoubleArray
    private val knotIdeal: DoubleArray

    init {
        val ideals = ArrayList<Double>(points.size)
        val observed = ArrayList<Double>(points.size)
        for (i in points.indices) {
            val value = points[i]
            // A point is kept only if it rises more than MIN_KNOT_STEP above the last kept one.
            // This keeps the knots strictly increasing, so inverse is single-valued. Points [0,
            // 0.5, 0.5005, 1] give knots 0, 0.5, 1 at ideals 0, 1/3, 1.
            if (observed.isEmpty() || value > observed.last() + MIN_KNOT_STEP) {
                observed.add(value)
                ideals.add(i.toDouble() / (points.size - 1))
            }
        }
        // A flat or falling curve leaves fewer than two knots, and inverse falls back to identity.
        if (observed.size < 2) {
            knotObserved = doubleArrayOf(0.0, 1.0)
            knotIdeal = doubleArrayOf(0.0, 1.0)
        } else {
            knotObserved = observed.toDoubleArray()
            knotIdeal = ideals.toDoubleArray()
        }
    }

    /** Predicts the observed response for an ideal level (piecewise linear over the patches). */
    fun forward(ideal: Double): Double {
        // forward reads the raw points, not the knots, so it still sees values that inverse
        // dropped.
        val x = ideal.coerceIn(0.0, 1.0) * (points.size - 1)
        // Clamping keeps lo + 1 in range. An ideal of 1.0 gives lo = size − 2 and frac = 1.
        val lo = Math.floor(x).toInt().coerceIn(0, points.size - 2)
        val frac = (x - lo).coerceIn(0.0, 1.0)
        return points[lo] * (1 - frac) + points[lo + 1] * frac
    }

    /**
     * Inverts the response: the ideal level whose observed response matches [observed].
     *
     * Where the curve saturates and repeats values, only the first of the repeated points is kept
     * as a knot, so the smallest matching level is returned. Values outside the knots are
     * extrapolated linearly.
     */
    fun inverse(observed: Double): Double = interpolate(knotObserved, knotIdeal, observed)

    private fun interpolate(xs: DoubleArray, ys: DoubleArray, value: Double): Double {
        val last = xs.size - 1
        // Below the first knot, the first segment's slope is extended. The knot step keeps the
        // divisor nonzero.
        if (value <= xs[0]) return ys[0] + (value - xs[0]) / (xs[1] - xs[0]) * (ys[1] - ys[0])
        if (value >= xs[last]) {
            return ys[last] + (value - xs[last]) / (xs[last] - xs[last - 1]) * (ys[last] - ys[last - 1])
        }
        for (i in 0 until last) {
            if (value <= xs[i + 1]) {
                val frac = (value - xs[i]) / (xs[i + 1] - xs[i])
                return ys[i] + frac * (ys[i + 1] - ys[i])
            }
        }
        return ys[last]
    }

    companion object {
        private const val MIN_KNOT_STEP = 1e-3

        /** An identity response curve of [steps] evenly spaced points. */
        fun linear(steps: Int): ResponseCurve =
            ResponseCurve(DoubleArray(steps) { it.toDouble() / (steps - 1) })
    }
}
