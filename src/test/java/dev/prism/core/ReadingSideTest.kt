package dev.prism.core

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

/** The phone reader's side of the core: reassembly, envelopes, voice playout, pacing, bench ids. */
class ReadingSideTest {

    private fun bytes(n: Int, seed: Int) = Random(seed).nextBytes(n)

    @Test
    fun fountainPagesReassembleOutOfOrderWithLossDuplicatesAndASecondTransfer() {
        val fileA = bytes(3000, 1)
        val fileB = bytes(700, 2)
        val a = Fountain.Stream(fileA, 64, 0x1234)
        val b = Fountain.Stream(fileB, 40, 0xfffe)
        // The rateless marker in the group byte adds no parity pages to the count.
        assertEquals(a.dataPages, Transfer.pageCount(a.payloadAt(a.codedIndex(0))))
        val rnd = Random(3)
        // Every third source page of A lost, the rest plus coded pages past the 16-bit wrap,
        // shuffled, with every fifth page sent twice; B rides in between.
        val ordinals = (0 until 3 * a.dataPages).map { it + 65536 - a.dataPages - a.dataPages }
        val pagesA = ((0 until a.dataPages).filter { it % 3 != 0 } + ordinals.map(a::codedIndex))
            .map(a::payloadAt).shuffled(rnd).flatMapIndexed { i, p -> if (i % 5 == 0) listOf(p, p) else listOf(p) }
        val pagesB = (1 until b.dataPages).map(b::payloadAt) + (0 until 2 * b.dataPages).map { b.payloadAt(b.codedIndex(it)) }
        val rx = Transfer.Receiver()
        val feed = ArrayDeque(pagesB.shuffled(rnd))
        for (p in pagesA) {
            rx.offer(p)
            if (rx.hasComplete(0x1234)) break
            feed.removeFirstOrNull()?.let { rx.offer(it) }
        }
        feed.forEach { rx.offer(it) }
        assertTrue(rx.hasComplete(0x1234) && rx.hasComplete(0xfffe))
        assertArrayEquals(fileA, rx.assemble(0x1234))
        assertArrayEquals(fileB, rx.assemble(0xfffe))
    }

    @Test
    fun parityPagesRebuildOneLostPagePerGroupAndTheOldestTransferIsEvicted() {
        val file = bytes(20 * 32 - 5, 4)
        val pages = Transfer.buildPages(file, 32, 7)
        assertEquals(23, pages.size)
        assertEquals(23, Transfer.pageCount(pages[0].payload))
        // One page lost from each group, the short last group included, and the rest reversed.
        val rx = Transfer.Receiver()
        val kept = pages.filterIndexed { i, _ -> i !in setOf(3, 12, 19) }.reversed()
        var last: Transfer.Progress? = null
        for (p in kept) last = rx.offer(p.payload)
        assertTrue(last!!.complete)
        assertEquals(3, last.recoveredByParity)
        assertArrayEquals(file, rx.assemble())
        // Two losses in one group cannot be rebuilt.
        val short = Transfer.Receiver()
        pages.filterIndexed { i, _ -> i != 1 && i != 2 }.forEach { short.offer(it.payload) }
        assertFalse(short.hasComplete(7))

        // Four transfers are held; a fifth evicts the least recently fed.
        val lru = Transfer.Receiver()
        for (id in 1..4) lru.offer(Transfer.buildPages(file, 32, id)[0].payload)
        lru.offer(Transfer.buildPages(file, 32, 1)[1].payload)
        lru.offer(Transfer.buildPages(file, 32, 5)[0].payload)
        assertEquals(listOf(3, 4, 1, 5), lru.activeIds())
        // A page whose geometry disagrees with its transfer is refused.
        assertNull(lru.offer(Transfer.buildPages(file, 64, 5)[0].payload))
    }

    @Test
    fun envelopeGivesBackNameAndBytes() {
        val body = bytes(300, 5)
        val opened = Envelope.open(Envelope.wrap("résumé 2.pdf", body))
        assertEquals("résumé 2.pdf", opened.name)
        assertArrayEquals(body, opened.bytes)
        // Bytes that never had an envelope come back whole and nameless.
        val plain = "just text".toByteArray()
        Envelope.open(plain).let { assertNull(it.name); assertArrayEquals(plain, it.bytes) }
        assertNull(Envelope.open(Envelope.wrap("../x", body)).name)
        // An empty name still wraps: the bytes come back without the envelope.
        Envelope.open(Envelope.wrap("", body)).let { assertNull(it.name); assertArrayEquals(body, it.bytes) }
        // 70 three-byte characters pass 200 bytes; the cut keeps the 66 whole ones.
        assertEquals("€".repeat(66), Envelope.open(Envelope.wrap("€".repeat(70), body)).name)
    }

