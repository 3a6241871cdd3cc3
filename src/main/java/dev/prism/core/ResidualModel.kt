package dev.prism.core

/**
 * Model-based calibration: learns, from the calibration patches themselves, how a colour is
 * shifted on its way through print and camera.
 *
 * The per-channel [ResponseCurve] predicts each channel from that channel alone; this model lets
 * the shift of each channel depend on the colour's luminance as well.
 *
 * The model is ridge least-squares on a small polynomial basis of the ideal colour.
 */
internal class ResidualModel private constructor(
    /** Per output channel k, coefficients over the four basis terms [l, l², l·i_k, l²·i_k]. */
    private val coefficients: Array<DoubleArray>,
) {
    /**
     * The predicted shift (observed minus ideal) for an ideal colour, `[dr, dg, db]` in 0..255.
     * Zero for [ZERO].
     */
    fun shift(ideal: DoubleArray): DoubleArray {
        val terms = basis(ideal, luminance(ideal))
        val out = DoubleArray(3)
        for (k in 0 until 3) {
            var s = 0.0
            val c = coefficients[k]
            for (a in 0 until TERMS) s += c[a] * terms[k][a]
            out[k] = s
        }
        return out
    }

    companion object {
        private const val TERMS = 4

        /** A model that applies no correction. */
        val ZERO = ResidualModel(Array(3) { DoubleArray(TERMS) })

        /**
         * Rec. 601 luma weights, which sum to 1, so white (255, 255, 255) gives 255.
         */
        fun luminance(c: DoubleArray): Double = 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2]

        /** The ideal-colour basis, one row per output channel. */
        private fun basis(ideal: DoubleArray, l: Double): Array<DoubleArray> = Array(3) { k ->
            DoubleArray(TERMS).also {
                it[0] = l
                it[1] = l * l
                it[2] = l * ideal[k]
                it[3] = l * l * ideal[k]
            }
        }

        /**
         * Fits the residual model from the measured calibration sample: each [ideals] entry is a
         * patch's ideal sRGB colour (0..255) and [residuals] its observed minus ideal shift. Patches
         * with the same ideal colour are averaged first, so the model learns the colour's mean shift.
         *
         * Returns null when there are too few samples or distinct colours to support a fit, or when
         * the least-squares solve fails.
         */
        fun fit(ideals: List<DoubleArray>, residuals: List<DoubleArray>): ResidualModel? {
            // This counts raw cells before grouping. [residuals] must be at least as long as
            // [ideals].
            if (ideals.size < 16) return null // too few measured cells to fit a shift model

            // Collapse to one (ideal, mean residual) per ideal colour.
            val grouped = LinkedHashMap<List<Double>, Pair<DoubleArray, MutableList<DoubleArray>>>()
            for (i in ideals.indices) {
                // Keyed by value, because DoubleArray equality is identity and equal colours would
                // never merge.
                val key = ideals[i].toList()
                // The first array seen for a colour is kept as its ideal. Every residual for that
                // colour is collected for the mean.
                grouped.getOrPut(key) { ideals[i] to mutableListOf() }.second.add(residuals[i])
            }
            val patchIdeals = ArrayList<DoubleArray>(grouped.size)
            val patchMeans = ArrayList<DoubleArray>(grouped.size)
            for ((ideal, rs) in grouped.values) {
                patchIdeals.add(ideal)
                val mean = DoubleArray(3) { c -> rs.sumOf { it[c] } / rs.size }
                patchMeans.add(mean)
            }
            // At least 8 distinct colours are required to fit the 4 terms per channel.
            if (patchIdeals.size < 8) return null

            val lambda = DoubleArray(TERMS) { 1e-4 }
            val coefficients = Array(3) { k ->
                val designRows = patchIdeals.map { ideal -> basis(ideal, luminance(ideal))[k] }
                val target = DoubleArray(patchMeans.size) { p -> patchMeans[p][k] }
                // Array's init is inline, so a failed solve for any channel makes fit itself
                // return null.
                LinAlg.leastSquares(designRows, target, TERMS, lambda) ?: return null
            }
            return ResidualModel(coefficients)
        }
    }
}
