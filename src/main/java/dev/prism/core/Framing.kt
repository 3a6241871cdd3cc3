package dev.prism.core

import java.util.zip.CRC32

/**
 * The slice framing and its checksums.
 *
 * Every slice carries a 9-byte header: magic, a version byte, a packed form of
 * the shape, the matrix's index inside its frame, a 24-bit count of payload
 * bytes the slices carry between them, and a CRC-8 over the eight bytes before
 * it. A CRC-32 follows the payload across the matrices.
 *
 * Version 2 carries a uniform loading as a two-bit depth. Version 3 packs a
 * three-bit loading profile index in its place.
 */
object Framing {

    const val HEADER_SIZE = 9
    const val CRC_SIZE = 4
    /**
     * 9 + 4 = 13 bytes of framing per payload.
     */
    const val OVERHEAD = HEADER_SIZE + CRC_SIZE

    /** "PR". */
    const val MAGIC_0 = 0x50
    const val MAGIC_1 = 0x52

    /** The slice format a pair of matrices picks when the loading is uniform. */
    const val FORMAT_VERSION = 2

    /** The slice format for any other loading. */
    const val FORMAT_VERSION_LOADED = 3

    /** Below this a slice cannot carry even the framing. */
    const val MIN_SLICE_BYTES = HEADER_SIZE

    /** The 24-bit length field caps one payload. */
    const val MAX_PAYLOAD = 0xFFFFFF

    /**
     * Rows and cols each pack into two bits as value minus one, so 1..4.
     */
    const val MAX_GRID = 4

    /** Decoded header fields. */
    class Header(
        /** The loading every slice of the matrix declares; the receiver must agree. */
        val loading: Loading,
        val rows: Int,
        val cols: Int,
        val matrixIndex: Int,
        /** The whole payload's length, guarding the padding past it. */
        val payloadLength: Int,
    ) {
        val matrixCount: Int get() = rows * cols
        /**
         * Only the red channel's depth is reported.
         */
        val bitsPerChannel: Int get() = loading.red
    }

    /** v2: bit depth, rows and cols packed into one byte. */
    private fun packShape(bits: Int, rows: Int, cols: Int): Int =
        ((bits - 1) shl 6) or ((rows - 1) shl 4) or ((cols - 1) shl 2)

    /** v3: a profile index in place of the bit depth, which now lives in it. */
    private fun packShape3(profile: Int, rows: Int, cols: Int): Int =
        (profile shl 5) or ((rows - 1) shl 3) or ((cols - 1) shl 1)

    /**
     * The slice format a matrix of this loading speaks: [FORMAT_VERSION] for a
     * uniform loading of one to three bits per channel, [FORMAT_VERSION_LOADED]
     * otherwise.
     */
    internal fun versionFor(loading: Loading): Int =
        if (loading.isUniform && loading.red in 1..3) FORMAT_VERSION else FORMAT_VERSION_LOADED

    fun writeHeader(
        target: ByteArray,
        at: Int,
        loading: Loading,
        rows: Int,
        cols: Int,
        matrixIndex: Int,
        payloadLength: Int,
    ) {
        target[at] = MAGIC_0.toByte()
        target[at + 1] = MAGIC_1.toByte()
        val version = versionFor(loading)
        target[at + 2] = version.toByte()
        target[at + 3] = if (version == FORMAT_VERSION) {
            // The byte holds bits-1 in bits 7-6, rows-1 in bits 5-4 and cols-1 in bits 3-2; bits
            // 1-0 are zero.
            packShape(loading.red, rows, cols).toByte()
        } else {
            val profile = Loading.indexOf(loading)
            require(profile >= 0) { "loading $loading is not one a symbol can declare" }
            // The byte holds the profile in bits 7-5, rows-1 in bits 4-3 and cols-1 in bits 2-1;
            // the profile must fit 0..7.
            packShape3(profile, rows, cols).toByte()
        }
        // With a grid of at most 4 by 4, the index stays below 16.
        target[at + 4] = matrixIndex.toByte()
        // Big-endian, and only the low 24 bits are kept; buildMatrixSlices rejects anything
        // longer.
        target[at + 5] = (payloadLength ushr 16).toByte()
        target[at + 6] = (payloadLength ushr 8).toByte()
        target[at + 7] = payloadLength.toByte()
        // The CRC covers bytes 0..7, so it must be written after them.
        target[at + 8] = crc8(target, at, at + 8).toByte()
    }

