package dev.prism.desktop

import dev.prism.core.CaptureQuality
import dev.prism.core.DecodeResult
import dev.prism.core.PrismDecodeException
import dev.prism.core.PrismDecoder
import dev.prism.core.PrismImage
import dev.prism.core.SymbolKind
import java.util.Locale

/**
 * Human-readable report text for a read, rendered as a string.
 *
 * Everything here derives from the fields of [DecodeResult] and
 * [PrismDecodeException]; nothing is decoded again.
 */

/** How many payload bytes the hex dump shows at most. */
internal const val HEX_DUMP_LIMIT = 512

/** The full report for a successful read: header, planes, counters, payload. */
internal fun describeResult(result: DecodeResult): String = buildString {
    appendLine("Kind: ${if (result.kind == SymbolKind.PRISM) "PS Code" else "plain QR Code"}")
    appendLine("QR version: ${result.version} (matrix ${result.matrixModules} modules)")
    if (result.kind == SymbolKind.PRISM) {
        appendLine("Bits per module: ${result.bitsPerModule} (${result.bitsPerChannel} per channel)")
    } else {
        appendLine("Bits per module: 1 (black and white)")
    }
    // The EC level may be unknown; report that as "unknown" rather than failing.
    appendLine("EC level: ${result.ecLevel?.name ?: "unknown"}")
    appendLine("CRC-32: ${if (result.crcOk) "ok" else "MISMATCH"}")
    appendLine("Mirrored capture: ${if (result.mirrored) "yes" else "no"}")
    appendLine("Reed-Solomon symbols corrected: ${result.totalErrorsCorrected}")
    if (result.planes.isNotEmpty()) {
        appendLine()
        appendLine("Planes:")
        for (plane in result.planes) {
            val state = if (plane.decoded) "decoded" else "failed"
            val note = plane.failure?.let { ", $it" }.orEmpty()
            appendLine("  plane ${plane.index}: $state, ${plane.errorsCorrected} corrected$note")
        }
    }
    appendLine()
    append(describeQuality(result.quality))
    appendLine()
    appendLine("Payload: ${result.payload.size} bytes")
    when {
        // The empty check runs before the text check, so an empty payload always reports
        // "(empty)".
        result.payload.isEmpty() -> appendLine("(empty)")
        result.looksLikeText -> appendLine(result.text)
        else -> append(hexDump(result.payload))
    }
}

/**
 * The failure report. Built entirely from the fields the failure exception
 * carries, so this does not decode anything again.
 */
internal fun describeFailure(e: PrismDecodeException): String = buildString {
    appendLine("Read failed: ${e.message ?: e.javaClass.simpleName}")
    val cause = e.cause
    // The cause is printed only when its message is non-blank and differs from the top-level
    // message, so the same text never appears twice.
    if (cause != null && cause.message?.isNotBlank() == true && cause.message != e.message) {
        appendLine("Cause: ${cause.message}")
    }
    if (e.planes.isNotEmpty()) {
        appendLine()
        appendLine("Planes:")
        for (plane in e.planes) {
            val state = if (plane.decoded) "decoded" else "failed"
            val note = plane.failure?.let { ", $it" }.orEmpty()
            appendLine("  plane ${plane.index}: $state, ${plane.errorsCorrected} corrected$note")
        }
    }
    appendLine()
    append(describeQuality(e.quality))
    if (e.quality == null) {
        appendLine()
        appendLine(
            "No calibration ring was measured, so there is nothing to report about the " +
                "capture. That usually means the symbol is not in frame, is cropped, or is " +
                "too small to resolve.",
        )
    }
}

/** The capture-quality block shared by the success and failure reports. */
fun describeQuality(quality: CaptureQuality?): String = buildString {
    if (quality == null) {
        appendLine("Capture quality: not measured (no calibration ring found)")
    } else {
        appendLine("Capture quality:")
        // zip stops at the shorter list, so a quality with fewer than three channels prints only
        // those channels. The names are padded to equal width so the columns line up.
        for ((name, channel) in listOf("red  ", "green", "blue ").zip(quality.channels)) {
            appendLine("  $name sigma ${format4(channel.sigma)}, ${channel.usableLevels} usable levels")
        }
        appendLine(
            "  %.1f camera pixels per module%n".format(quality.pixelsPerModule) +
                "  supports up to ${quality.maxBitsPerChannel} bits per channel " +
                "(${quality.maxBitsPerModule} bits per module)",
        )
        if (quality.maxBitsPerChannel == 0) {
            appendLine("  this capture is too noisy for even 1 bit per channel")
        }
    }
}

