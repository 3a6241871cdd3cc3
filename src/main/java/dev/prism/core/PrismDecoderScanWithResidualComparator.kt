package dev.prism.core

// Orders pairs by the residual of their calibration, lowest first.
class PrismDecoderScanWithResidualComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        // Only the second component is read; a non-Calibration there throws ClassCastException.
        val l = (a as Pair<*, *>).second as Calibration
        val r = (b as Pair<*, *>).second as Calibration

        return PrismDecoder.residual(l).compareTo(PrismDecoder.residual(r))
    }
}
