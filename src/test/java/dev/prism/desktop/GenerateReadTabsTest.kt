/*
 * Drives the Generate and Read tabs through their own components on a real display. Components are
 * built and touched on the Swing event thread through edt, found by walking the component tree by
 * type or button text, and clicked. File choosers are answered from the test thread, and drops are
 * faked with a file-list Transferable. Long-running work is followed by polling the tabs' labels
 * and report area until a status text appears. Each resulting image, from a saved PNG or the
 * system clipboard, is decoded with PrismDecoder to check that the payload survived.
 */
package dev.prism.desktop

import dev.prism.core.PrismDecoder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.TransferHandler

/**
 * The Generate and Read tabs driven through their own buttons, drop targets and the system
 * clipboard. They need a display (CI runs them under xvfb-run); a headless run skips them.
 */
class GenerateReadTabsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Running before each test, this skips the whole class when there is no display.
     */
    @BeforeEach
    fun needsDisplay() = assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")

    /**
     * On the event thread the block runs directly, because invokeAndWait called from the event
     * thread throws. Otherwise the FutureTask carries the block's value, or its exception, back to
     * the caller.
     */
    private fun <T> edt(block: () -> T): T =
        if (SwingUtilities.isEventDispatchThread()) block()
        else FutureTask(Callable(block)).also { SwingUtilities.invokeAndWait(it) }.get()

    /**
     * A depth-first list: the component itself, then each child's whole subtree in order.
     */
    private fun all(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

    /**
     * first throws if the tab has no button with exactly this text.
     */
    private fun button(tab: Container, text: String) = edt { all(tab).filterIsInstance<JButton>().first { it.text == text } }

    /** Waits for some label (or the report area) of [tab] to show a text matching [done]. */
    private fun await(tab: Container, done: (String) -> Boolean): String {
        // Polls 300 times, 100 ms apart, for about 30 s. Only JLabel and JTextArea texts are read,
        // and the first match is returned so callers can inspect it.
        repeat(300) {
            val texts = edt { all(tab).mapNotNull { (it as? JLabel)?.text ?: (it as? JTextArea)?.text } }
            texts.firstOrNull(done)?.let { return it }
            Thread.sleep(100)
        }
        error("nothing matched in ${edt { all(tab).mapNotNull { (it as? JLabel)?.text ?: (it as? JTextArea)?.text } }}")
    }

    /** Presses [button] and answers the file chooser it opens with [file]. */
    private fun pressAndChoose(button: JButton, file: File) {
        // invokeLater, not edt: the click opens a modal chooser, and waiting on it would block
        // this thread until the chooser closed. Meanwhile the modal dialog keeps processing
        // events, so the polling below can reach it.
        SwingUtilities.invokeLater { button.doClick() }
        repeat(100) {
            val chooser = edt {
                Window.getWindows().filter { it.isShowing && it is JDialog }
                    .flatMap { all(it) }.filterIsInstance<JFileChooser>().firstOrNull()
            }
            if (chooser != null) {
                // approveSelection closes the dialog as if Open or Save had been pressed, with the
                // given file selected.
                edt { chooser.selectedFile = file; chooser.approveSelection() }
                return
            }
            Thread.sleep(100)
        }
        error("no file chooser opened")
    }

    /**
     * Offers only the file-list flavour, the form a dragged selection of files takes.
     */
    private fun files(vararg f: File) = object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any = f.toList()
    }

    private fun decode(image: BufferedImage) = PrismDecoder.decode(image.toPrismImage()).payload

    @Test
    fun `generate from text and dropped files, then save and copy the code`() {
        val tab = edt { GenerateTab() }
        val payload = edt { all(tab).filterIsInstance<JTextArea>().single() }
        // Subclassing the drop event to return the test's files lets the text area's own
        // DropTarget handle a drop with no real drag.
        fun drop(file: File) = edt {
            val target = payload.dropTarget
            target.drop(object : DropTargetDropEvent(target.dropTargetContext, Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                override fun getTransferable() = files(file)
            })
        }
        edt { payload.text = "typed into the Generate tab" }
        edt { button(tab, "Generate").doClick() }
        await(tab) { it.startsWith("QR version") }

        // Save PNG adds the extension; the PNG and the clipboard both hold the code.
        pressAndChoose(button(tab, "Save PNG..."), File(dir, "code"))
        await(tab) { it.startsWith("Saved") }
        assertEquals("typed into the Generate tab", decode(ImageIO.read(File(dir, "code.png"))).decodeToString())
        edt { button(tab, "Copy image").doClick() }
        await(tab) { it.contains("copied to the clipboard") }
        val copied = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.imageFlavor) as Image
        assertEquals("typed into the Generate tab", decode(copied.toBufferedImageOrNull()!!).decodeToString())

        // Too big for one code: only a live transfer is offered.
        drop(File(dir, "big.bin").apply { writeBytes(ByteArray(40_000) { (it * 31).toByte() }) })
        await(tab) { it.contains("single code holds") }
        assertTrue(edt { button(tab, "Send as live transfer").isVisible })
        assertFalse(edt { button(tab, "Generate").isEnabled })
        // Typing replaces the dropped file: Generate is back and the file is no longer offered.
        edt { payload.text = "typed over the big file" }
        assertFalse(edt { button(tab, "Send as live transfer").isVisible })
        assertTrue(edt { button(tab, "Generate").isEnabled })

        val small = File(dir, "small.bin").apply { writeBytes(ByteArray(200) { (it * 7).toByte() }) }
        drop(small)
        await(tab) { it.startsWith("small.bin loaded, 200 bytes") }
        assertFalse(edt { button(tab, "Send as live transfer").isVisible })
        edt { button(tab, "Generate").doClick() }
        // "payload 200 of" shows the dropped file's bytes were encoded rather than the text typed
        // earlier.
        await(tab) { it.startsWith("QR version") && it.contains("payload 200 of") }
        edt { button(tab, "Copy image").doClick() }
        val image = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.imageFlavor) as Image
        assertTrue(small.readBytes().contentEquals(decode(image.toBufferedImageOrNull()!!)))
    }

    @Test
    fun `read opens, pastes and takes drops, ending in the report`() {
        val tab = edt { ReadTab() }
        // The help text first shows from its start, not scrolled to the end of its last line.
        assertEquals(0, edt { all(tab).filterIsInstance<JTextArea>().single().caretPosition })
        val png = File(dir, "code.png")
        // The command-line encoder makes the image that the three read paths below use.
        assertEquals(0, runCli(arrayOf("encode", "read me back", "-o", png.path)))

        pressAndChoose(button(tab, "Open image..."), png)
        assertTrue(await(tab) { it.startsWith("Source: code.png") }.contains("\nread me back"))

        // The image goes onto the system clipboard so that Paste image has something to read.
        copyImageToClipboard(ImageIO.read(png))
        edt { button(tab, "Paste image").doClick() }
        assertTrue(await(tab) { it.startsWith("Source: clipboard image") }.contains("\nread me back"))

        // A code with a hole in it is found but not read: the failure report measures it.
        val holed = File(dir, "holed.png")
        ImageIO.write(ImageIO.read(png).apply {
            // The grey square runs from 2/5 to 3/5 of each side, so on a 300 px image it covers
            // 120 to 180 in both directions.
            createGraphics().run { color = Color.GRAY; fillRect(width * 2 / 5, height * 2 / 5, width / 5, height / 5); dispose() }
        }, "png", holed)
        val preview = edt { all(tab).filterIsInstance<ImagePreview>().single() }
        // Calls the preview's TransferHandler directly, the same route a drop takes. importData
        // returns true when the handler accepts the files.
        assertTrue(edt { preview.transferHandler.importData(TransferHandler.TransferSupport(preview, files(holed))) })
        val report = await(tab) { it.startsWith("Source: dropped image") }
        assertTrue(report.contains("Read failed") && report.contains("camera pixels per module"), report)
    }
}
