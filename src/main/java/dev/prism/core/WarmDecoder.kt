package dev.prism.core

/**
 * Decode a sequence of frames, carrying a good read's calibration and ring into the next frame's scan so it
 * starts warm. Calibration is only replaced after a CRC-good read, so corrupt frames do not
 * overwrite the prior.
 */
class WarmDecoder {
    private var calibration: Calibration? = null
    private var ring: List<RingSample> = emptyList()

    /**
     * Reads whose scan kept the offered calibration vs. reads whose scan did not.
     */
    var warmReads: Int = 0
        private set
    var coldReads: Int = 0
        private set

    fun reset() {
        // The next decode starts cold; the warm and cold counters are kept.
        calibration = null
        ring = emptyList()
    }

    fun decode(
        image: PrismImage,
        thorough: Boolean = false,
    ): DecodeResult {
        val offered = calibration
        val scan = PrismDecoder.scan(image, thorough, offered, ring)
        val result = PrismDecoder.finish(image, scan)
        // Warm when the scan kept the very calibration it was offered.
        if (scan.calibration === offered) warmReads++ else coldReads++
        if (result.crcOk && scan.calibration !== offered) {
            calibration = scan.calibration
            ring = scan.ring
        }
        return result
    }
}
