package dev.prism.core

object Bench {

    /**
     * Ids are handed out in build order, so CASES[id] is always the case with that id, which
     * caseOf relies on. The corpus is 3 layouts × 3 depths × 2 levels × 3 sizes = 54 cases, ids
     * 0..53.
     */
    val CASES: List<BenchCase> = buildList {
        var id = 0
        for (layout in arrayOf(RingLayout.COMPACT, RingLayout.BALANCED, RingLayout.STANDARD)) {
            for (bits in 1..3) {
                for (ec in arrayOf(EcLevel.L, EcLevel.M)) {
                    // Three payload sizes for every layout, depth and error-correction level.
                    for (size in intArrayOf(150, 700, 2400)) {
                        add(BenchCase(id++, layout, bits, ec, size))
                    }
                }
            }
        }
    }

    private const val MAGIC = "PBENCH:"

    /**
     * The payload both the encoder renders and the phone must recover: an
     * ASCII header naming the case, followed by a fixed byte pattern up to
     * the case's payload size.
     */
    fun payloadFor(case: BenchCase): ByteArray {
        val head = "$MAGIC${case.id}:${case.label}:".toByteArray(Charsets.US_ASCII)
        val out = ByteArray(case.payloadBytes)
        // The header is cut short when it is longer than the payload, and then the fill loop below
        // runs zero times.
        head.copyInto(out, 0, 0, minOf(head.size, out.size))
        for (i in head.size until out.size) {
            // Each filler byte depends only on its index, so payloadFor is deterministic and
            // isIntact can compare against a fresh copy. For example, i = 10 gives 370 % 251 =
            // 119.
            out[i] = ((i * 37) % 251).toByte()
        }
        return out
    }

    /**
     * Identify the case a payload belongs to from its header. Returns null if
     * the bytes are not a PBENCH payload or name no known case.
     */
    fun caseOf(payload: ByteArray): BenchCase? {
        val text = payload.toString(Charsets.US_ASCII)
        if (!text.startsWith(MAGIC)) return null
        // The id runs up to the first colon after the magic.
        val end = text.indexOf(':', MAGIC.length)
        if (end < 0) return null
        val id = text.substring(MAGIC.length, end).toIntOrNull()
            ?: return null
        // getOrNull returns null for negative or out-of-range ids.
        return CASES.getOrNull(id)
    }

    fun isIntact(case: BenchCase, payload: ByteArray): Boolean = payload.contentEquals(payloadFor(case))

    /**
     * One frame of the corpus, scaled to fit [targetPixels].
     *
     * Returns null when no version holds the payload or when the frame would
     * come out below one pixel per module.
     */
    fun render(case: BenchCase, targetPixels: Int): PrismSymbol? {
        val version = PrismEncoder.versionFor(case.payloadBytes, case.ecLevel, case.bitsPerChannel)
            ?: return null
        val modules = QrPlanes.matrixModules(version) + 2 * case.layout.margin
        // This is integer division, and leftover pixels go unused. For example, 1000 px over 33
        // modules gives 30 px per module.
        val modulePixels = targetPixels / modules
        if (modulePixels < 1) return null
        return PrismEncoder.encode(payloadFor(case), case.options(modulePixels))
    }
}
