package dev.prism.core

import com.google.zxing.qrcode.decoder.Version
import kotlin.math.abs

/**
 * The modules a QR symbol spends on navigation, and the shades they take:
 * the three finders with their separators, the timing lines, and the
 * alignment patterns of versions past 1.
 */
object FunctionPatterns {

    /**
     * One pinned module. [fine] marks the timing modules and the inner
     * three-by-three of each alignment pattern.
     */
    class Anchor(val x: Int, val y: Int, val dark: Boolean, val fine: Boolean = false)

    fun anchors(version: Int): List<Anchor> = build(version).values.toList()

    /**
     * The map is keyed by packed (x, y), so a later put replaces an earlier one for the same
     * module while the key keeps its first place in order.
     */
    private fun build(version: Int): LinkedHashMap<Long, Anchor> {
        val n = QrPlanes.matrixModules(version)
        val out = LinkedHashMap<Long, Anchor>(512)

        // The three finders, each with its separator.
        addFinder(out, 0, 0, n)
        /**
         * x is the column: top-right finder, then bottom-left.
         */
        addFinder(out, n - 7, 0, n)
        addFinder(out, 0, n - 7, n)

        // Timing lines along row 6 and column 6.
        val last = n - 9
        /**
         * Timing runs between the separators, from 8 to n - 9; for version 1, n = 21 gives 8..12.
         */
        if (last >= 8) {
            for (i in 8..last) {
                // Even positions are dark, so each line starts and ends dark.
                put(out, Anchor(i, 6, i % 2 == 0, fine = true))
                put(out, Anchor(6, i, i % 2 == 0, fine = true))
            }
        }

        // Alignment patterns, skipping the three centres that overlap the finders.
        val centers = Version.getVersionForNumber(version).alignmentPatternCenters
        if (centers.isNotEmpty()) {
            val first = centers.first()
            val lastCenter = centers.last()
            for (cy in centers) {
                for (cx in centers) {
                    // These three centres would land on the finders.
                    if (cx == first && cy == first ||
                        cx == first && cy == lastCenter ||
                        cx == lastCenter && cy == first
                    ) {
                        continue
                    }
                    for (dy in -2..2) {
                        for (dx in -2..2) {
                            val ring = maxOf(abs(dx), abs(dy))
                            // The ring sets the shade: the centre (ring 0) and the outer ring (2)
                            // are dark, ring 1 is light. These puts overwrite any timing modules
                            // they cover.
                            put(out, Anchor(cx + dx, cy + dy, dark = ring != 1, fine = ring <= 1))
                        }
                    }
                }
            }
        }
        return out
    }

    private fun addFinder(out: LinkedHashMap<Long, Anchor>, ox: Int, oy: Int, n: Int) {
        for (dy in 0 until 7) {
            for (dx in 0 until 7) {
                val dark = dx == 0 || dx == 6 || dy == 0 || dy == 6 ||
                    (dx in 2..4 && dy in 2..4)
                put(out, Anchor(ox + dx, oy + dy, dark))
            }
        }
        // The light separator beside the finder.
        val sx = if (ox == 0) 7 else n - 8
        val sy = if (oy == 0) 7 else n - 8
        for (dy in 0 until 7) put(out, Anchor(sx, oy + dy, dark = false))
        for (dx in 0 until 7) put(out, Anchor(ox + dx, sy, dark = false))
        // This is the corner where the separator row and column meet.
        put(out, Anchor(sx, sy, dark = false))
    }

    private fun put(map: LinkedHashMap<Long, Anchor>, anchor: Anchor) {
        map[(anchor.x.toLong() shl 32) or (anchor.y.toLong() and 0xffffffffL)] = anchor
    }
}