    private fun packet(seq: Int) = ByteArray(VoiceStream.Codec.AMR_NB_4750.packetBytes).also {
        it[0] = (seq ushr 16).toByte(); it[1] = (seq ushr 8).toByte(); it[2] = seq.toByte()
    }

    private fun seqOf(p: ByteArray?) =
        p?.let { ((it[0].toInt() and 0xff) shl 16) or ((it[1].toInt() and 0xff) shl 8) or (it[2].toInt() and 0xff) } ?: -1

    @Test
    fun voiceReceiverPlaysInOrderAcrossLostDatagramsAndTheSequenceWrap() {
        val tx = VoiceStream.Sender(VoiceStream.Codec.AMR_NB_4750, 9, windowPackets = 3)
        val rx = VoiceStream.Receiver(jitterPackets = 2)
        // Datagrams 5 and 6 are lost, which the repeat window covers; 10..13 are lost, which
        // costs packets 10 and 11.
        val lost = setOf(5, 6, 10, 11, 12, 13)
        val played = ArrayList<Int>()
        for (t in 0 until 20) {
            tx.offer(packet(t))
            val datagram = tx.frame()!!
            if (t !in lost) rx.offer(VoiceStream.parse(datagram)!!)
            played += seqOf(rx.poll())
        }
        // -1 is null: prebuffering, starving at 12 and 13, then the gap for 10 and 11.
        assertEquals(listOf(-1, -1) + (0..9) + listOf(-1, -1, -1, -1) + (12..15), played)

        // Across the 24-bit wrap, with a late datagram filling its gap.
        val wrapRx = VoiceStream.Receiver(jitterPackets = 1)
        val top = VoiceStream.SEQ_MODULUS - 1
        fun frame(head: Int, vararg seqs: Int) =
            VoiceStream.Frame(9, VoiceStream.Codec.AMR_NB_4750, 0, head, seqs.map(::packet))
        val out = ArrayList<Int>()
        wrapRx.offer(frame(top - 1, top - 1)); out += seqOf(wrapRx.poll())
        wrapRx.offer(frame(top, top, top - 1)); out += seqOf(wrapRx.poll())
        wrapRx.offer(frame(1, 1)); out += seqOf(wrapRx.poll())
        wrapRx.offer(frame(0, 0, top)); out += seqOf(wrapRx.poll())
        out += seqOf(wrapRx.poll()); out += seqOf(wrapRx.poll())
        assertEquals(listOf(-1, top - 1, top, 0, 1, -1), out)
        // A head far behind is a restarted stream.
        wrapRx.offer(frame(top - 700, top - 700))
        assertEquals(1, wrapRx.resets())
    }

    @Test
    fun pacingClimbsOnMissesAndDescendsWhenDecodesFallBehind() {
        // Twelve unresolved frames in a row climb a rung.
        val blind = Pacing()
        repeat(12) { blind.onUnresolved() }
        assertEquals(1600, blind.retune(5000))

        // A high miss rate with decode time to spare climbs as well.
        val missing = Pacing()
        for (i in 0 until 15) {
            missing.onPage(i, 100, 1000L + i * 200, 100)
            if (i < 12) missing.onUnresolved()
        }
        assertEquals(1600, missing.retune(5000))

        // Decodes close to the page interval step down a rung; a step that brings no page is
        // undone once the settle time has passed.
        val slow = Pacing()
        for (i in 0 until 10) slow.onPage(i % 4, 4, 1000L + i * 200, 190)
        assertEquals(200.0, slow.senderPageIntervalMs, 1e-6)
        assertEquals(960, slow.retune(5000))
        assertNull(slow.retune(6000))
        assertEquals(1280, slow.retune(9000))
    }

    @Test
    fun benchRecognisesEveryCasePayload() {
        for (case in Bench.CASES) {
            val payload = Bench.payloadFor(case)
            assertSame(case, Bench.caseOf(payload))
            assertTrue(Bench.isIntact(case, payload))
            payload[payload.size - 1] = (payload.last() + 1).toByte()
            assertFalse(Bench.isIntact(case, payload))
        }
        // What the phone reads off a rendered case.
        val case = Bench.CASES[10]
        val read = PrismDecoder.decode(Bench.render(case, 800)!!.image).payload
        assertSame(case, Bench.caseOf(read))
        assertTrue(Bench.isIntact(case, read))
        assertNull(Bench.caseOf("PBENCH:54:".toByteArray()))
        assertNull(Bench.caseOf("PBENCH:x:".toByteArray()))
    }
}
