/*
 * Loads an image file and shows it centred at its own pixel size, on white, in a borderless
 * always-on-top frame sized to the chosen screen. It then blocks the calling thread until a key
 * press disposes the frame. Returns 1 if the file cannot be decoded, else 0.
 */
package dev.prism.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Window
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * Show an image full screen on the chosen display, centred at its own size
 * on white, until any key is pressed.
 */
fun showImageFullScreen(path: String): Int {
    val file = File(path)
    // A null result from ImageIO.read returns 1 before any window is created.
    val image = ImageIO.read(file) ?: run {
        System.err.println("could not read $path as an image")
        return 1
    }
    // The first showing JFrame, or null, goes to DisplayChoice.resolve, whose screen bounds set
    // the frame's size and position.
    val window = Window.getWindows().firstOrNull { it.isShowing && it is JFrame }
    val target = DisplayChoice.resolve(window)
    val bounds = target.defaultConfiguration.bounds
    println("showing ${image.width}x${image.height} on ${bounds.width}x${bounds.height}, any key to stop")

    val panel = object : JPanel() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)
            (g as Graphics2D).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            // Integer halving centres the image; a larger image gets negative offsets and is
            // cropped evenly (2000 wide on 1920 gives x = -40).
            g.drawImage(image, (width - image.width) / 2, (height - image.height) / 2, null)
        }
    }
    panel.background = Color.WHITE
    val frame = JFrame("PrismShare")
    frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    frame.isUndecorated = true
    frame.contentPane = panel
    frame.preferredSize = Dimension(bounds.width, bounds.height)
    frame.isAlwaysOnTop = true
    frame.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) { frame.dispose() }
    })
    // invokeAndWait returns only after pack, so the frame is already displayable when the loop
    // below first checks it.
    SwingUtilities.invokeAndWait {
        frame.pack()
        frame.setLocation(bounds.x, bounds.y)
        frame.isVisible = true
        frame.requestFocus()
    }
    // Polls every 100 ms until the key listener's dispose makes the frame undisplayable.
    while (frame.isDisplayable) Thread.sleep(100)
    return 0
}
