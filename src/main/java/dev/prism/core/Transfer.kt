package dev.prism.core

/**
 * Transfer chunking. Splits an arbitrary file into fixed size pages, each
 * tagged with a transfer id, an index, and the total so a receiver can
 * reassemble out of order delivery.
 *
 * Page layout:
 *
 *     byte 0-1   magic  "PS"
 *     byte 2-3   transferId (big endian)
 *     byte 4-5   pageIndex (0 based)
 *     byte 6-7   data page count
 *     byte 8     parity group size (0 = no parity, 0xff = fountain droplets)
 *     byte 9-12  total file length in bytes (big endian)
 *     byte 13+   up to (chunkSize) bytes of payload
 *
 * Forward error correction comes in two forms. With a parity group size,
 * one XOR parity page follows the data pages per group, so a single lost
 * page in a group is rebuilt on receipt. With the fountain scheme, pages
 * past the data pages are droplets that each XOR a set of source chunks;
 * the receiver applies a droplet as soon as every chunk but one in its set
 * is on hand.
 */
object Transfer {
    /**
     * 13 = magic (2) + transferId (2) + pageIndex (2) + data page count (2) + group size (1) +
     * file length (4).
     */
    const val HEADER_SIZE = 13
    // Most droplets held back awaiting neighbours; on overflow the oldest
    // waiter is evicted.
    internal const val CODED_BUFFER_CAP = 512
    const val MIN_CHUNK = 32
    const val DEFAULT_GROUP = 8  // one parity page per 8 data pages

    class Page(val payload: ByteArray)

    /**
     * @param chunkSize usable payload bytes per page (must be >= MIN_CHUNK).
     * @param transferId 16 bit id shared by every page of a single file.
     * @param groupSize one parity page per this many data pages, so a
     *   group can lose one page and still reassemble. 0 disables parity.
     */
    fun buildPages(
        file: ByteArray,
        chunkSize: Int,
        transferId: Int,
        groupSize: Int = DEFAULT_GROUP,
    ): List<Page> {
        require(chunkSize >= MIN_CHUNK) { "chunk of $chunkSize bytes is below the $MIN_CHUNK floor" }
        require(file.isNotEmpty()) { "nothing to send" }
        require(groupSize in 0..254) { "parity group must be 0..254, got $groupSize" }
        // byte 8 carries the group size with 0xff marking the fountain
        // scheme, so a literal group of 255 would be indistinguishable.
        val dataPages = (file.size + chunkSize - 1) / chunkSize
        /**
         * Ceiling division, e.g. 20 data pages with group 8 gives 3 parity pages covering 0-7,
         * 8-15 and the short group 16-19.
         */
        val parityPages = if (groupSize > 0) {
            (dataPages + groupSize - 1) / groupSize
        } else 0
        // Data and parity pages share the two-byte page index, so the
        // total must fit in 16 bits.
        require(dataPages + parityPages <= 0xffff) {
            "file needs ${dataPages + parityPages} pages including parity, " +
                "past the 16 bit page index"
        }
        // Room for the data pages plus the parity pages.
        val pages = ArrayList<Page>(dataPages + parityPages)
        for (i in 0 until dataPages) {
            val start = i * chunkSize
            val end = minOf(start + chunkSize, file.size)
            // Every page is a full chunkSize even when the last chunk is short; the zero tail
            // keeps parity XOR uniform and lets the receiver infer chunkSize from the payload
            // length.
            val buf = ByteArray(HEADER_SIZE + chunkSize)
            writeHeader(buf, transferId, i, dataPages, groupSize, file.size)
            // Rest is already zero; only overwrite payload up to the actual chunk length.
            file.copyInto(buf, destinationOffset = HEADER_SIZE, startIndex = start, endIndex = end)
            pages += Page(buf)
        }
        if (groupSize > 0) {
            // Parity pages take indices right after the data pages, so the receiver maps index -
            // dataPages back to the group number.
            var parityPageIndex = dataPages
            for (g in 0 until parityPages) {
                val buf = ByteArray(HEADER_SIZE + chunkSize)
                writeHeader(buf, transferId, parityPageIndex, dataPages, groupSize, file.size)
                // The last group may be shorter than groupSize; only its real pages are XORed in.
                for (i in g * groupSize until minOf((g + 1) * groupSize, dataPages)) {
                    val data = pages[i].payload
                    for (b in 0 until chunkSize) {
                        buf[HEADER_SIZE + b] = (buf[HEADER_SIZE + b].toInt() xor data[HEADER_SIZE + b].toInt()).toByte()
                    }
                }
                pages += Page(buf)
                parityPageIndex++
            }
        }
        return pages
    }

