package dev.prism.core

/**
 * The Prism voice datagram: fixed-size codec packets for unreliable datagram transport. The sender repeats a recent
 * window of packets in every datagram, so a single lost datagram need not cost a packet.
 *
 * Byte layout (all multi-byte integers big-endian):
 * | bytes   | field        | meaning
 * | 0-1     | magic        | `P`,`V`
 * | 2       | version      | `1`
 * | 3-4     | session      | sender id
 * | 5       | codec+flags  | high nibble codec id, low nibble flags (bit 0: silence, bit 1: talkspurt)
 * | 6-8     | head sequence| the NEWEST packet's number in the 24-bit space (wraps 16,777,215 -> 0)
 * | 9       | count        | packets in this datagram's repeat window, up to 200
 * | 10..    | packets      | `count` packets of the codec's fixed size, NEWEST first; packet i is numbered head - i
 *
 * A packet's number follows from the head number and its position; there is no per-packet header.
 */
object VoiceStream {
    /** First magic byte, `P`. */
    const val MAGIC_0 = 80

    /** Second magic byte, `V`. */
    const val MAGIC_1 = 86

    /** Wire version of the voice datagram. */
    const val VERSION = 1

    /** The header is 2-byte magic + version + 2-byte session + codec/flags + 3-byte sequence + count. */
    const val HEADER_SIZE = 10

    /** Flag bit 0: the newest packet in this datagram is silence. */
    const val FLAG_SILENCE = 0b0001

    /** Flag bit 1: set on the datagrams that follow a silence -> voice transition. */
    const val FLAG_TALKSPURT = 0b0010

    /**
     * The sequence space: 24 bits.
     * Ordering needs one comparison: "ahead" means less than half the space forward.
     */
    const val SEQ_MODULUS = 1 shl 24

    /** A hard ceiling on the repeat window: 200 frames = 4 s of AMR at 20 ms. */
    const val MAX_PACKETS_PER_FRAME = 200

    /** How many outgoing datagrams keep their talkspurt flag after a silence -> voice transition. */
    const val TALKSPURT_STICKY_FRAMES = 3

    /**
     * How far behind the current head a datagram may fall before it is treated as a restarted stream rather than a
     * late one.
     */
    const val RESTART_JUMP = 600

    /** How many positions the playhead may lag beyond the jitter depth before poll() re-anchors it. */
    const val RESYNC_SLACK = 12

    /**
     * Receive-side jitter buffer for ONE voice stream session: places each datagram's packets by sequence number and
     * hands them to the decoder in order. A missing packet comes back as null, never zero-filled.
     */
    class Receiver(private val jitterPackets: Int) {
        init {
            require(jitterPackets >= 0) { "jitterPackets must be >= 0" }
        }

        /**
         * The live session and its codec; -1 / null = nothing heard yet.
         */
        private var session: Int = -1

        private var codec: Codec? = null

        /** The newest position seen, and the head the stream started at -- the prebuffer floor. */
        private var head: Int = -1
        private var firstHead: Int = -1

        /** The next position handed out; -1 until playout starts, and again after a reset. */
        private var playhead: Int = -1

        /** Reorder buffer keyed by position. */
        private val buffer: HashMap<Int, ByteArray> = HashMap()
        private var started = false
        private var flushRequested = false

        /** The jitter-buffer depth used at the last start of playout. */
        var startedAtDepth: Int = -1
            private set
        private var resets = 0

        /** Signed distance from a to b: positive when b is less than half the 24-bit space ahead of a. */
        private fun ahead(
            a: Int,
            b: Int,
        ): Int {
            // Both normalisations map any difference into 0 until 2^24 first. For example, a =
            // 16,777,214 and b = 1 give d = 3, so b counts as 3 ahead across the wrap, while a = 1
            // and b = 16,777,214 give -3.
            var d = (b - a) % SEQ_MODULUS
            if (d < 0) d += SEQ_MODULUS
            return if (d >= SEQ_MODULUS / 2) d - SEQ_MODULUS else d
        }

