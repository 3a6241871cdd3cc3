package dev.prism.core

// Orders sightings top to bottom by their centre.
class PrismDecoderSightComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val l = (a as PrismDecoder.Sighting).centreY
        val r = (b as PrismDecoder.Sighting).centreY

        // Equal centreY values compare as 0, so a stable sort keeps their input order.
        return l.compareTo(r)
    }
}
