package dev.prism.core

// Orders map entries by their Int value, largest first.
class PrismDecoderAuditComparator : Comparator<Any> {
    /**
     * Arguments are swapped so larger values come first; null values sort last.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val bv = (b as Map.Entry<*, *>).value as Int?
        val av = (a as Map.Entry<*, *>).value as Int?
        return compareValues(bv, av)
    }
}