        /**
         * Kotlin % keeps the sign of the dividend, so adding the modulus keeps the result in 0
         * until 2^24. For example, wrap(-1) = 16,777,215 for the packet just before a head of 0.
         */
        private fun wrap(seq: Int): Int = (seq % SEQ_MODULUS + SEQ_MODULUS) % SEQ_MODULUS

        @Synchronized
        fun resets(): Int = resets

        @Synchronized
        fun codec(): Codec? = codec

        @Synchronized
        fun session(): Int = session

        /**
         * Let the next poll() start playout before the prebuffer is full.
         */
        @Synchronized
        fun flush() {
            flushRequested = true
        }

        /**
         * Offer one parsed datagram. The `i`-th packet of the frame sits at position `head - i`. A new session or
         * codec resets the buffer: sequence numbers restart.
         */
        @Synchronized
        fun offer(frame: Frame) {
            // Also taken on the first offer, since session starts at -1 and codec at null.
            if (frame.session != session || frame.codec != codec) {
                // A new sender: its numbers restart, and so does every position of ours.
                session = frame.session
                codec = frame.codec
                head = frame.headSequence
                firstHead = frame.headSequence
                playhead = -1
                buffer.clear()
                started = false
                flushRequested = false
            }
            val jump = ahead(head, frame.headSequence)
            if (jump > 0) head = frame.headSequence
            // This means more than 600 positions behind the head. A smaller step back is a late
            // datagram and only fills gaps; a step forward only moves the head. Only this path
            // counts in resets(); a new session or codec does not.
            if (jump < -RESTART_JUMP) {
                // Far behind: treat it as a restarted stream and drop the backlog.
                head = frame.headSequence
                firstHead = frame.headSequence
                playhead = -1
                buffer.clear()
                started = false
                flushRequested = false
                resets++
            }
            for (i in frame.packets.indices) {
                val seq = wrap(frame.headSequence - i)
                // Before playout starts every packet is kept; afterwards a packet behind the
                // playhead is late and is dropped. A repeated packet only overwrites its own
                // position, so the repeat window never duplicates audio.
                if (!started || ahead(playhead, seq) >= 0) buffer[seq] = frame.packets[i]
            }
        }

        /**
         * The next packet for the decoder, or null: nothing to play yet (still filling the prebuffer), or a gap the
         * decoder should conceal.
         */
        @Synchronized
        fun poll(): ByteArray? {
            if (head < 0) return null
            if (!started) {
                // Start once the stream has advanced jitterPackets positions, or earlier on flush(); the playhead
                // lands `depth` behind the head and older packets are dropped.
                val available =
                    ahead(
                        firstHead,
                        head,
                    )
                // With jitterPackets = 5 and firstHead = 100, playout waits for head 105 and
                // starts at playhead 100; a flush at head 102 starts at depth 2, with the playhead
                // still at 100.
                if (!flushRequested && available < jitterPackets) return null
                val depth = minOf(jitterPackets, available)
                startedAtDepth = depth
                playhead = wrap(head - depth)
                buffer.keys.retainAll { ahead(playhead, it) >= 0 }
                started = true
                flushRequested = false
            }
            // With jitterPackets = 5, playhead 100 and head 118, the lag of 18 exceeds 17, so the
            // playhead moves to 113.
            if (ahead(playhead, head) > jitterPackets + RESYNC_SLACK) {
                // The playhead fell too far behind: re-anchor it at the jitter depth and drop the skipped packets.
                playhead = wrap(head - jitterPackets)
                buffer.keys.retainAll { ahead(playhead, it) >= 0 }
            }
            // The playhead has run past the newest position: return null without advancing, so
            // that position plays once it arrives.
            if (ahead(playhead, head) < 0) return null
            // A missing position still advances the playhead, so the decoder gets exactly one null
            // to conceal and playout keeps its pace.
            val packet = buffer.remove(playhead)
            playhead = wrap(playhead + 1)
            return packet
        }

        /**
         * Not started yet, or the playhead has passed the newest known position.
         */
        @Synchronized
        fun starving(): Boolean = !started || ahead(playhead, head) < 0

