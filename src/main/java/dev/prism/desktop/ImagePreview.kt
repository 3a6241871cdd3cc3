/*
 * Paints the current image centered in the panel, scaled to fit inside an 8-pixel inset, or a
 * centered multi-line placeholder when no image is set; assigning image repaints at once.
 */
package dev.prism.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.JPanel
import kotlin.math.floor
import kotlin.math.min

class ImagePreview(private val placeholder: String) : JPanel() {
    var image: BufferedImage? = null
        set(value) { field = value; repaint() }

    init {
        background = Color(0x2b, 0x2b, 0x2b)
        isOpaque = true
        border = BorderFactory.createLineBorder(Color(0x50, 0x50, 0x50))
        preferredSize = Dimension(420, 420)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val g2 = g.create() as Graphics2D
        try {
            val img = image
            if (img == null) {
                paintPlaceholder(g2); return
            }
            val inset = 8
            // Clamped to 1 so a panel smaller than the insets never yields a zero or negative fit.
            val availW = (width - inset * 2).coerceAtLeast(1)
            val availH = (height - inset * 2).coerceAtLeast(1)
            val fit = min(availW.toDouble() / img.width, availH.toDouble() / img.height)
            // Enlarging snaps to a whole factor so every source pixel becomes an equal square: a
            // 100-pixel image in 404 free pixels gives fit 4.04, scale 4, a 400-pixel draw;
            // shrinking keeps the fractional fit.
            val scale = if (fit >= 1.0) floor(fit) else fit
            val drawW = (img.width * scale).toInt().coerceAtLeast(1)
            val drawH = (img.height * scale).toInt().coerceAtLeast(1)
            val x = (width - drawW) / 2
            val y = (height - drawH) / 2
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
            g2.drawImage(img, x, y, drawW, drawH, null)
        } finally {
            g2.dispose()
        }
    }

    private fun paintPlaceholder(g2: Graphics2D) {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.color = Color(0x99, 0x99, 0x99)
        val fm = g2.fontMetrics
        val lines = placeholder.split("\n")
        // Starts at the first line's baseline so the whole block of lines sits vertically
        // centered.
        var y = (height - lines.size * fm.height) / 2 + fm.ascent
        for (line in lines) {
            g2.drawString(line, (width - fm.stringWidth(line)) / 2, y)
            y += fm.height
        }
    }
}
