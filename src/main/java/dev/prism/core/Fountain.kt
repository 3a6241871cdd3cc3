package dev.prism.core

import kotlin.math.min

/**
 * Rateless fountain coding.
 *
 * A page either carries a source chunk verbatim or the XOR of a set of chunks
 * picked by a degree distribution, seeded from the transfer id and the page index.
 */
object Fountain {

    /** The group value a rateless page's header carries. */
    const val RATELESS_GROUP = 0xFF

    /** The most source pages a stream may have. */
    const val MAX_DATA_PAGES = 60_000

    internal fun mix(seed: Int, index: Int): Int {
        var state = (seed + 1) * -0x61C88647 xor index * -0x7A143589
        // A zero state would stay zero under the xorshift step forever, so it is forced to 1.
        if (state == 0) state = 1
        return state
    }

    /**
     * One 32-bit xorshift step (13, 17, 5); a nonzero state never becomes zero.
     */
    internal fun next(s: Int): Int {
        var x = s
        x = x xor (x shl 13)
        x = x xor (x ushr 17)
        x = x xor (x shl 5)
        return x
    }

    internal fun isqrt(n: Int): Int {
        var s = 0
        // Linear search, at most about 245 steps for K up to MAX_DATA_PAGES.
        while ((s + 1) * (s + 1) <= n) s++
        return s
    }

    /**
     * The degree of a coded page. [draw] is the page's random state and
     * [dataPages] the source size K; the answer lands in [1, K].
     *
     * Everything here is computed in integers, so both ends agree on it.
     */
    internal fun degreeFor(draw: Int, dataPages: Int): Int {
        // The top six bits pick the shape: bucket 0 (1 in 64) gives degree 1, buckets 1 and 2 (2
        // in 64) the spike.
        val bucket = draw ushr 26                        // 0..63
        return when {
            bucket == 0 -> 1
            // A spike near twice the square root of K.
            bucket <= 2 -> min(dataPages, 2 * isqrt(dataPages) + 1)
            else -> {
                // Otherwise roughly 1/i, drawn from 20 further bits of the state.
                val f = ((draw ushr 6) and 0x0FFFFF) + 1 // (0, 2^20]
                // Ceiling of 2^20 / f: f = 2^20 gives 1, f = 2^19 gives 2, and f = 1 gives 2^20,
                // capped at K.
                min(dataPages, ((1 shl 20) + f - 1) / f)
            }
        }
    }

    /** The source indices a coded index is the XOR of. Distinct and deterministic. */
    fun neighbors(transferId: Int, index: Int, dataPages: Int): IntArray {
        var s = next(mix(transferId, index))
        val d = degreeFor(s, dataPages)
        // Duplicates are redrawn, and the loop ends because d never exceeds K. Insertion order
        // keeps the list identical on both ends.
        val out = LinkedHashSet<Int>(d * 2)
        while (out.size < d) {
            s = next(s)
            // The state is taken as unsigned before the modulo, so the index is never negative.
            out.add(((s.toLong() and 0xFFFFFFFFL) % dataPages).toInt())
        }
        return out.toIntArray()
    }

    /** XOR [source] into [target], byte by byte, over the length of [target]. */
    internal fun xorInto(target: ByteArray, source: ByteArray) {
        // [source] must be at least as long as [target].
        for (i in target.indices) target[i] = (target[i].toInt() xor source[i].toInt()).toByte()
    }

    /** The sending half: the file cut into source chunks. */
    class Stream(
        file: ByteArray,
        val chunkSize: Int,
        val transferId: Int,
    ) {
        /**
         * Rounds up: 100 bytes at 32 per chunk gives 4 pages.
         */
        val dataPages: Int = ((file.size + chunkSize - 1) / chunkSize).coerceAtLeast(1)
        private val totalLength = file.size

        init {
            require(file.isNotEmpty()) { "nothing to send" }
            require(chunkSize >= Transfer.MIN_CHUNK) { "chunk below the floor" }
            require(dataPages <= MAX_DATA_PAGES) {
                "file needs $dataPages pages, past the rateless ceiling of $MAX_DATA_PAGES"
            }
        }

        /**
         * The last chunk is zero-padded to chunkSize.
         */
        private val chunks = Array(dataPages) { i ->
            val from = i * chunkSize
            ByteArray(chunkSize).also {
                file.copyInto(it, 0, from, minOf(from + chunkSize, file.size))
            }
        }

        /** The index of the n-th coded page, wrapping within the 16-bit index space above the source pages. */
        fun codedIndex(ordinal: Int): Int = dataPages + ordinal % (65536 - dataPages)

        /** The page at [index]: a source chunk below [dataPages], a coded XOR from there on. */
        fun payloadAt(index: Int): ByteArray {
            // The first 13 bytes hold the header; the chunk or XOR fills the rest.
            val payload = ByteArray(Transfer.HEADER_SIZE + chunkSize)
            Transfer.writeHeader(
                payload,
                transferId,
                index,
                dataPages,
                RATELESS_GROUP,
                totalLength,
            )
            if (index < dataPages) {
                chunks[index].copyInto(payload, Transfer.HEADER_SIZE)
            } else {
                for (i in neighbors(transferId, index, dataPages)) {
                    for (j in 0 until chunkSize) {
                        payload[Transfer.HEADER_SIZE + j] =
                            (payload[Transfer.HEADER_SIZE + j].toInt() xor chunks[i][j].toInt()).toByte()
                    }
                }
            }
            return payload
        }
    }

}