        /** Positions buffered ahead of the playhead (or gathered so far, before the start). */
        @Synchronized
        fun buffered(): Int = if (!started) ahead(firstHead, head).coerceAtLeast(0) else maxOf(0, ahead(playhead, head))

        /** Packets physically held now. */
        @Synchronized
        fun heldPackets(): Int = buffer.size
    }

    /**
     * One voice datagram payload, parsed. Newest packet first: [packets][0] is at sequence [headSequence].
     */
    class Frame(
        val session: Int,
        val codec: Codec,
        val flags: Int,
        val headSequence: Int,
        val packets: List<ByteArray>,
    )

    /**
     * The supported voice codecs. The id travels in every datagram.
     */
    enum class Codec(
        val id: Int,
        /** One packet's byte length. */
        val packetBytes: Int,
        /** Milliseconds of audio one packet carries. */
        val frameMillis: Int,
    ) {
        /** AMR-NB 4.75 kbps. */
        AMR_NB_4750(id = 0, packetBytes = 13, frameMillis = 20),

        /** Codec 2 1.3 kbps. */
        CODEC2_1300(id = 8, packetBytes = 7, frameMillis = 40),

        /** Codec 2 700C. */
        CODEC2_700C(id = 9, packetBytes = 4, frameMillis = 40),
        ;

        companion object {
            /**
             * An unknown id gives null, and parse then rejects the datagram.
             */
            fun fromId(id: Int): Codec? = entries.firstOrNull { it.id == id }
        }
    }

    /**
     * Parse a datagram payload; null = not a (whole) voice datagram. The size must match the counted packets exactly,
     * so a truncated datagram never reaches the decoder as a half frame.
     */
    fun parse(payload: ByteArray): Frame? {
        if (payload.size < HEADER_SIZE) return null
        if (payload[0].toInt() and 0xFF != MAGIC_0) return null
        if (payload[1].toInt() and 0xFF != MAGIC_1) return null
        if (payload[2].toInt() and 0xFF != VERSION) return null
        val session = ((payload[3].toInt() and 0xFF) shl 8) or (payload[4].toInt() and 0xFF)
        val codecFlags = payload[5].toInt() and 0xFF
        val codec = Codec.fromId(codecFlags ushr 4) ?: return null
        val flags = codecFlags and 0x0F
        val head =
            ((payload[6].toInt() and 0xFF) shl 16) or
                ((payload[7].toInt() and 0xFF) shl 8) or
                (payload[8].toInt() and 0xFF)
        val count = payload[9].toInt() and 0xFF
        // The count byte can hold up to 255, so anything above the 200-packet ceiling is rejected
        // here.
        if (count > MAX_PACKETS_PER_FRAME) return null
        // For example, AMR_NB_4750 with count 3 needs exactly 10 + 3 * 13 = 49 bytes.
        if (payload.size != HEADER_SIZE + count * codec.packetBytes) return null
        val packets = ArrayList<ByteArray>(count)
        var at = HEADER_SIZE
        repeat(count) {
            // Each packet is copied out, so a Frame never shares the payload array.
            packets.add(payload.copyOfRange(at, at + codec.packetBytes))
            at += codec.packetBytes
        }
        return Frame(session, codec, flags, head, packets)
    }

