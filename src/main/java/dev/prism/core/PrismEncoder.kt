package dev.prism.core

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Renders a payload as a mosaic of QR matrices. Each matrix stacks several QR
 * planes, one bit of one colour channel per plane, and the mosaic is framed
 * by a ring of palette-coloured cells.
 */
object PrismEncoder {

    /**
     * -1 is 0xFFFFFFFF, opaque white.
     */
    private const val WHITE = -1

    private const val MAX_CANVAS_PIXELS = 400_000_000L

    // Exponent of the intensity curve in levelIntensity.
    private const val INTENSITY_EXPONENT = 1.35

    /** Encode a string as UTF-8. See the byte-array overload. */
    public fun encode(text: String, options: EncodeOptions = EncodeOptions()): PrismSymbol =
        encode(text.toByteArray(Charsets.UTF_8), options)

    /**
     * @throws PrismEncodeException when the payload does not fit the smallest
     *   QR version at the requested bit depth and EC level.
     */
    public fun encode(payload: ByteArray, options: EncodeOptions = EncodeOptions()): PrismSymbol {
        // 16777215 is 2^24 - 1. It is checked before any size arithmetic runs.
        if (payload.size > Framing.MAX_PAYLOAD)
            throw PrismEncodeException("payload of ${payload.size} bytes exceeds the format limit of ${Framing.MAX_PAYLOAD}")

        val b = options.bitsPerChannel
        val k = options.matrixCount
        val planeCount = options.planeCount

        // Bytes a single plane has to carry: the frame plus per-matrix overhead,
        // spread over every plane of every matrix in the mosaic.
        val streamNeeded = payload.size + Framing.CRC_SIZE
        // The floor of 9 applies to tiny payloads. With k=1 and 6 planes, a 100-byte payload needs
        // ceil((100+4+9)/6) = 19 bytes per plane. An empty payload with 3 planes gives ceil(13/3)
        // = 5, which is raised to 9.
        val sliceBytes = max(Framing.MIN_SLICE_BYTES, ceilDiv(streamNeeded + k * Framing.HEADER_SIZE, k * planeCount))

        // The search never returns version 1, because minVersion is raised to at least 2. A forced
        // version skips the search entirely.
        val version = options.forcedVersion
            ?: QrPlanes.smallestVersionFor(sliceBytes, options.ecLevel, options.minVersion.coerceAtLeast(2))
            ?: throw PrismEncodeException(
                "payload of ${payload.size} bytes does not fit any QR version at b=$b / EC ${options.ecLevel} in a " +
                "${options.mosaicRows}x${options.mosaicCols} grid; the ceiling is " +
                "${maxPayloadBytes(40, options.ecLevel, b, options.mosaicRows, options.mosaicCols)} bytes",
            )

        val perQrCapacity = QrPlanes.byteCapacity(version, options.ecLevel)
        // This check exists for forcedVersion, which is never sized against sliceBytes.
        if (perQrCapacity < sliceBytes)
            throw PrismEncodeException(
                "version $version at EC ${options.ecLevel} holds $perQrCapacity bytes per plane, " +
                "but this payload needs $sliceBytes; it would fit up to " +
                "${maxPayloadBytes(version, options.ecLevel, b, options.mosaicRows, options.mosaicCols)} bytes",
            )

        val matrixSlices = Framing.buildMatrixSlices(payload, options.loading, options.mosaicRows, options.mosaicCols, sliceBytes)
        val matrixPlanes: Array<Array<ModuleGrid>> =
            Array(k) { m -> Array(planeCount) { p -> QrPlanes.encodePlane(matrixSlices[m][p], version, options.ecLevel, options.maskPattern) } }

        val matrixModules = QrPlanes.matrixModules(version)
        val canvasWidth = Ring.canvasWidth(matrixModules, options.layout, options.mosaicCols)
        val canvasHeight = Ring.canvasHeight(matrixModules, options.layout, options.mosaicRows)
        // Widened to Long so that module count times pixel size, and then w * h, cannot overflow
        // Int before the ceiling check.
        val w = canvasWidth.toLong() * options.modulePixels
        val h = canvasHeight.toLong() * options.modulePixels
        // The check runs before render allocates the pixel buffer. 400 million Int pixels would
        // take 1.6 GB.
        if (w * h > MAX_CANVAS_PIXELS)
            throw PrismEncodeException(
                "a ${canvasWidth}x$canvasHeight module symbol at ${options.modulePixels} px per module would be " +
                "$w x $h pixels, past the 400 megapixel ceiling; use a smaller module size",
            )

        val image = render(matrixPlanes, options, matrixModules, canvasWidth, canvasHeight)
        return PrismSymbol(
            image, version, b, options.ecLevel, matrixModules, canvasWidth, canvasHeight,
            options.modulePixels, options.layout, options.mosaicRows, options.mosaicCols, sliceBytes,
        )
    }

    /**
     * The largest payload a symbol holds in a grid: the matrix capacity for
     * the version and loading, times the matrices, less the 4-byte CRC.
     */
    public fun maxPayloadBytes(
        version: Int,
        level: EcLevel,
        loading: Loading,
        rows: Int = 1,
        cols: Int = 1,
    ): Int =
        (rows * cols *
            Framing.matrixCapacity(loading.planeCount, QrPlanes.byteCapacity(version, level)) - Framing.CRC_SIZE).coerceAtLeast(0)