/** A value with four fixed decimals, such as a sigma or a frame rate for ffmpeg. [Locale.ROOT]
 *  pins the separator so reports and ffmpeg's arguments do not depend on the machine's region. */
fun format4(value: Double): String = "%.4f".format(Locale.ROOT, value)

/**
 * Classic 16-bytes-per-row hex dump with an ASCII column, truncated with a note
 * past [limit].
 */
fun hexDump(bytes: ByteArray, limit: Int = HEX_DUMP_LIMIT): String {
    val sb = StringBuilder()
    val shown = minOf(bytes.size, limit)
    var offset = 0
    while (offset < shown) {
        // Only the last row can be short. For example, 20 bytes give rows at offsets 0 and 16, and
        // the second row holds 4 bytes.
        val row = minOf(16, shown - offset)
        sb.append("%08X  ".format(Locale.ROOT, offset))
        for (i in 0 until 16) {
            // Bytes are signed, so masking with 0xFF prints a byte of -1 as "FF" rather than a
            // sign-extended "FFFFFFFF".
            if (i < row) sb.append("%02X ".format(Locale.ROOT, bytes[offset + i].toInt() and 0xFF))
            else sb.append("   ")
            // The extra space after the eighth byte splits each row into two groups of eight.
            if (i == 7) sb.append(' ')
        }
        sb.append(' ')
        for (i in 0 until row) {
            val b = bytes[offset + i].toInt() and 0xFF
            // Only printable ASCII, 0x20 through 0x7E, is shown as a character; every other byte
            // appears as '.'.
            sb.append(if (b in 0x20..0x7E) b.toChar() else '.')
        }
        sb.appendLine()
        offset += 16
    }
    // This happens only when the dump was truncated. For example, 600 bytes with the default limit
    // print 512 bytes, then "88 more bytes not shown".
    if (bytes.size > shown) {
        sb.appendLine("... ${bytes.size - shown} more bytes not shown")
    }
    return sb.toString()
}

/**
 * What the calibration ring resolved to on the symbol in [image], cell by cell: each cell's
 * palette index with its ideal, raw, corrected and expected colour. Throws the decoder's
 * [PrismDecodeException] when no symbol is read.
 */
fun diagnoseReport(image: PrismImage): String = buildString {
    val diagnosis = PrismDecoder.diagnose(image)
    appendLine("QR version: ${diagnosis.version} (matrix ${diagnosis.matrixModules} modules)")
    appendLine()
    append(describeQuality(diagnosis.quality))
    appendLine()
    val bleed = diagnosis.bleed
    if (bleed == null) {
        appendLine("Bleed: not measured")
    } else {
        val channels = listOf("red", "green", "blue").zip(bleed.toList())
        appendLine("Bleed: " + channels.joinToString(", ") { (name, b) -> "$name ${format4(b)}" })
    }
    appendLine()
    if (diagnosis.ring.isEmpty()) {
        appendLine("Ring: no cells measured")
        return@buildString
    }
    // Raw colours are pixel values (0..255); the other three are in the decoder's 0..1 space.
    appendLine("Ring: ${diagnosis.ring.size} cells, colours as red green blue")
    appendLine("  %5s  %-22s  %-22s  %-22s  %s".format(Locale.ROOT, "index", "ideal", "raw", "corrected", "expected"))
    for (cell in diagnosis.ring) {
        appendLine(
            "  %5d  %-22s  %-22s  %-22s  %s".format(
                Locale.ROOT, cell.paletteIndex, rgbText(cell.ideal), rgbText(cell.raw), rgbText(cell.corrected), rgbText(cell.expected),
            ),
        )
    }
}

/** A colour as three fixed-width channels, so the ring columns line up. */
private fun rgbText(rgb: DoubleArray): String = rgb.joinToString(" ") { "%7.3f".format(Locale.ROOT, it) }
