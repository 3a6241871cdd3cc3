package dev.prism.core

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Small dense linear algebra for the sizes this decoder works with: 3x3
 * perspective transforms and small least-squares systems.
 * Matrices are arrays of rows throughout.
 */
object LinAlg {

    /**
     * Solves `A x = b` by Gaussian elimination with partial pivoting.
     * Returns null when the matrix is singular (to working precision).
     */
    fun solve(matrix: Array<DoubleArray>, rhs: DoubleArray): DoubleArray? {
        val n = rhs.size
        // Works on copies so the caller's matrix and right-hand side are left untouched.
        val a = Array(n) { matrix[it].copyOf() }
        val b = rhs.copyOf()
        for (col in 0 until n) {
            var pivot = col
            for (row in col + 1 until n) {
                if (abs(a[row][col]) > abs(a[pivot][col])) pivot = row
            }
            // The singular test is absolute and not scaled to the entries, so a matrix of
            // uniformly tiny values also returns null.
            if (abs(a[pivot][col]) < 1e-12) return null
            if (pivot != col) {
                // Swaps the row references, not their contents.
                a[pivot] = a[col].also { a[col] = a[pivot] }
                b[pivot] = b[col].also { b[col] = b[pivot] }
            }
            for (row in col + 1 until n) {
                val factor = a[row][col] / a[col][col]
                if (factor == 0.0) continue
                // Starts at col because entries left of the pivot column are already zero in both
                // rows.
                for (k in col until n) a[row][k] -= factor * a[col][k]
                b[row] -= factor * b[col]
            }
        }
        val x = DoubleArray(n)
        for (row in n - 1 downTo 0) {
            var sum = b[row]
            for (k in row + 1 until n) sum -= a[row][k] * x[k]
            // Every diagonal entry passed the pivot test, so this divides by a nonzero value.
            x[row] = sum / a[row][row]
        }
        return x
    }

    /**
     * Least squares for an overdetermined system, via the normal
     * equations. A ridge relative to the mean diagonal of AᵀA is added to
     * each diagonal term, scaled by [ridgePerTerm] for that unknown (1e-9
     * when absent), plus 1e-12. Returns null with fewer rows than unknowns.
     */
    fun leastSquares(
        rows: List<DoubleArray>,
        targets: DoubleArray,
        unknowns: Int,
        ridgePerTerm: DoubleArray? = null
    ): DoubleArray? {
        if (rows.size < unknowns) return null
        val ata = Array(unknowns) { DoubleArray(unknowns) }
        val atb = DoubleArray(unknowns)
        for (i in rows.indices) {
            val row = rows[i]
            val y = targets[i]
            for (p in 0 until unknowns) {
                atb[p] += row[p] * y
                for (q in 0 until unknowns) ata[p][q] += row[p] * row[q]
            }
        }
        var trace = 0.0
        for (p in 0 until unknowns) trace += ata[p][p]
        // The mean diagonal sets the ridge's scale. For example, a trace of 8 over 4 unknowns
        // gives 2, so each default term adds 2e-9 + 1e-12. The constant keeps the diagonal above
        // zero even when every row is zero.
        val ridge = trace / unknowns
        for (p in 0 until unknowns) {
            ata[p][p] += ridge * (ridgePerTerm?.get(p) ?: 1e-9) + 1e-12
        }
        return solve(ata, atb)
    }

    /**
     * Estimates the 3x3 homography mapping [from] onto [to] (Hartley
     * normalisation + DLT, h33 fixed at 1). Returns null on degenerate
     * or under-determined input.
     */
    fun homography(from: List<DoubleArray>, to: List<DoubleArray>): Array<DoubleArray>? {
        // Applies a normaliser [cx, cy, scale] to a point as (p - c) * scale.
        fun normalise(n: DoubleArray, p: DoubleArray): DoubleArray =
            doubleArrayOf((p[0] - n[0]) * n[2], (p[1] - n[1]) * n[2])

        // Each correspondence gives two equations, so four points are the minimum for the eight
        // unknowns.
        if (from.size < 4 || from.size != to.size) return null
        val nf = normaliser(from) ?: return null
        val nt = normaliser(to) ?: return null
        val rows = ArrayList<DoubleArray>(from.size * 2)
        val targets = ArrayList<Double>(from.size * 2)
        for (i in from.indices) {
            val (x, y) = normalise(nf, from[i])
            val (u, v) = normalise(nt, to[i])
            // This row comes from u·(h6 x + h7 y + 1) = h0 x + h1 y + h2, rearranged to be linear
            // in h. The next row does the same for v.
            rows.add(doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y))
            targets.add(u)
            rows.add(doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y))
            targets.add(v)
        }
        val h = leastSquares(rows, targets.toDoubleArray(), 8) ?: return null
        val normalisedResult = arrayOf(
            doubleArrayOf(h[0], h[1], h[2]),
            doubleArrayOf(h[3], h[4], h[5]),
            doubleArrayOf(h[6], h[7], 1.0)
        )
        // Undo the normalisations: H = T_to⁻¹ · H_n · T_from.
        val tFrom = arrayOf(
            doubleArrayOf(nf[2], 0.0, -nf[0] * nf[2]),
            doubleArrayOf(0.0, nf[2], -nf[1] * nf[2]),
            doubleArrayOf(0.0, 0.0, 1.0)
        )
        // Inverts the normaliser: the inverse of (p - c) * s is q / s + c.
        val tToInverse = arrayOf(
            doubleArrayOf(1.0 / nt[2], 0.0, nt[0]),
            doubleArrayOf(0.0, 1.0 / nt[2], nt[1]),
            doubleArrayOf(0.0, 0.0, 1.0)
        )
        // Matrices act on column vectors, so the rightmost factor applies first: normalise, map,
        // then denormalise.
        return multiply(tToInverse, multiply(normalisedResult, tFrom))
    }

    /** Affine map about the centroid; the RMS distance scales to sqrt(2). */
    private fun normaliser(points: List<DoubleArray>): DoubleArray? {
        var cx = 0.0
        var cy = 0.0
        for (p in points) {
            cx += p[0]
            cy += p[1]
        }
        cx /= points.size
        cy /= points.size
        var rms = 0.0
        for (p in points) {
            val dx = p[0] - cx
            val dy = p[1] - cy
            rms += dx * dx + dy * dy
        }
        rms = sqrt(rms / points.size)
        // All points coincide, or nearly, so no scale exists.
        if (rms < 1e-9) return null
        // For example, an RMS distance of 50 gives a scale of about 0.0283.
        val scale = sqrt(2.0) / rms
        // Returned as [cx, cy, scale] and applied as (p - c) * scale.
        return doubleArrayOf(cx, cy, scale)
    }

    private fun multiply(a: Array<DoubleArray>, b: Array<DoubleArray>): Array<DoubleArray> {
        val out = Array(3) { DoubleArray(3) }
        for (r in 0 until 3) for (c in 0 until 3) {
            out[r][c] = a[r][0] * b[0][c] + a[r][1] * b[1][c] + a[r][2] * b[2][c]
        }
        return out
    }

    /** Applies a 3x3 homography to a point (projective divide). */
    fun applyHomography(h: Array<DoubleArray>, x: Double, y: Double): DoubleArray {
        // A point where w is zero maps to infinite or NaN coordinates.
        val w = h[2][0] * x + h[2][1] * y + h[2][2]
        return doubleArrayOf(
            (h[0][0] * x + h[0][1] * y + h[0][2]) / w,
            (h[1][0] * x + h[1][1] * y + h[1][2]) / w
        )
    }
}