    /** Convenience overload for a uniform bit depth. */
    public fun maxPayloadBytes(
        version: Int,
        level: EcLevel,
        bitsPerChannel: Int,
        rows: Int = 1,
        cols: Int = 1,
    ): Int = maxPayloadBytes(version, level, Loading.uniform(bitsPerChannel), rows, cols)

    /** Smallest single-QR version that holds [payloadBytes] (framed, single mosaic) at this bit depth and EC level. */
    public fun versionFor(payloadBytes: Int, level: EcLevel, bitsPerChannel: Int, minVersion: Int = 2): Int? {
        val k = 1
        val planeCount = bitsPerChannel * 3
        val sliceBytes = max(Framing.MIN_SLICE_BYTES, ceilDiv(payloadBytes + Framing.CRC_SIZE + k * Framing.HEADER_SIZE, k * planeCount))
        return QrPlanes.smallestVersionFor(sliceBytes, level, minVersion.coerceAtLeast(2))
    }

    /** Pure-math module colour for plane bits at one module position: each channel in [0,255]. */
    internal fun moduleColour(planes: Array<ModuleGrid>, x: Int, y: Int, loading: Loading): Int {
        // Alpha is fixed at 0xFF, so every module is opaque.
        var packed = 0xFF000000.toInt()
        for (c in 0 until 3) {
            val depth = loading.depth(c)
            var codeword = 0
            for (j in 0 until depth) {
                // The first plane of a channel becomes the most significant bit. With depth 2,
                // bits 1 then 0 give codeword 2.
                val bit = if (planes[loading.planeIndex(c, j)][x, y]) 1 else 0
                codeword = (codeword shl 1) or bit
            }
            val darkness = LevelCode.darkness(codeword, depth)
            // Rounding can land at 255.0 exactly. The clamp keeps the value in one byte.
            val intensity = (255.0 * levelIntensity(darkness, depth)).roundToInt().coerceIn(0, 255)
            // Under 0xAARRGGBB, channel 0 is red and channel 2 is blue.
            val shift = 16 - 8 * c // channel 0 -> byte 2, 1 -> byte 1, 2 -> byte 0
            packed = packed or (intensity shl shift)
        }
        return packed
    }

    /**
     * Channel intensity in [0, 1] for a darkness level. Darkness 0 gives full
     * intensity and the darkest level gives none. In between, the curve is
     * bent on magnitude and mirrored about the midpoint.
     */
    internal fun levelIntensity(darkness: Int, bitsPerChannel: Int): Double {
        val maxLevel = (1 shl bitsPerChannel) - 1
        // 1 at the lightest level, 0 at the darkest
        val t = (maxLevel - darkness).toDouble() / maxLevel
        val centred = 2.0 * t - 1.0
        // The sign is split out because pow of a negative base to 1.35 gives NaN.
        val bent = if (centred >= 0.0) centred.pow(INTENSITY_EXPONENT) else -((-centred).pow(INTENSITY_EXPONENT))
        // Map the bent value from [-1, 1] back onto [0, 1]
        return 0.5 * (1.0 + bent)
    }

    /** Full mosaic: the palette ring cells, then every matrix's plane stack at its origin. */
    private fun render(
        matrixPlanes: Array<Array<ModuleGrid>>, options: EncodeOptions, matrixModules: Int, canvasWidth: Int, canvasHeight: Int,
    ): PrismImage {
        val layout = options.layout
        val m = options.modulePixels
        val image = PrismImage.filled(canvasWidth * m, canvasHeight * m, WHITE)

        // Ring cells cycle through the 32 palette colours.
        Ring.cells(canvasWidth, canvasHeight, layout).forEachIndexed { index, cell ->
            val (pr, pg, pb) = Ring.palette[index % Ring.PALETTE_SIZE]
            val colour = (0xFF shl 24) or (pr shl 16) or (pg shl 8) or pb
            for (qy in 0 until layout.ringThickness)
                // Each ring cell covers ringThickness by ringThickness modules, starting at cell.
                for (qx in 0 until layout.ringThickness) fillModule(image, cell[0] + qx, cell[1] + qy, m, colour)
        }
        for (matrixRow in 0 until options.mosaicRows) for (matrixCol in 0 until options.mosaicCols) {
            // Matrices are taken in row-major order, row * mosaicCols + col.
            val planes = matrixPlanes[matrixRow * options.mosaicCols + matrixCol]
            val origin = Ring.matrixOrigin(matrixModules, layout, matrixRow, matrixCol)
            for (my in 0 until matrixModules) for (mx in 0 until matrixModules) {
                val colour = moduleColour(planes, mx, my, options.loading)
                fillModule(image, mx + origin[0], my + origin[1], m, colour)
            }
        }
        return image
    }

    private fun fillModule(image: PrismImage, mx: Int, my: Int, m: Int, argb: Int) {
        val x0 = mx * m
        val y0 = my * m
        for (dy in 0 until m) {
            // There is no bounds check here. Arrays.fill throws if a module lies outside the
            // canvas.
            val rowStart = (y0 + dy) * image.width + x0
            java.util.Arrays.fill(image.pixels, rowStart, rowStart + m, argb)
        }
    }

    /**
     * This is correct only for positive b and non-negative a. For example, ceilDiv(113, 6) = 19.
     */
    private fun ceilDiv(a: Int, b: Int): Int = (a + b - 1) / b
}