    internal fun writeHeader(
        target: ByteArray,
        transferId: Int,
        index: Int,
        dataPages: Int,
        groupSize: Int,
        length: Int,
    ) {
        target[0] = 'P'.code.toByte()
        target[1] = 'S'.code.toByte()
        target[2] = ((transferId ushr 8) and 0xff).toByte()
        target[3] = (transferId and 0xff).toByte()
        target[4] = ((index ushr 8) and 0xff).toByte()
        target[5] = (index and 0xff).toByte()
        target[6] = ((dataPages ushr 8) and 0xff).toByte()
        target[7] = (dataPages and 0xff).toByte()
        // Kept to one byte; 0xff is reserved for fountain droplets, which is why buildPages caps
        // groups at 254.
        target[8] = (groupSize and 0xff).toByte()
        target[9] = ((length ushr 24) and 0xff).toByte()
        target[10] = ((length ushr 16) and 0xff).toByte()
        target[11] = ((length ushr 8) and 0xff).toByte()
        target[12] = (length and 0xff).toByte()
    }

    /** True if a payload carries the page magic and more than a header. */
    fun isPage(payload: ByteArray): Boolean =
        payload.size > HEADER_SIZE &&
            (payload[0].toInt() and 0xff) == 'P'.code &&
            (payload[1].toInt() and 0xff) == 'S'.code

    fun pageTransferId(payload: ByteArray): Int? {
        if (!isPage(payload)) return null
        return ((payload[2].toInt() and 0xff) shl 8) or (payload[3].toInt() and 0xff)
    }

    fun pageIndex(payload: ByteArray): Int? {
        if (!isPage(payload)) return null
        return ((payload[4].toInt() and 0xff) shl 8) or (payload[5].toInt() and 0xff)
    }

    fun pageCount(payload: ByteArray): Int? {
        if (!isPage(payload)) return null
        val data = ((payload[6].toInt() and 0xff) shl 8) or (payload[7].toInt() and 0xff)
        val group = payload[8].toInt() and 0xff
        if (data <= 0) return null
        // Adds the parity pages implied by the group size, e.g. 20 data pages in groups of 8 gives
        // 23. Fountain droplets carry the rateless marker there, not a group, and add no count.
        val parity = if (group > 0 && group != Fountain.RATELESS_GROUP) (data + group - 1) / group else 0
        return data + parity
    }

    /** How far reassembly of one transfer has gotten. */
    class Progress(
        val transferId: Int,
        val received: Int,
        val dataPages: Int,
        val totalLength: Int,
        // Data pages rebuilt from parity pages or droplets rather than received directly.
        val recoveredByParity: Int,
        val complete: Boolean,
        // have[i] says whether source chunk i is on hand, staged counts
        // droplets parked awaiting neighbours, and pending[i] says a staged
        // droplet is waiting on chunk i.
        val have: BooleanArray = BooleanArray(0),
        val staged: Int = 0,
        val pending: BooleanArray = BooleanArray(0),
    )

    /**
     * Collects pages for up to [MAX_CONCURRENT] transfers, each keyed by its
     * own transfer id, and reassembles each file once all of its data pages
     * are held. Tolerant of out of order delivery and of duplicates.
     *
     * Once the cap is full the least recently fed assembly is evicted per
     * new transfer.
     */
    class Receiver {
        private companion object {
            /**
             * Caps the receiver at this many transfers held at once.
             */
            const val MAX_CONCURRENT = 4
        }

