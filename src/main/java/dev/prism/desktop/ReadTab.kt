/*
 * Turns an image into a text report in a panel with three buttons, a preview that accepts drops
 * and a read-only report. Opening a file, pasting, dropping and grabbing all end in read, which
 * shows the image, marks the tab busy and decodes through runOffEdt before writing either the
 * result or the failure description. Busy state is only the enabled flag of the three buttons, set
 * together by setBusy, and the drop handler checks openButton for it.
 */
package dev.prism.desktop

import dev.prism.core.PrismDecodeException
import dev.prism.core.PrismDecoder
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Reads a Prism symbol from an image.
 *
 * Four ways in: open a file, paste the clipboard, drop a file on the panel, or grab a region
 * of the screen. The decode result, or the failure report, is shown as text.
 */
public class ReadTab : JPanel(BorderLayout(8, 8)) {

    private val openButton = JButton("Open image...")
    private val pasteButton = JButton("Paste image")
    private val grabButton = JButton("Grab screen region...")
    private val preview = ImagePreview("Open, paste, grab or drop an image here")
    /**
     * Read-only, unwrapped and monospaced; it holds status lines while work runs and the final
     * report after.
     */
    private val report = JTextArea()

    init {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

        report.isEditable = false
        report.lineWrap = false
        report.font = monospaced(report)
        showText(READY_TEXT)

        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            add(openButton)
            add(pasteButton)
            add(grabButton)
        }

        val reportScroll = JScrollPane(report).apply {
            border = BorderFactory.createTitledBorder("Read report")
            preferredSize = Dimension(460, 420)
        }

        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, preview, reportScroll).apply {
            // 0.5 shares any extra width evenly between the preview and the report.
            resizeWeight = 0.5
            isContinuousLayout = true
        }

        add(buttons, BorderLayout.NORTH)
        add(split, BorderLayout.CENTER)

        // A drop while an open, paste, grab or decode is under way is ignored, as the disabled
        // buttons are, so two decodes never race to fill the report.
        preview.enableImageDrop { image -> if (openButton.isEnabled) read(image, "dropped image") }

        openButton.addActionListener { openImage() }
        pasteButton.addActionListener { pasteImage() }
        grabButton.addActionListener { grabRegion() }
    }

    private fun openImage() {
        val chooser = JFileChooser().apply {
            dialogTitle = "Open a PS Code"
            fileFilter = FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "bmp", "gif")
        }
        // A cancelled dialog returns before setBusy, so the buttons never change.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return

        val file = chooser.selectedFile
        setBusy(true)
        report.text = "Reading ${file.name}..."
        // getOrNull turns a thrown read error into null, and ImageIO.read itself gives null for a
        // format it has no reader for, so both end in the same message. Busy is cleared just
        // before read, which sets it again at once.
        runOffEdt(work = { ImageIO.read(file) }) { outcome ->
            setBusy(false)
            val image = outcome.getOrNull()
            if (image == null) showText("Could not read ${file.path} as an image.")
            else read(image, file.name)
        }
    }

    private fun pasteImage() {
        // Runs on the calling thread with no busy state; a null from clipboardImage means there
        // was no image to paste.
        val image = clipboardImage()
        if (image == null) {
            showText("The clipboard does not hold an image.")
            return
        }
        read(image, "clipboard image")
    }

    private fun grabRegion() {
        val owner = SwingUtilities.getWindowAncestor(this)
        // The buttons stay disabled until ScreenGrab calls one of the three callbacks, each of
        // which clears busy before showing anything.
        setBusy(true)
        ScreenGrab.start(
            owner = owner,
            onCaptured = { image ->
                setBusy(false)
                read(image, "screen region")
            },
            onCancelled = {
                setBusy(false)
                showText("Screen grab cancelled.")
            },
            onError = { message ->
                setBusy(false)
                showText(message)
            },
        )
    }

    private fun read(image: BufferedImage, source: String) {
        // The preview is set before decoding, so the image stays visible even when the decode
        // fails.
        preview.image = image
        setBusy(true)
        report.text = "Decoding $source (${image.width} x ${image.height} px)..."
        // toPrismImage runs inside work as well, so converting or flattening a large image happens
        // off the event thread too.
        runOffEdt(work = { PrismDecoder.decode(image.toPrismImage()) }) { outcome ->
            setBusy(false)
            outcome.fold(
                onSuccess = { result ->
                    showText("Source: $source (${image.width} x ${image.height} px)\n\n${describeResult(result)}")
                },
                onFailure = { e ->
                    val body = if (e is PrismDecodeException) {
                        // Only a PrismDecodeException gets the full failure description; any other
                        // exception reports just its short message.
                        describeFailure(e)
                    } else {
                        "Read failed: ${e.shortMessage()}\n"
                    }
                    // a failed read still carries the capture report, which is the useful part
                    showText("Source: $source (${image.width} x ${image.height} px)\n\n$body")
                },
            )
        }
    }

    private fun showText(text: String) {
        report.text = text
        // Moving the caret to 0 scrolls the report back to its first line after a long text
        // replaces it.
        report.caretPosition = 0
    }

    private fun setBusy(busy: Boolean) {
        // openButton's enabled state is also what the drop handler reads as "not busy".
        openButton.isEnabled = !busy
        pasteButton.isEnabled = !busy
        grabButton.isEnabled = !busy
    }

    private companion object {
        /**
         * Shown at construction and never again, since every later path replaces the report text.
         */
        const val READY_TEXT =
            "Open an image, paste one from the clipboard, grab a region of the screen,\n" +
                "or drop an image file onto the panel on the left.\n" +
                "\n" +
                "A failed read still reports what the capture measured, which is usually\n" +
                "enough to tell whether the symbol was too small, too blurred or too dark."
    }
}
