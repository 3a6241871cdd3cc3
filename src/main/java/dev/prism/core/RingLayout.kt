package dev.prism.core

/**
 * Where the ring sits inside the canvas margin: `ringInset` modules of white between the
 * canvas edge and the ring, the ring itself `ringThickness` modules wide, and [quietZone]
 * modules of white between the ring and the matrix.
 *
 *   compact   margin 4, inset 1, thickness 1
 *   balanced  margin 5, inset 2, thickness 1
 *   standard  margin 7, inset 2, thickness 1
 *   thick     margin 8, inset 2, thickness 2
 *
 * A layout without at least 1 module of white on each side of the ring is rejected at
 * construction.
 */
data class RingLayout(
    val margin: Int,
    val ringInset: Int,
    /** Ring cell width in modules. */
    val ringThickness: Int = 1,
) {
    init {
        require(ringInset >= 1) { "the ring needs white outside it, got ringInset=$ringInset" }
        require(ringThickness >= 1) { "ring thickness must be at least 1, got $ringThickness" }
        // quietZone is a getter computed from constructor properties, so it already has its value
        // here. As a stored property declared below init it would still read 0, and every layout
        // would be rejected.
        require(quietZone >= 1) { "the ring needs white inside it, got quietZone=$quietZone" }
    }

    /** Modules of white between the ring's inner edge and the matrix. */
    val quietZone: Int get() = margin - ringInset - ringThickness

    /**
     * Each preset passes through init when the companion initialises. Their quiet zones are 2, 2,
     * 4 and 4.
     */
    companion object {
        val COMPACT = RingLayout(margin = 4, ringInset = 1)
        val BALANCED = RingLayout(margin = 5, ringInset = 2)
        val STANDARD = RingLayout(margin = 7, ringInset = 2)
        val THICK = RingLayout(margin = 8, ringInset = 2, ringThickness = 2)

        /**
         * The list is ordered by margin 4 to 8. The unnamed entry has margin 6 and a quiet zone of
         * 3.
         */
        val SUPPORTED = listOf(COMPACT, BALANCED,
            RingLayout(margin = 6, ringInset = 2),
            STANDARD,
            THICK)
    }
}