        private class Assembly(
            val transferId: Int,
            val dataPages: Int,
            val groupSize: Int,
            val totalLength: Int,
            val chunkSize: Int,
        ) {
            val chunks = HashMap<Int, ByteArray>()
            private val parity = HashMap<Int, ByteArray>()   // group index -> parity chunk
            private var recovered = 0

            // Peeling decoder for droplets: each droplet is reduced by every
            // source chunk already held (by XOR), then either applied at
            // once when a single unknown remains, or parked under each of
            // its unknowns until they arrive.
            private val codedSeen = HashSet<Int>()
            /**
             * acc starts as the droplet body and is XOR reduced as sources arrive; once one
             * unknown remains it equals that source chunk.
             */
            private class Coded(val unknowns: HashSet<Int>, val acc: ByteArray) {
                var dead = false // evicted or already applied; skip
            }
            /**
             * An evicted entry is unlinked from its byUnknown lists, so the cap bounds memory. An
             * applied one can still be listed under its last unknown; the dead flag skips it there.
             */
            private val codedBuffer = ArrayDeque<Coded>()    // FIFO for the bound
            // source index -> droplets waiting on it
            private val byUnknown = HashMap<Int, MutableList<Coded>>()
            private var staged = 0 // source indices with waiting droplets, for progress display

            fun accept(index: Int, body: ByteArray) {
                // 0xff in the group byte selects the fountain scheme; other values are XOR parity
                // groups.
                if (groupSize == Fountain.RATELESS_GROUP) {
                    if (index < dataPages) {
                        // A source page received directly: install it
                        // unless already held.
                        if (index !in chunks) resolve(index, body, viaRepair = false)
                    } else {
                        offerCoded(index, body)
                    }
                } else {
                    // putIfAbsent keeps the first copy, so duplicates never replace a held chunk.
                    if (index < dataPages) chunks.putIfAbsent(index, body)
                    else if (groupSize > 0) parity.putIfAbsent(index - dataPages, body)
                    // Re-scans every held parity group after each page, since any arrival may
                    // leave a group one short.
                    tryParity()
                }
            }

            fun progress(): Progress = Progress(
                transferId, chunks.size, dataPages, totalLength, recovered, complete,
                have = BooleanArray(dataPages) { chunks.containsKey(it) },
                staged = staged,
                pending = if (byUnknown.isEmpty()) BooleanArray(0)
                    else BooleanArray(dataPages) { byUnknown.containsKey(it) },
            )

            private fun offerCoded(index: Int, body: ByteArray) {
                // A droplet index already seen adds nothing.
                if (!codedSeen.add(index)) return
                val neighbors = Fountain.neighbors(transferId, index, dataPages)
                val unknowns = HashSet<Int>()
                for (n in neighbors) {
                    val held = chunks[n]
                    // body is the private copy made in offer, so reducing it here leaves the
                    // caller's frame untouched.
                    if (held != null) Fountain.xorInto(body, held)
                    else unknowns.add(n)
                }
                when (unknowns.size) {
                    0 -> Unit // fully redundant: carries nothing new
                    1 -> resolve(unknowns.first(), body, viaRepair = true)
                    else -> {
                        // Bounds memory at CODED_BUFFER_CAP waiting droplets.
                        if (codedBuffer.size >= CODED_BUFFER_CAP) {
                            // Evict the oldest waiter and mark it so later
                            // resolutions skip it.
                            val evicted = codedBuffer.removeFirst().apply { dead = true }
                            // Unlink it too, or its lists would keep it and its bytes alive.
                            for (n in evicted.unknowns) {
                                val waiters = byUnknown[n] ?: continue
                                waiters.remove(evicted)
                                if (waiters.isEmpty()) { byUnknown.remove(n); staged-- }
                            }
                        }
                        val coded = Coded(unknowns, body)
                        codedBuffer.addLast(coded)
                        for (n in unknowns) {
                            val waiters = byUnknown.getOrPut(n) { ArrayList() }
                            // Counted once per source index that gains its
                            // first waiting droplet.
                            if (waiters.isEmpty()) staged++
                            waiters += coded
                        }
                    }
                }
            }

            /**
             * Install one source chunk together with everything anchored
             * on it, chasing droplets down as they reduce to singletons.
             */
            private fun resolve(first: Int, data: ByteArray, viaRepair: Boolean) {
                val queue = ArrayDeque<Pair<Int, ByteArray>>()
                queue.add(first to data)
                var isFirst = true
                while (queue.isNotEmpty()) {
                    val (index, chunk) = queue.removeFirst()
                    // `recovered` counts rebuilt chunks: droplet resolutions
                    // at any depth. The plain receipt that seeded this queue
                    // is not a repair.
                    val countIt = viaRepair || !isFirst
                    // Only the seeding entry can be a plain receipt; every later queue entry came
                    // from a droplet.
                    isFirst = false
                    // Two droplets can resolve to the same index; the later one is dropped.
                    if (index in chunks) continue // already held (dup index)
                    chunks[index] = chunk
                    if (countIt) recovered++
                    val waiters = byUnknown.remove(index) ?: continue
                    // This index no longer has waiters, so it leaves the staged count.
                    staged--
                    for (coded in waiters) {
                        if (coded.dead) continue // evicted or already applied
                        // Guards against a droplet being applied twice for the same index.
                        if (!coded.unknowns.remove(index)) continue
                        Fountain.xorInto(coded.acc, chunk)
                        if (coded.unknowns.size == 1) {
                            // Marked dead before queueing so another waiter list cannot apply it
                            // again.
                            coded.dead = true
                            queue.add(coded.unknowns.first() to coded.acc)
                        }
                    }
                }
            }

            /**
             * A group's parity page XORs its data chunks, so a single loss
             * in a group is recoverable by XORing the parity with every
             * surviving chunk in the group.
             */
            private fun tryParity() {
                if (groupSize <= 0) return
                for ((g, parityChunk) in parity) {
                    // Same group bounds as buildPages, including the short last group.
                    val group = (g * groupSize until minOf((g + 1) * groupSize, dataPages)).toList()
                    val missing = group.filter { it !in chunks }
                    // With no loss there is nothing to rebuild; with two or more it waits for more
                    // pages.
                    if (missing.size == 1) {
                        // Copied so the stored parity page stays intact.
                        val rebuilt = parityChunk.copyOf()
                        for (i in group) {
                            val data = chunks[i] ?: continue
                            for (b in rebuilt.indices) rebuilt[b] = (rebuilt[b].toInt() xor data[b].toInt()).toByte()
                        }
                        chunks[missing.single()] = rebuilt
                        recovered++
                    }
                }
            }

            /**
             * dataPages > 0 keeps an empty assembly from counting as complete.
             */
            val complete get() = dataPages > 0 && chunks.size == dataPages

            fun assemble(): ByteArray {
                check(complete) { "transfer is not complete" }
                // Sized to the real length, so the zero padding on the last page is dropped, e.g.
                // 100 bytes in 32 byte chunks copies 4 bytes from page 3.
                val out = ByteArray(totalLength)
                for (i in 0 until dataPages) {
                    val chunk = chunks.getValue(i)
                    val start = i * chunkSize
                    val end = minOf(start + chunkSize, totalLength)
                    // Pages starting past the end of the file carry nothing to copy.
                    if (start >= totalLength) continue
                    chunk.copyInto(out, start, 0, end - start)
                }
                return out
            }
        }

