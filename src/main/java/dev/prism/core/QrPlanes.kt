package dev.prism.core

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData
import com.google.zxing.qrcode.decoder.Version
import com.google.zxing.qrcode.encoder.Encoder
import java.util.EnumMap

/**
 * Encoding and decoding of the individual QR planes.
 *
 * Everything is pinned (version, EC level, mask pattern). ISO-8859-1 maps each payload byte to
 * one character, so the bytes survive the round trip through ZXing's string API.
 */
internal object QrPlanes {
    private val ISO = Charsets.ISO_8859_1

    /** Module dimension of a model-2 QR symbol. */
    fun matrixModules(version: Int): Int = 17 + 4 * version

    fun versionForDimension(dimension: Int): Int {
        // A valid dimension is 17 + 4·version, e.g. 21 → 1 and 177 → 40. Only the step of 4 is
        // checked, not the 1..40 range.
        require((dimension - 17) % 4 == 0) { "$dimension is not a valid QR dimension" }
        return (dimension - 17) / 4
    }

    fun zxingEc(level: EcLevel): ErrorCorrectionLevel = when (level) {
        EcLevel.L -> ErrorCorrectionLevel.L
        EcLevel.M -> ErrorCorrectionLevel.M
        EcLevel.Q -> ErrorCorrectionLevel.Q
        EcLevel.H -> ErrorCorrectionLevel.H
    }

    fun ecLevelFromName(name: String?): EcLevel? = when (name) {
        "L" -> EcLevel.L
        "M" -> EcLevel.M
        "Q" -> EcLevel.Q
        "H" -> EcLevel.H
        else -> null
    }

    /** Usable payload bytes for (version, EC level) in byte mode, from ZXing's own tables. */
    fun byteCapacity(version: Int, level: EcLevel): Int {
        val v = Version.getVersionForNumber(version)
        // Data codewords are the total minus the EC codewords. Version 1 at L has 26 − 7 = 19, so
        // (19·8 − 4 − 8) / 8 = 17 bytes.
        val dataCodewords = v.totalCodewords - v.getECBlocksForLevel(zxingEc(level)).totalECCodewords
        // byte mode: 4-bit mode indicator + 8-bit count (versions <= 9) or 16-bit count (>= 10)
        val countBits = if (version <= 9) 8 else 16
        // Integer division drops any partial byte left after the headers.
        return (dataCodewords * 8 - 4 - countBits) / 8
    }

    /** Smallest version whose byte capacity holds [sliceBytes], or null if 40 is not enough. */
    fun smallestVersionFor(sliceBytes: Int, level: EcLevel, minVersion: Int): Int? =
        (minVersion.coerceAtLeast(1)..40).firstOrNull { byteCapacity(it, level) >= sliceBytes }

    /**
     * Encode one plane's bytes into a pinned QR matrix.
     *
     * @throws PrismEncodeException when the payload does not fit the version at this EC level.
     */
    fun encodePlane(
        slice: ByteArray,
        version: Int,
        level: EcLevel,
        maskPattern: Int,
    ): ModuleGrid {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.ERROR_CORRECTION, zxingEc(level))
            put(EncodeHintType.QR_VERSION, version)
            put(EncodeHintType.QR_MASK_PATTERN, maskPattern)
        }
        // Any ZXing failure, including a payload that does not fit the pinned version, surfaces as
        // PrismEncodeException.
        val matrix = try {
            Encoder.encode(String(slice, ISO), zxingEc(level), hints)
        } catch (e: Exception) {
            throw PrismEncodeException(
                "could not encode a ${slice.size} byte plane at version $version / EC $level: ${e.message}",
                e,
            )
        }.matrix ?: throw PrismEncodeException("ZXing produced no matrix for version $version")

        // Sized from the width alone, because a QR matrix is square.
        val grid = ModuleGrid(matrix.width)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Only the value 1 counts as a dark module; every other value is light.
                grid[x, y] = matrix[x, y].toInt() == 1
            }
        }
        return grid
    }

    /** Decode one plane, reporting whether it was read mirrored. */
    fun decodePlane(grid: ModuleGrid): PlaneResult {
        val result = Decoder().decode(grid.toBitMatrix())
        // Byte segments are joined in order. When there are none, the text is mapped back one
        // character per byte.
        val bytes = result.byteSegments?.let { segments ->
            if (segments.isEmpty()) null else segments.fold(ByteArray(0)) { acc, s -> acc + s }
        } ?: result.text.toByteArray(ISO)
        // Without this metadata the plane counts as read unmirrored.
        val metadata = result.other as? QRCodeDecoderMetaData
        return PlaneResult(
            bytes = bytes,
            text = result.text,
            errorsCorrected = result.errorsCorrected ?: 0,
            ecLevel = ecLevelFromName(result.ecLevel),
            mirrored = metadata?.isMirrored == true,
        )
    }

    class PlaneResult(
        val bytes: ByteArray,
        val text: String,
        val errorsCorrected: Int,
        val ecLevel: EcLevel?,
        val mirrored: Boolean,
    )
}
