package dev.prism.desktop

import java.awt.Dimension
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Entry point.
 *
 * With arguments, the command line is run and its result becomes the exit code.
 * With no arguments, the window opens.
 */
public fun main(args: Array<String>) {
    if (args.isNotEmpty()) {
        // exitProcess does not return, so a command-line run never goes on to open the window.
        exitProcess(runCli(args))
    }

    // Swing components are built and shown on the event dispatch thread.
    SwingUtilities.invokeLater {
        applyLookAndFeel()
        createWindow().isVisible = true
    }
}

private fun createWindow(): JFrame {
    val frame = JFrame("PrismShare")
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE

    // icons that are missing or unreadable are skipped
    val icons = listOf(256, 64, 32).mapNotNull { size ->
        runCatching {
            // getResourceAsStream gives null for a missing icon and ImageIO.read gives null for an
            // unreadable one. Either way mapNotNull drops it, so the list may be empty. ImageIO
            // leaves a stream it is handed open, so use closes it.
            object {}.javaClass.getResourceAsStream("/prism-$size.png")?.use(ImageIO::read)
        }.getOrNull()
    }
    frame.iconImages = icons

    val tabs = JTabbedPane()
    tabs.addTab("Generate", GenerateTab())
    tabs.addTab("Read", ReadTab())
    tabs.addTab("Embed in video", EmbedTab())
    tabs.addTab("Streaming", AudioTab())
    tabs.addTab("Display", DisplayTab())
    frame.contentPane = tabs

    frame.minimumSize = Dimension(720, 560)
    frame.pack()
    frame.setLocationRelativeTo(null)
    return frame
}
