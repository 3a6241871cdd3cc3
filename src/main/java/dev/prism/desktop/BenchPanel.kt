package dev.prism.desktop

import dev.prism.core.Bench
import dev.prism.core.BenchCase
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.JPanel

/**
 * One benchmark case at a time: its symbol centred on white at [target] pixels, never scaled,
 * with the case id and label on the right and the instructions on the left.
 *
 * [advance] is called from a Swing Timer and once from the thread that opened the window, so
 * the moves are synchronized and painting reads one snapshot of what is shown.
 */
internal class BenchPanel(private val target: Int) : JPanel() {
    /** A case and its rendered symbol; the image is null when the case does not render at [target]. */
    private class Shown(val case: BenchCase?, val index: Int, val image: BufferedImage?)

    @Volatile
    private var shown = Shown(null, -1, null)

    @Volatile
    private var instructions: List<String> = emptyList()

    /** Set by [holdAt]; [advance] leaves the held case on screen from then on. */
    @Volatile
    private var held = false

    /** The case on screen, or null before the first [advance]. */
    val current: BenchCase? get() = shown.case

    init {
        background = Color.WHITE
    }

    fun setInstructions(lines: List<String>) {
        instructions = lines.toList()
        repaint()
    }

    /** Shows case [case] and keeps it: later calls to [advance] change nothing. */
    @Synchronized
    fun holdAt(case: Int) {
        held = true
        val benchCase = Bench.CASES.getOrNull(case)
        shown = Shown(benchCase, case, benchCase?.let { Bench.render(it, target)?.image?.toBufferedImage() })
        repaint()
    }

    /**
     * Moves to the next case that renders at [target], wrapping after the last. When no case
     * renders at all, nothing moves.
     */
    @Synchronized
    fun advance() {
        if (held) return
        val cases = Bench.CASES
        for (step in 1..cases.size) {
            // From the start state (index -1) the first step lands on case 0.
            val index = Math.floorMod(shown.index + step, cases.size)
            val symbol = Bench.render(cases[index], target) ?: continue
            shown = Shown(cases[index], index, symbol.image.toBufferedImage())
            repaint()
            return
        }
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val g2 = g.create() as Graphics2D
        try {
            val now = shown
            g2.color = Color.WHITE
            g2.fillRect(0, 0, width, height)
            val image = now.image
            if (image != null) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
                g2.drawImage(image, (width - image.width) / 2, (height - image.height) / 2, null)
            }
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.color = Color.BLACK

            // The instructions sit in the white band left of the symbol.
            g2.font = Font(Font.SANS_SERIF, Font.PLAIN, 18)
            val lineHeight = g2.fontMetrics.height
            instructions.forEachIndexed { i, line -> g2.drawString(line, 24, 48 + i * lineHeight) }

            // The case id and label sit in the band right of it, so the phone can be checked
            // against the case it reports.
            val symbolRight = (width + (image?.width ?: 0)) / 2
            val x = symbolRight + 24
            g2.font = Font(Font.SANS_SERIF, Font.BOLD, 40)
            val caseText = when {
                now.case != null -> "#${now.case.id}"
                now.index >= 0 -> "no case ${now.index}"
                else -> ""
            }
            g2.drawString(caseText, x, 64)
            g2.font = Font(Font.SANS_SERIF, Font.PLAIN, 18)
            now.case?.let { g2.drawString(it.label, x, 64 + g2.fontMetrics.height + 8) }
            if (now.case != null && image == null) {
                g2.drawString("does not render at ${target}px", x, 64 + 2 * (g2.fontMetrics.height + 8))
            }
        } finally {
            g2.dispose()
        }
    }
}
