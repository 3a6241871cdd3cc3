package dev.prism.core

/**
 * The colour loading of a page: how many bit planes each channel has.
 */
class Loading(val red: Int, val green: Int, val blue: Int) {

    /**
     * For example, R3 G2 B2 gives 7.
     */
    val planeCount: Int get() = red + green + blue

    /** Bits carried per module. */
    val bitsPerModule: Int get() = planeCount

    /**
     * Any channel other than 0 or 1 reads as blue.
     */
    fun depth(channel: Int): Int = when (channel) {
        0 -> red
        1 -> green
        else -> blue
    }

    val isUniform: Boolean get() = red == green && green == blue

    /**
     * The agreed plane order as (channel, bit) pairs.
     *
     * Ordered bit-level-major, with red before green before blue inside a
     * level.
     */
    fun planeOrder(): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>(planeCount)
        // For example, R2 G1 B1 gives (0,0), (1,0), (2,0), (0,1).
        for (bit in 0 until maxOf(red, green, blue)) {
            for (ch in 0..2) {
                if (depth(ch) > bit) out.add(ch to bit)
            }
        }
        return out
    }

    /** Index of [channel]'s plane [bit] within [planeOrder], or -1 if absent. */
    fun planeIndex(channel: Int, bit: Int): Int {
        // Walks the same order as planeOrder, so the two loops must stay in step.
        var index = 0
        for (b in 0 until maxOf(red, green, blue)) {
            for (ch in 0..2) {
                if (depth(ch) > b) {
                    if (ch == channel && b == bit) return index
                    index++
                }
            }
        }
        return -1
    }

    override fun equals(other: Any?): Boolean =
        other is Loading && other.red == red && other.green == green && other.blue == blue

    /**
     * Built from the same three fields as equals, so equal loadings hash alike.
     */
    override fun hashCode(): Int = (red * 31 + green) * 31 + blue

    override fun toString(): String = "R$red G$green B$blue ($bitsPerModule bits per module)"

    companion object {
        /** Candidate loadings in ascending order of bits per module. */
        val PROFILES: List<Loading> = listOf(
            Loading(1, 1, 1),
            Loading(2, 1, 1),
            Loading(2, 2, 1),
            Loading(2, 2, 2),
            Loading(3, 2, 2),
            Loading(3, 3, 2),
            Loading(3, 3, 3)
        )

        /** Profile index past the end of [PROFILES], held in reserve. */
        const val RESERVED_PROFILE = 7

        /** Every channel at the same depth. */
        fun uniform(bits: Int): Loading = Loading(bits, bits, bits)

        /**
         * Returns null for any index outside PROFILES, RESERVED_PROFILE included.
         */
        fun profile(index: Int): Loading? = PROFILES.getOrNull(index)

        /**
         * Returns -1 for a loading not in PROFILES, such as uniform(4).
         */
        fun indexOf(loading: Loading): Int =
            PROFILES.indexOfFirst { it == loading }
    }
}
