package dev.prism.core

/**
 * Per-capture quality, measured for each colour channel.
 */
data class CaptureQuality(
    val red: ChannelQuality,
    val green: ChannelQuality,
    val blue: ChannelQuality,
    /** Bits per plane available on each channel. */
    val maxBitsPerChannel: Int,
    /** Pixels per module in the capture. */
    val pixelsPerModule: Double = 0.0,
    /** Separation value for each level gap. */
    val separation: DoubleArray = DoubleArray(0),
) {
    /**
     * Builds a new list on each access, always in red, green, blue order.
     */
    val channels: List<ChannelQuality> get() = listOf(red, green, blue)

    /** Max bits/module available per symbol (bits per 3-channel cell). */
    val maxBitsPerModule: Int get() = maxBitsPerChannel * 3
}
