package dev.prism.core

/**
 * The output of an encode: one image plus the parameters it was built with.
 */
class PrismSymbol(
    val image: PrismImage,
    val version: Int,
    val bitsPerChannel: Int,
    val ecLevel: EcLevel,
    val matrixModules: Int,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val modulePixels: Int,
    val layout: RingLayout,
    val mosaicRows: Int,
    val mosaicCols: Int,
    /** Bytes per QR plane. */
    val sliceBytes: Int,
) {
    /**
     * One QR plane per bit of each of the three colour channels, so 2 bits per channel gives 6
     * planes.
     */
    val planeCount: Int get() = bitsPerChannel * 3
    val bitsPerModule: Int get() = bitsPerChannel * 3
    val matrixCount: Int get() = mosaicRows * mosaicCols
    val canvasModules: Int get() = maxOf(canvasWidth, canvasHeight)
}
