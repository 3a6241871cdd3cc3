package dev.prism.core

/**
 * A plain class, not a data class, so equality compares references.
 */
class DecodeResult(
    val kind: SymbolKind,
    val payload: ByteArray,
    val bitsPerChannel: Int,
    val version: Int,
    val matrixModules: Int,
    val ecLevel: EcLevel?,
    val crcOk: Boolean,
    val mirrored: Boolean,
    val quality: CaptureQuality?,
    /** Per-plane diagnostics. */
    val planes: List<PlaneReport>,
    /** Symbol size in pixels as read by the decode. */
    val symbolPixels: Double = 0.0,
    /** Symbol centre in source-bitmap pixels. */
    val symbolCentreX: Double = 0.0,
    val symbolCentreY: Double = 0.0,
) {
    /** Bits per module carried by this decode: 1 for a plain QR, else the channels × per-plane bits. */
    val bitsPerModule: Int get() = if (kind == SymbolKind.PLAIN_QR) 1 else bitsPerChannel * 3

    /** The payload as a UTF-8 string. */
    val text: String get() = payload.toString(Charsets.UTF_8)

    /** True if the payload is non-empty and holds no control bytes other than tab, LF, VT, FF and CR. */
    val looksLikeText: Boolean get() = payload.isNotEmpty() && payload.all {
        // Bytes 0x09 to 0x0D pass, 0x0E to 0x1F and 0x7F fail, and bytes 0x80 and above pass, so
        // multi-byte UTF-8 is accepted.
        val c = it.toInt() and 0xFF; c >= 0x09 && c !in 0x0E until 0x20 && c != 0x7f
    }

    /** Total errors corrected across every diagnostics slice. */
    val totalErrorsCorrected: Int get() = planes.sumOf { it.errorsCorrected }
}
