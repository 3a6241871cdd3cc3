package dev.prism.desktop

import dev.prism.core.Bench
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BenchPanelTest {
    @Test
    fun `advance walks the cases that render, wraps, and holdAt holds`() {
        // At 120 px only the smaller cases fit at one pixel per module, so some are skipped.
        val target = 120
        val renders = Bench.CASES.filter { Bench.render(it, target) != null }.map { it.id }
        assertTrue(renders.isNotEmpty() && renders.size < Bench.CASES.size, "the target must skip some cases")

        val panel = BenchPanel(target)
        assertNull(panel.current)
        val seen = List(renders.size + 1) { panel.advance(); panel.current!!.id }
        assertEquals(renders + renders.first(), seen)

        panel.holdAt(7)
        panel.advance()
        panel.advance()
        assertEquals(7, panel.current!!.id)
        // A case past the corpus holds nothing rather than failing.
        panel.holdAt(Bench.CASES.size)
        assertNull(panel.current)
    }
}
