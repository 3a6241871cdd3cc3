package dev.prism.core

/**
 * A filename riding inside a payload, so the receiver can name the thing it saved.
 */
object Envelope {

    const val MAX_NAME = 200
    private val MAGIC = byteArrayOf(0x50, 0x52, 0x4E, 0x4D) // "PRNM"

    /** A payload, with the name it carried if it carried one. */
    class Opened(val name: String?, val bytes: ByteArray)

    /** Ride [bytes] under [name], cut to [MAX_NAME] characters and at most [MAX_NAME] UTF-8 bytes. */
    fun wrap(name: String, bytes: ByteArray): ByteArray {
        // MAX_NAME also keeps the length in one byte: 200 characters can encode to up to 800 UTF-8
        // bytes, so the bytes are cut again to 200, below the 255 the length byte holds. The cut
        // backs off over continuation bytes (10xxxxxx), so it never splits a character.
        val nameBytes = name.take(MAX_NAME).toByteArray(Charsets.UTF_8).let {
            var cut = minOf(it.size, MAX_NAME)
            while (cut < it.size && it[cut].toInt() and 0xC0 == 0x80) cut--
            it.copyOf(cut)
        }
        val out = ByteArray(MAGIC.size + 1 + nameBytes.size + bytes.size)
        MAGIC.copyInto(out)
        out[MAGIC.size] = nameBytes.size.toByte()
        nameBytes.copyInto(out, MAGIC.size + 1)
        bytes.copyInto(out, MAGIC.size + 1 + nameBytes.size)
        return out
    }

    /**
     * The name and the bytes, or the payload whole with no name when it carried no valid one.
     * An absent envelope and a broken one are the same answer: the bytes were the thing.
     */
    fun open(payload: ByteArray): Opened {
        if (payload.size < MAGIC.size + 1) return Opened(null, payload)
        for (i in MAGIC.indices) if (payload[i] != MAGIC[i]) return Opened(null, payload)
        // The length byte is read unsigned, giving 0..255.
        val len = payload[MAGIC.size].toInt() and 0xFF
        val bodyAt = MAGIC.size + 1 + len
        if (bodyAt > payload.size) return Opened(null, payload)
        // A zero length is an envelope with no name: wrap with an empty name gets its bytes back.
        if (len == 0) return Opened(null, payload.copyOfRange(bodyAt, payload.size))
        val name = String(payload, MAGIC.size + 1, len, Charsets.UTF_8)
        // A name with control characters or path separators is not a valid name.
        if (name.any { it.isISOControl() || it == '/' || it == '\\' }) {
            return Opened(null, payload)
        }
        // Only the body after the name is returned, as a copy.
        return Opened(name, payload.copyOfRange(bodyAt, payload.size))
    }
}