        /**
         * Insertion order serves as recency: offer removes and re-inserts a touched id at the
         * tail.
         */
        private val assemblies = LinkedHashMap<Int, Assembly>()
        /**
         * Transfer ids are 0..65535, so -1 leaves current null until a page is accepted.
         */
        private var lastId = -1

        private val current: Assembly? get() = assemblies[lastId]

        /**
         * Consume one decoded payload. Returns progress for the transfer the
         * page belongs to (creating the assembly on first sight), or null if
         * the payload was not a valid page or does not fit its transfer.
         */
        fun offer(payload: ByteArray): Progress? {
            if (!isPage(payload)) return null
            val id = ((payload[2].toInt() and 0xff) shl 8) or (payload[3].toInt() and 0xff)
            val index = ((payload[4].toInt() and 0xff) shl 8) or (payload[5].toInt() and 0xff)
            val count = ((payload[6].toInt() and 0xff) shl 8) or (payload[7].toInt() and 0xff)
            val group = payload[8].toInt() and 0xff
            val fileLen = ((payload[9].toInt() and 0xff) shl 24) or
                ((payload[10].toInt() and 0xff) shl 16) or
                ((payload[11].toInt() and 0xff) shl 8) or
                (payload[12].toInt() and 0xff)
            // Chunk size is inferred from the frame length, so every page of a transfer must be
            // padded to the same size to pass the geometry check below.
            val chunkLen = payload.size - HEADER_SIZE

            // Out-of-spec headers, or ones whose page count disagrees with
            // the length and chunk size, are ignored.
            if (count == 0 || fileLen <= 0) return null
            // The page count must equal ceil(fileLen / chunkLen), e.g. 100 bytes in 32 byte chunks
            // gives 4. Long arithmetic keeps fileLen + chunkLen from overflowing, and isPage
            // guarantees chunkLen >= 1.
            if (count.toLong() != (fileLen.toLong() + chunkLen - 1) / chunkLen) return null

            // Touch-to-last-use ordering: the hot transfer sits at the tail,
            // the LRU victim at the head.
            val asm = assemblies.remove(id) ?: run {
                // The head of the map is the least recently fed transfer.
                if (assemblies.size >= MAX_CONCURRENT) {
                    // Cap hit: evict the least recently active transfer.
                    assemblies.remove(assemblies.keys.first())
                }
                // A new assembly takes its geometry from this first valid page.
                Assembly(id, count, group, fileLen, chunkLen)
            }
            // A living transfer's geometry is fixed by its first valid
            // page: a frame with the same transfer id but different
            // parameters is not part of it. A sender that needs new
            // geometry must send a new id.
            if (chunkLen == asm.chunkSize && count == asm.dataPages &&
                fileLen == asm.totalLength && group == asm.groupSize
            ) {
                assemblies[id] = asm
                lastId = id
                // copyOfRange gives the assembly its own body, which droplet decoding may modify.
                asm.accept(index, payload.copyOfRange(HEADER_SIZE, payload.size))
                return asm.progress()
            }
            // A mismatched frame still moves the transfer to the tail, counting as activity.
            assemblies[id] = asm // re-append at the tail
            return null
        }

        /** Transfers currently assembling, from least to most recently fed. */
        fun activeIds(): List<Int> = assemblies.keys.toList()

        /**
         * Follows the transfer that last accepted a page; false once that transfer is evicted.
         */
        val complete get() = current?.complete ?: false

        /** True once the given transfer has every data page. */
        fun hasComplete(id: Int) = assemblies[id]?.complete ?: false

        /**
         * Copy of the given transfer's first data page, or null until it
         * is held.
         */
        fun firstChunk(id: Int): ByteArray? = assemblies[id]?.chunks?.get(0)?.copyOf()

        fun firstChunk(): ByteArray? = current?.chunks?.get(0)?.copyOf()

        /** Bytes of one specific transfer, once complete. */
        fun assemble(id: Int): ByteArray =
            assemblies[id]?.assemble() ?: error("no such transfer: $id")

        fun assemble(): ByteArray {
            // Throws if no transfer has accepted a page or the last one was evicted.
            return (current ?: error("nothing received")).assemble()
        }
    }
}