    /**
     * Transmit-side framing state: fresh packets pushed in, self-contained frames popped out. The flags describe the
     * LAST fresh packet -- a silence -> voice transition marks the next [TALKSPURT_STICKY_FRAMES] datagrams.
     */
    class Sender(
        val codec: Codec,
        val session: Int,
        private val windowPackets: Int,
    ) {
        init {
            require(session in 0..0xFFFF) { "session must fit 16 bits" }
            require(windowPackets in 1..MAX_PACKETS_PER_FRAME) { "windowPackets must be 1..200, got $windowPackets" }
        }

        /** Up to 2 * windowPackets of the most recent packets; oldest first. */
        private val recent = ArrayDeque<ByteArray>()
        private var head = -1
        private var silence = false
        private var talkspurtFrames = 0

        /** Queue one fresh packet of codec frames (exactly [codec].packetBytes bytes). */
        fun offer(
            packet: ByteArray,
            isSilence: Boolean = false,
        ) {
            require(packet.size == codec.packetBytes) { "packet must be ${codec.packetBytes} bytes, got ${packet.size}" }
            // Only a silence -> voice change arms the talkspurt flag; the very first packet does
            // not, since silence starts false.
            if (silence && !isSilence) talkspurtFrames = TALKSPURT_STICKY_FRAMES
            silence = isSilence
            // Wraps 16,777,215 -> 0; the first offer takes head from -1 to 0.
            head = (head + 1) % SEQ_MODULUS
            // Copied, so the caller may reuse its packet array.
            recent.addLast(packet.copyOf())
            while (recent.size > 2 * windowPackets) recent.removeFirst()
        }

        fun hasAudio(): Boolean = head >= 0

        /**
         * Build a datagram of the packets queued beyond the live window, newest first, headed at
         * head - windowPackets. null while no such packets are queued.
         */
        fun olderFrame(): ByteArray? {
            // recent keeps up to 2 * windowPackets, so older counts the queued packets outside the
            // live window. With windowPackets 4, six packets held and head 10, older = 2, and
            // packets 6 and 5 go out headed at 6. recent is left unchanged.
            val older = recent.size - windowPackets
            if (older <= 0) return null
            // Adding the modulus keeps a head that wrapped past 0 in range; for example, head 2
            // with windowPackets 4 gives 16,777,214.
            val olderHead = ((head - windowPackets) % SEQ_MODULUS + SEQ_MODULUS) % SEQ_MODULUS
            val out = ByteArray(HEADER_SIZE + older * codec.packetBytes)
            out[0] = MAGIC_0.toByte()
            out[1] = MAGIC_1.toByte()
            out[2] = VERSION.toByte()
            out[3] = (session ushr 8 and 0xFF).toByte()
            out[4] = (session and 0xFF).toByte()
            // an older frame carries no flags
            out[5] = ((codec.id and 0x0F) shl 4).toByte()
            out[6] = (olderHead ushr 16 and 0xFF).toByte()
            out[7] = (olderHead ushr 8 and 0xFF).toByte()
            out[8] = (olderHead and 0xFF).toByte()
            out[9] = (older and 0xFF).toByte()
            var at = HEADER_SIZE
            // Index older - 1 is the newest packet outside the window, numbered olderHead; the
            // walk then goes down to the oldest.
            for (i in older - 1 downTo 0) {
                recent[i].copyInto(out, at)
                at += codec.packetBytes
            }
            return out
        }

        /**
         * Build the next datagram from the newest packets, up to windowPackets of them. null until
         * audio has been offered -- an empty repeat window is never sent.
         */
        fun frame(): ByteArray? {
            if (head < 0) return null
            var flags = 0
            if (silence) flags = flags or FLAG_SILENCE
            if (talkspurtFrames > 0) {
                flags = flags or FLAG_TALKSPURT
                // The flag is spent per datagram built, not per packet offered, so it marks the
                // next three frame() calls.
                talkspurtFrames--
            }
            val count = minOf(recent.size, windowPackets)
            val out = ByteArray(HEADER_SIZE + count * codec.packetBytes)
            out[0] = MAGIC_0.toByte()
            out[1] = MAGIC_1.toByte()
            out[2] = VERSION.toByte()
            out[3] = (session ushr 8 and 0xFF).toByte()
            out[4] = (session and 0xFF).toByte()
            out[5] = (((codec.id and 0x0F) shl 4) or (flags and 0x0F)).toByte()
            out[6] = (head ushr 16 and 0xFF).toByte()
            out[7] = (head ushr 8 and 0xFF).toByte()
            out[8] = (head and 0xFF).toByte()
            out[9] = (count and 0xFF).toByte()
            // packets go NEWEST-first; count <= recent.size by construction
            var at = HEADER_SIZE
            // Walks back count entries from the newest index, so packet i on the wire is numbered
            // head - i.
            for (i in recent.size - 1 downTo recent.size - count) {
                recent[i].copyInto(out, at)
                at += codec.packetBytes
            }
            return out
        }
    }
}
