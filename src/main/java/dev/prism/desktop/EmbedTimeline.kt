/*
 * Draws an EmbedPlan as a timeline bar. show stores the plan and repaints, and paintComponent
 * reads it back on each paint. In parallel mode the bar is divided into equal spans, one per file.
 * In serial mode each PlannedFile is placed by its startFrame and frames against totalFrames, so
 * every rotation of the files gets its own section. A warning is added when any file needs
 * looping.
 */
package dev.prism.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

/**
 * What Embed will do with the inputs, drawn as one horizontal bar: the files
 * split it side by side when they share a cycle, or take their own sections
 * in order when they take turns.
 */
internal class EmbedTimeline : JPanel() {

    private var plan: EmbedPlan? = null

    init {
        isOpaque = false
        preferredSize = Dimension(520, 74)
        minimumSize = Dimension(240, 74)
    }

    /**
     * Tooltip and picture both come from the plan; passing null clears the tooltip and brings back
     * the empty prompt.
     */
    fun show(plan: EmbedPlan?) {
        this.plan = plan
        toolTipText = plan?.let { "${it.files.size} file(s), ${"%.1f".format(it.totalSeconds)} s of strip" }
        repaint()
    }

    /**
     * Keyed by fileIndex rather than list position, so every rotation of a file in serial mode
     * gets the same colour; past six files the colours repeat.
     */
    private fun colourFor(index: Int): Color = SPAN_COLOURS[index % SPAN_COLOURS.size]

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        g as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        val ink = foreground
        val faint = Color(ink.red, ink.green, ink.blue, 90)

        val p = plan
        val left = 2
        val right = width - 2
        val barTop = 22
        val barHeight = 26

        if (p == null || p.files.isEmpty()) {
            g.color = faint
            g.drawRect(left, barTop, right - left - 1, barHeight)
            g.drawString("Pick a video and a file to see the schedule", left + 10, barTop + barHeight / 2 + 5)
            return
        }
        // Floored at 1 so a very narrow panel or an empty cycle never gives a zero width or a
        // division by zero.
        val span = (right - left - 1).coerceAtLeast(1)
        val total = p.totalFrames.coerceAtLeast(1)

        if (p.parallel) {
            // One cycle shared by every file: the bar is that cycle, and the
            // split is how it divides between them.
            val share = span / p.files.size
            p.files.forEachIndexed { i, f ->
                g.color = colourFor(f.fileIndex)
                // Integer division leaves a remainder, so the last span runs to the right edge;
                // with span 515 and 2 files, share is 257 and the second span starts at 259.
                val x = left + share * i
                val w = if (i == p.files.size - 1) right - 1 - x else share
                g.fillRect(x, barTop, w, barHeight)
                drawSpanLabel(g, f.name, x, barTop, w, barHeight)
            }
            g.color = ink
            g.drawString("all together for ${"%.1f".format(p.totalSeconds)} s", left, barTop + barHeight + 16)
        } else {
            // Files in order, each on its own section of the timeline, with
            // its start time written above it.
            p.files.forEachIndexed { i, f ->
                val x = left + (span.toLong() * f.startFrame / total).toInt()
                // Long arithmetic keeps span times frames from overflowing. The 2 px minimum keeps
                // a very short file visible; with span 516 and total 100, startFrame 25 puts x at
                // 131.
                val w = ((span.toLong() * f.frames / total).toInt()).coerceAtLeast(2)
                g.color = colourFor(f.fileIndex)
                g.fillRect(x, barTop, w, barHeight)
                drawSpanLabel(g, f.name, x, barTop, w, barHeight)
                if (i > 0) {
                    g.color = ink
                    g.stroke = BasicStroke(1f)
                    g.drawLine(x, barTop - 6, x, barTop + barHeight + 4)
                }
                val at = f.startFrame * p.dwellMillis / 1000.0
                g.color = if (i == 0) ink else faint
                // The smaller font is only for the start time and is restored straight after, so
                // span labels keep the panel font.
                g.font = font.deriveFont(font.size2D - 1f)
                g.drawString(timeOf(at), x + 2, barTop - 8)
                g.font = font
            }
            g.color = ink
            g.drawString("one at a time, ${timeOf(p.totalSeconds)} total", left, barTop + barHeight + 16)
        }

        g.color = faint
        g.drawRect(left, barTop, right - left - 1, barHeight)

        val needsLoop = p.files.count { it.needsLooping }
        if (needsLoop > 0) {
            g.color = WARN
            val note = if (needsLoop == 1) "1 file needs the video looped" else "$needsLoop files need the video looped"
            g.drawString(note, left + 220, barTop + barHeight + 16)
        }
    }

    private fun drawSpanLabel(g: Graphics2D, name: String, x: Int, top: Int, w: Int, h: Int) {
        // Spans under 26 px get no label at all.
        if (w < 26) return
        g.color = Color.WHITE
        val fm = g.fontMetrics
        var shown = name
        // Each pass drops the ellipsis plus one more character, so the name shrinks by one
        // character a step but never below three. If it is still too wide, the label is skipped.
        while (fm.stringWidth(shown) > w - 8 && shown.length > 3) shown = shown.dropLast(2) + "…"
        if (fm.stringWidth(shown) > w - 8) return
        g.drawString(shown, x + (w - fm.stringWidth(shown)) / 2, top + (h + fm.ascent) / 2 - 1)
    }

    private fun timeOf(seconds: Double): String {
        val total = seconds.toInt()
        // Times of a minute or more show as minutes and seconds (75.4 gives 1:15); shorter times
        // keep one decimal (12.34 gives 12.3s).
        return if (total >= 60) "%d:%02d".format(total / 60, total % 60) else "%.1fs".format(seconds)
    }

    private companion object {
        val SPAN_COLOURS = listOf(
            Color(61, 139, 253), Color(224, 108, 42), Color(57, 165, 98),
            Color(155, 93, 229), Color(199, 62, 107), Color(31, 156, 168),
        )

        val WARN = Color(224, 155, 32)
    }
}
