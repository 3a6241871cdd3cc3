package dev.prism.desktop

import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The full-screen commands, each stopped by a key. The error paths run anywhere; the windows
 * need a display, so CI runs these under xvfb-run and a headless run reports them as skipped.
 */
class DisplayCommandsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `send shows the pair until a key`() {
        assertEquals(1, runCli(arrayOf("send", dir.resolve("missing.bin").toString())))
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
        val file = dir.resolve("payload.bin").toFile().apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        assertEquals(0, untilKey("PrismShare - sending") { runCli(arrayOf("send", file.path, "-d", "100")) })
        // A bare existing file starts the same display.
        assertEquals(0, untilKey("PrismShare - sending") { runCli(arrayOf(file.path)) })
    }

    @Test
    fun `show holds the image until a key`() {
        val notImage = dir.resolve("note.txt").toFile().apply { writeText("not an image") }
        assertEquals(1, runCli(arrayOf("show", notImage.path)))
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
        val png = dir.resolve("dot.png").toFile()
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png)
        assertEquals(0, untilKey("PrismShare") { runCli(arrayOf("show", png.path)) })
    }

    @Test
    fun `bench -c holds its case until a key`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
        assertEquals(0, untilKey("Prism benchmark", afterShown = { frame ->
            // Several ticks of the case timer go by, and the held case stays.
            Thread.sleep(400)
            assertEquals(7, (frame.contentPane as BenchPanel).current?.id)
        }) { runCli(arrayOf("bench", "-c", "7", "-d", "50")) })
    }

    /**
     * Runs [command] on its own thread, waits for its frame titled [title] to show, presses a key
     * on it and returns the command's status.
     */
    private fun untilKey(title: String, afterShown: (JFrame) -> Unit = {}, command: () -> Int): Int {
        val run = pool.submit(Callable(command))
        var frame: JFrame? = null
        val deadline = System.currentTimeMillis() + 20_000
        while (frame == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            frame = Window.getWindows().firstOrNull { it is JFrame && it.isShowing && it.title == title } as JFrame?
        }
        assertTrue(frame != null, "no window titled $title")
        val shown = frame!!
        afterShown(shown)
        // Straight to the frame's own key listeners: an X server with no window manager may not
        // give the new frame the keyboard focus.
        SwingUtilities.invokeAndWait {
            val key = KeyEvent(shown, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' ')
            shown.keyListeners.forEach { it.keyPressed(key) }
        }
        return run.get(10, TimeUnit.SECONDS)
    }

    private companion object {
        val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    }
}
