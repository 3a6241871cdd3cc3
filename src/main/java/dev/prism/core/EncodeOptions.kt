package dev.prism.core

/**
 * The default loading is computed from the bitsPerChannel given in the same call.
 */
data class EncodeOptions(
    val bitsPerChannel: Int = 2,  // 1..3 bits/module/channel
    /** Per-channel loading. Defaults to uniform. */
    val loading: Loading = Loading.uniform(bitsPerChannel),
    val ecLevel: EcLevel = EcLevel.M,
    val minVersion: Int = 2,
    val forcedVersion: Int? = null,
    /** Mask pattern, 0..7. */
    val maskPattern: Int = 0,
    /** Rendered pixels per module. */
    val modulePixels: Int = 10,
    val layout: RingLayout = RingLayout.STANDARD,
    /** Mosaic grid: this many symbols in columns × rows. 1×1 = a single matrix (no mosaic). */
    val mosaicRows: Int = 1,
    val mosaicCols: Int = 1,
) {
    /**
     * Out-of-range values throw IllegalArgumentException when the object is built.
     */
    init {
        require(bitsPerChannel in 1..3) { "bitsPerChannel must be 1..3, got $bitsPerChannel" }
        require(maskPattern in 0..7) { "maskPattern must be 0..7, got $maskPattern" }
        // Versions start at 2, not 1, for both minVersion and forcedVersion.
        require(minVersion in 2..40) { "minVersion must be 2..40, got $minVersion" }
        require(forcedVersion == null || forcedVersion in 2..40) { "forcedVersion must be 2..40, got $forcedVersion" }
        require(modulePixels >= 1) { "modulePixels must be at least 1" }
        // Each side is capped at 4, so a mosaic holds at most 16 matrices.
        require(mosaicRows in 1..Framing.MAX_GRID && mosaicCols in 1..Framing.MAX_GRID) {
            "mosaic grid must be 1x1 to 4x4, got ${mosaicRows}x$mosaicCols"
        }
    }

    /** Plane count of the loading. */
    val planeCount: Int get() = loading.planeCount

    /** Total number of matrices in the mosaic grid. */
    val matrixCount: Int get() = mosaicRows * mosaicCols
}
