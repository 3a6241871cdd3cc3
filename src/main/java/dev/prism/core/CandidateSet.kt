package dev.prism.core

import kotlin.math.sqrt

/**
 * Candidate colours and the level triples they stand for. [nearest] picks
 * the closest under a whitened metric.
 */
class CandidateSet internal constructor(
    private val darkness: Array<IntArray>,
    private val positions: Array<DoubleArray>,
    private val metric: Array<DoubleArray>,
) {
    /**
     * It needs at least one position, because darkness[0] is returned otherwise. A strict < keeps
     * the earliest of equally near candidates.
     */
    fun nearest(corrected: DoubleArray): IntArray {
        var best = 0
        var bestD = Double.MAX_VALUE
        for (i in positions.indices) {
            val p = positions[i]
            val dr = corrected[0] - p[0]; val dg = corrected[1] - p[1]; val db = corrected[2] - p[2]
            // Squared distance is enough here, since only the ordering matters.
            val d = dr * (metric[0][0] * dr + metric[0][1] * dg + metric[0][2] * db) +
                dg * (metric[1][0] * dr + metric[1][1] * dg + metric[1][2] * db) +
                db * (metric[2][0] * dr + metric[2][1] * dg + metric[2][2] * db)
            if (d < bestD) { bestD = d; best = i }
        }
        return darkness[best]
    }

    /**
     * Smallest whitened distance between any two expected positions, under the
     * same metric [nearest] decides with.
     */
    fun minimumSeparation(): Double {
        var best = Double.MAX_VALUE
        // Each unordered pair is checked once, giving n(n − 1)/2 comparisons.
        for (i in positions.indices) for (j in i + 1 until positions.size) {
            val a = positions[i]; val b = positions[j]
            val dr = a[0] - b[0]; val dg = a[1] - b[1]; val db = a[2] - b[2]
            val d = dr * (metric[0][0] * dr + metric[0][1] * dg + metric[0][2] * db) +
                dg * (metric[1][0] * dr + metric[1][1] * dg + metric[1][2] * db) +
                db * (metric[2][0] * dr + metric[2][1] * dg + metric[2][2] * db)
            if (d < best) best = d
        }
        // The clamp keeps sqrt off a negative value if the metric yields one. With fewer than two
        // positions, this returns sqrt(Double.MAX_VALUE).
        return sqrt(best.coerceAtLeast(0.0))
    }
}
