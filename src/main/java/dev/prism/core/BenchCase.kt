/*
 * Describes one benchmark case and builds its encoder options once a module size in pixels is
 * chosen.
 */
package dev.prism.core

/** One case of the benchmark corpus. */
class BenchCase(
    val id: Int,
    val layout: RingLayout,
    val bitsPerChannel: Int,
    val ecLevel: EcLevel,
    val payloadBytes: Int,
) {
    /**
     * Total bits per module is bits per channel times three, so depth 2 reads as b6.
     */
    val label: String
        get() = "m${layout.margin}/${layout.ringInset} b${bitsPerChannel * 3} $ecLevel ${payloadBytes}B"

    fun options(modulePixels: Int): EncodeOptions = EncodeOptions(
        bitsPerChannel = bitsPerChannel,
        ecLevel = ecLevel,
        modulePixels = modulePixels,
        layout = layout,
    )
}
