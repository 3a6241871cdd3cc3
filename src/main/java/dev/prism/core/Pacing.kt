package dev.prism.core

import kotlin.math.abs

/**
 * Steers the displayed QR width along a fixed ladder of widths, from the
 * measured sender page interval and the reader's decode times.
 */
class Pacing(
    // Widths the pacing may step between.
    private val ladder: IntArray = intArrayOf(960, 1280, 1600, 1920),
    initialWidth: Int = 1280
) {
    /**
     * Snaps to the nearest rung. On a tie the lower rung wins, so 1120 becomes 960.
     */
    var width: Int = closestRung(initialWidth)
        private set

    private var lastIndex = -1
    private var lastIndexAt = 0L
    private var pageIntervalMs = 0.0

    private val recentDecodes = LongArray(DECODE_WINDOW)
    private var decodeCount = 0
    private var unresolved = 0

    private var lastChangeAt = 0L
    private var pagesSinceChange = 0
    private var seenSinceChange = 0
    private var resolvedSinceChange = 0
    private var widthBeforeChange = 0
    private var floor = 0
    private var lastDirection = 0

    /**
     * Width, lastChangeAt and widthBeforeChange carry over. Old decode times stay in the buffer,
     * but decodeCount restarts, so a full window must refill.
     */
    fun reset() {
        lastIndex = -1
        pageIntervalMs = 0.0
        decodeCount = 0
        unresolved = 0
        samples = 0
        pagesSinceChange = 0
        seenSinceChange = 0
        resolvedSinceChange = 0
        floor = 0
        lastDirection = 0
    }

    fun onPage(index: Int, pageCount: Int, nowMs: Long, decodeTookMs: Long) {
        // A page ends the run of unresolved frames.
        unresolved = 0
        pagesSinceChange++
        seenSinceChange++
        resolvedSinceChange++
        recentDecodes[decodeCount % DECODE_WINDOW] = decodeTookMs
        decodeCount++

        if (lastIndex >= 0 && pageCount > 0 && nowMs > lastIndexAt) {
            // Forward distance modulo pageCount, so wrap-around counts as a forward step. For
            // example, last 8, now 1, with 10 pages gives 3.
            val advance = ((index - lastIndex) % pageCount + pageCount) % pageCount
            val elapsed = nowMs - lastIndexAt
            // Only short forward steps within the settle time count as
            // samples of the sender's page interval.
            if (advance in 1..4 && elapsed < SETTLE_MS) {
                // For example, 900 ms over 3 pages gives 300 ms. Later samples blend in at 30%.
                val sample = elapsed.toDouble() / advance
                pageIntervalMs =
                    if (pageIntervalMs == 0.0) sample else (0.7 * pageIntervalMs + 0.3 * sample)
                samples++
            }
        }
        lastIndex = index
        lastIndexAt = nowMs
    }

    fun onUnresolved() {
        unresolved++
        seenSinceChange++
    }

    private var samples = 0

    /**
     * Returns the new width when it should change, or null to keep the
     * current one.
     */
    fun retune(nowMs: Long): Int? {
        if (nowMs - lastChangeAt < SETTLE_MS) return null

        // A change that produced no page at all is undone, and the width it
        // moved to raises the floor.
        if (widthBeforeChange > 0 && pagesSinceChange == 0) {
            // Later descents may not land on this width or any lower rung.
            floor = maxOf(floor, width)
            width = widthBeforeChange
            widthBeforeChange = 0
            lastDirection = 0
            lastChangeAt = nowMs
            unresolved = 0
            return width
        }
        // The undo is only checked on the first retune after a change.
        widthBeforeChange = 0

        // Many frames in a row without a page: step up a rung.
        if (unresolved >= UNRESOLVED_BEFORE_CLIMB) {
            // When no rung is left above, unresolved is not cleared and keeps counting.
            val next = step(+1, nowMs) ?: return null
            lastChangeAt = nowMs; unresolved = 0
            return next
        }
        if (samples < MIN_SAMPLES || pageIntervalMs <= 0.0) return null
        // Decisions rest on a full window of decode times.
        if (decodeCount < DECODE_WINDOW) return null

        val p50 = readerDecodeMs
        // The miss rate counts only once enough frames were seen since the
        // last change.
        if (seenSinceChange >= MIN_SEEN) {
            // For example, 24 pages in 40 frames gives a miss rate of 0.4, above MISSING_BADLY.
            val missRate = 1.0 - resolvedSinceChange.toDouble() / seenSinceChange
            if (missRate > MISSING_BADLY && p50 < pageIntervalMs * ROOM_TO_SPEND) {
                val next = step(+1, nowMs) ?: return null
                lastChangeAt = nowMs
                return next
            }
        }
        // For example, with a 200 ms interval, a median above 170 ms steps down and one below 70
        // ms steps up.
        if (p50 > pageIntervalMs * BEHIND) {
            val next = step(-1, nowMs) ?: return null
            lastChangeAt = nowMs
            return next
        }
        if (p50 < pageIntervalMs * SPARE) {
            val next = step(+1, nowMs) ?: return null
            lastChangeAt = nowMs
            return next
        }
        return null
    }

    // Moves one rung in [direction]. A reversal is refused within
    // SETTLE_MS * REVERSAL_PATIENCE of the last change.
    private fun step(direction: Int, nowMs: Long): Int? {
        // With SETTLE_MS 4000 and REVERSAL_PATIENCE 3, a reversal waits 12 s after the last
        // change.
        if (lastDirection != 0 && direction != lastDirection &&
            nowMs - lastChangeAt < SETTLE_MS * REVERSAL_PATIENCE) return null
        // A width off the ladder steps from its closest rung.
        val at = ladder.indexOf(width).let { if (it < 0) closestIndex(width) else it }
        val next = at + direction
        if (next !in ladder.indices) return null
        // A descent never steps onto or below the floor.
        if (direction < 0 && floor > 0 && ladder[next] <= floor) return null
        // Kept so that a change yielding no page can be undone.
        widthBeforeChange = width
        pagesSinceChange = 0
        seenSinceChange = 0
        resolvedSinceChange = 0
        lastDirection = direction
        width = ladder[next]
        return width
    }

    val senderPageIntervalMs: Double get() = pageIntervalMs

    /** Median of the recent decode times. */
    val readerDecodeMs: Double
        get() {
            if (decodeCount == 0) return 0.0
            val n = minOf(decodeCount, DECODE_WINDOW)
            // Sorts a copy so the ring buffer keeps its slots. With an even count, n / 2 picks the
            // upper middle.
            val sample = recentDecodes.copyOf(n)
            sample.sort()
            return sample[n / 2].toDouble()
        }

    private fun closestRung(target: Int): Int = ladder[closestIndex(target)]

    private fun closestIndex(target: Int): Int {
        var best = 0
        for (i in ladder.indices) {
            if (abs(ladder[i] - target) < abs(ladder[best] - target)) best = i
        }
        return best
    }

    private companion object {
        const val SETTLE_MS = 4000L
        const val MIN_SAMPLES = 4
        const val UNRESOLVED_BEFORE_CLIMB = 12
        const val DECODE_WINDOW = 9

        // The climb on misses reads the miss rate over at least MIN_SEEN frames.
        const val MIN_SEEN = 25
        const val MISSING_BADLY = 0.35
        // The climb on misses needs the decode median below this share of
        // the page interval.
        const val ROOM_TO_SPEND = 0.7
        const val REVERSAL_PATIENCE = 3
        const val BEHIND = 0.85
        const val SPARE = 0.35
    }
}
