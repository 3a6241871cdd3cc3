/*
 * Checks that VoicePreset construction throws IllegalArgumentException, with a message naming the
 * numbers, when a dwell does not hold whole codec frames or a window is shallower than three ticks
 * of packet advance.
 */
package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.VoiceStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VoicePresetTest {
    /**
     * Passes the same window for both window parameters, so each case varies only dwell, window
     * and codec.
     */
    private fun preset(dwell: Int, window: Int, codec: VoiceStream.Codec = VoiceStream.Codec.AMR_NB_4750) =
        VoicePreset("t", "test", 8, EcLevel.Q, dwell, window, window, "", codec)

    @Test
    fun `a dwell must hold whole codec frames`() {
        // 90 ms is four and a half 20 ms AMR frames, so construction fails.
        val amr = assertThrows<IllegalArgumentException> { preset(90, 23) }
        assertTrue(amr.message!!.contains("dwell 90 ms must be a whole number of 20 ms codec frames"), amr.message)
        // 100 ms is five AMR frames but two and a half Codec2 ones.
        preset(100, 15)
        val c2 = assertThrows<IllegalArgumentException> { preset(100, 15, VoiceStream.Codec.CODEC2_1300) }
        assertTrue(c2.message!!.contains("40 ms codec frames"), c2.message)
    }

    @Test
    fun `a window must span three ticks`() {
        // 120 ms of AMR advances 6 packets a tick, so 18 is the shallowest window allowed.
        val e = assertThrows<IllegalArgumentException> { preset(120, 17) }
        assertTrue(e.message!!.contains("window 17 is too shallow for a 120 ms dwell (advances 6 per tick)"), e.message)
        assertEquals(2, preset(120, 18).lossTolerance)
    }
}