    /** The header, or null for anything that is not a slice of this framing. */
    fun parseHeader(slice: ByteArray): Header? {
        if (slice.size < MIN_SLICE_BYTES) return null
        if (slice[0].toInt() and 0xFF != MAGIC_0) return null
        if (slice[1].toInt() and 0xFF != MAGIC_1) return null
        val version = slice[2].toInt() and 0xFF
        if (version != FORMAT_VERSION && version != FORMAT_VERSION_LOADED) return null
        // The CRC is checked before the shape byte is trusted.
        if (slice[8].toInt() and 0xFF != crc8(slice, 0, 8)) return null

        val shape = slice[3].toInt() and 0xFF
        val loading: Loading
        val rows: Int
        val cols: Int
        if (version == FORMAT_VERSION) {
            val bits = ((shape ushr 6) and 0x3) + 1
            // Two bits can say 4, which version 2 does not allow.
            if (bits !in 1..3) return null
            loading = Loading.uniform(bits)
            rows = ((shape ushr 4) and 0x3) + 1
            cols = ((shape ushr 2) and 0x3) + 1
        } else {
            loading = Loading.profile((shape ushr 5) and 0x7) ?: return null
            rows = ((shape ushr 3) and 0x3) + 1
            cols = ((shape ushr 1) and 0x3) + 1
        }
        val matrixIndex = slice[4].toInt() and 0xFF
        // An index outside the declared grid means the header is not valid.
        if (matrixIndex >= rows * cols) return null

        val payloadLength = ((slice[5].toInt() and 0xFF) shl 16) or
            ((slice[6].toInt() and 0xFF) shl 8) or (slice[7].toInt() and 0xFF)
        return Header(loading, rows, cols, matrixIndex, payloadLength)
    }

    /** Bytes one matrix of the geometry carries past its framing. */
    fun matrixCapacity(planeCount: Int, sliceBytes: Int): Int =
        planeCount * sliceBytes - HEADER_SIZE

    /**
     * Cuts [payload] into every matrix a frame needs, each one already splayed
     * into its per-plane slices: result [matrix][plane].
     */
    fun buildMatrixSlices(
        payload: ByteArray,
        loading: Loading,
        rows: Int,
        cols: Int,
        sliceBytes: Int,
    ): Array<Array<ByteArray>> {
        require(payload.size <= MAX_PAYLOAD) { "payload exceeds the 24 bit length field" }
        val planeCount = loading.planeCount
        val matrixCount = rows * cols
        // For example, 3 planes of 100 bytes carry 300 - 9 = 291 payload bytes per matrix.
        val capacity = matrixCapacity(planeCount, sliceBytes)
        val stream = ByteArray(payload.size + CRC_SIZE)
        payload.copyInto(stream)
        val crc = crc32(payload)
        // The CRC is appended big-endian, matching readInt32.
        stream[payload.size] = (crc ushr 24).toByte()
        stream[payload.size + 1] = (crc ushr 16).toByte()
        stream[payload.size + 2] = (crc ushr 8).toByte()
        stream[payload.size + 3] = crc.toByte()

        return Array(matrixCount) { index ->
            val matrixStream = ByteArray(planeCount * sliceBytes)
            // Every matrix repeats the header in the first 9 bytes of plane 0, so any one of them
            // can be parsed alone.
            writeHeader(matrixStream, 0, loading, rows, cols, index, payload.size)
            // A matrix that starts past the end of the stream carries only its header and zeros.
            val from = index * capacity
            val until = minOf(from + capacity, stream.size)
            if (from < stream.size) stream.copyInto(matrixStream, HEADER_SIZE, from, until)
            // Anything past the payload and its CRC stays zero.
            Array(planeCount) { plane ->
                matrixStream.copyOfRange(plane * sliceBytes, (plane + 1) * sliceBytes)
            }
        }
    }

    /** CRC-8 (poly 0x07) over data[from, until). */
    fun crc8(data: ByteArray, from: Int, until: Int): Int {
        var crc = 0
        for (i in from until until) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                // MSB first, with an initial value of 0 and no final XOR.
                crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF
                else (crc shl 1) and 0xFF
            }
        }
        return crc
    }

    /** CRC-32 of [data]. */
    fun crc32(data: ByteArray): Int {
        val crc = CRC32()
        crc.update(data)
        // CRC32.value is an unsigned 32-bit number in a Long; toInt keeps the bit pattern.
        return crc.value.toInt()
    }

    /**
     * Infix operators bind left to right, so each byte is masked before the shift; the bytes are
     * read big-endian.
     */
    fun readInt32(data: ByteArray, at: Int): Int =
        (data[at].toInt() and 0xFF shl 24) or (data[at + 1].toInt() and 0xFF shl 16) or
            (data[at + 2].toInt() and 0xFF shl 8) or (data[at + 3].toInt() and 0xFF)
}
