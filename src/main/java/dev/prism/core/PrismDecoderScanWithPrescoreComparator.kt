/*
 * Sorts candidate lists by PrismDecoder.prescore, lowest first; an argument that is not a List
 * throws ClassCastException.
 */
package dev.prism.core

// Orders candidates by their prescore, lowest first.
class PrismDecoderScanWithPrescoreComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        @Suppress("UNCHECKED_CAST")
        val left = PrismDecoder.prescore(a as List<Nothing>)
        @Suppress("UNCHECKED_CAST")
        val right = PrismDecoder.prescore(b as List<Nothing>)
        return left.compareTo(right)
    }
}
