/*
 * Builds the Generate tab: a payload box that takes typed text or a dropped file, controls for bit
 * depth, error correction and module size, and a preview with save, copy, video and live-transfer
 * actions. A drop stores the file in droppedBytes, droppedName and droppedFile. adviseFor then
 * compares its size with the version-40 capacity at the chosen settings, and disables Generate and
 * shows the transfer button when it does not fit. Typing in the box clears that drop state;
 * settingDroppedText guards against this while the drop itself rewrites the box. Generate reads
 * the controls first, encodes through runOffEdt and keeps the image in symbolImage, which save and
 * copy read. Video rendering and the live transfer run on daemon threads and post status back
 * through SwingUtilities.invokeLater.
 */
package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.PrismEncoder
import dev.prism.core.PrismSymbol

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.ActionListener
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The Generate tab.
 *
 * Encoding and saving run through runOffEdt, so the event dispatch thread is not blocked
 * while a symbol is built or written.
 */
class GenerateTab : JPanel(BorderLayout(8, 8)) {

    /**
     * Holds typed text, or after a drop only a "name (N bytes)" label, since the dropped bytes
     * live in droppedBytes.
     */
    private val payload = JTextArea("https://example.org/prism", 8, 32)
    /**
     * The entries' order matters: selectedIndex + 1 gives the bits per channel, so index 0 is 1
     * bit and index 2 is 3 bits.
     */
    private val bitsBox = JComboBox(
        arrayOf(
            "1 bit per channel (3 bits per module) - recommended",
            "2 bits per channel (6 bits per module) - stills at high px only",
            "3 bits per channel (9 bits per module) - needs sharp focus",
        ),
    )
    /**
     * The renderer only changes the label shown; the items stay EcLevel values, so selectedItem
     * can be cast back to EcLevel.
     */
    private val ecBox = JComboBox(EcLevel.entries.toTypedArray()).apply {
        renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
                val text = when (value) {
                    EcLevel.L -> "L - most payload, least protection"
                    EcLevel.M -> "M - recommended"
                    EcLevel.Q -> "Q"
                    EcLevel.H -> "H - most protection, least payload"
                    else -> value?.toString() ?: ""
                }
                // Passes the descriptive text instead of the enum, so the default renderer draws
                // that string.
                return super.getListCellRendererComponent(list, text, index, selected, focused)
            }
        }
    }.also { it.selectedItem = EcLevel.M }
    /**
     * Default 10 pixels per module, limited to 2 through 40 in steps of 1.
     */
    private val modulePixels = JSpinner(SpinnerNumberModel(10, 2, 40, 1))

    private val generateButton = JButton("Generate")
    // Shown only when a dropped file is too big for a single code; it can then go out
    // as a live transfer instead.
    private val sendButton = JButton("Send as live transfer").apply { isVisible = false }
    private val videoButton = JButton("Save as video...")
    private val saveButton = JButton("Save PNG...")
    private val copyButton = JButton("Copy image")

    // Warnings and errors are tinted red over the normal foreground captured at startup.
    private val status = JLabel(" ")
    /**
     * Read once at construction, so setStatus can restore it after a red error.
     */
    private val normalForeground = status.foreground

    private val preview = ImagePreview("Type text or drop a file above, then press Generate.")

    /** The last drop, when it was a file rather than typed text. */
    private var droppedBytes: ByteArray? = null
    private var droppedName: String? = null
    /**
     * Kept apart from droppedBytes because the live transfer sends by path, not from memory.
     */
    private var droppedFile: File? = null

    /**
     * The last successfully encoded image; null before the first Generate and after a failure,
     * which makes save and copy return early.
     */
    private var symbolImage: BufferedImage? = null

    /**
     * True only while the drop handler writes its label into the box, so the listener does not
     * treat that write as typing.
     */
    private var settingDroppedText = false

    init {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

        payload.lineWrap = true
        // Typing by hand replaces a dropped file; otherwise Generate would keep encoding, and
        // the live transfer keep sending, bytes the user can no longer see in the box.
        payload.document.addDocumentListener(object : DocumentListener {
            // Clears the drop only when one exists and the change came from the user; a
            // programmatic text set fires remove and insert events that must be ignored.
            private fun typed() {
                if (droppedBytes != null && !settingDroppedText) {
                    droppedBytes = null
                    droppedName = null
                    droppedFile = null
                    // A file too big for one code had disabled Generate and offered the transfer.
                    sendButton.isVisible = false
                    generateButton.isEnabled = true
                }
            }
            // All three document events go to the same check.
            override fun insertUpdate(e: DocumentEvent) = typed()
            override fun removeUpdate(e: DocumentEvent) = typed()
            override fun changedUpdate(e: DocumentEvent) = typed()
        })

        installFileDrop()
        sendButton.addActionListener { sendAsTransfer() }
        videoButton.addActionListener { saveAsVideo() }

        // Changing a control re-evaluates a dropped file; the ceiling moves with it.
        val recheck = ActionListener { droppedBytes?.let { adviseFor(it.size) } }
        // These listeners are added before the default selections below, but those selections fire
        // with droppedBytes still null, so the recheck does nothing.
        bitsBox.addActionListener(recheck)
        ecBox.addActionListener(recheck)

        payload.wrapStyleWord = true
        payload.font = monospaced(payload)
        // Defaults: EC M, 2 bits per channel.
        ecBox.selectedItem = EcLevel.M
        bitsBox.selectedIndex = 1
        // Save and copy stay off until a symbol exists.
        saveButton.isEnabled = false
        copyButton.isEnabled = false

        add(buildControls(), BorderLayout.NORTH)
        add(preview, BorderLayout.CENTER)
        add(buildFooter(), BorderLayout.SOUTH)

        generateButton.addActionListener { generate() }
        saveButton.addActionListener { savePng() }
        copyButton.addActionListener { copyImage() }
    }

    private fun buildControls(): JPanel {
        val panel = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            insets = Insets(3, 3, 3, 3)
            anchor = GridBagConstraints.WEST
        }

        // The payload area spans all four control rows and is the only cell that grows with the
        // panel.
        c.gridx = 0; c.gridy = 0; c.gridheight = 4
        c.fill = GridBagConstraints.BOTH; c.weightx = 1.0; c.weighty = 1.0
        val scroll = JScrollPane(payload).apply {
            preferredSize = Dimension(360, 120)
            border = BorderFactory.createTitledBorder("Payload - type text, or drop a file here")
        }
        panel.add(scroll, c)

        // The labels and controls in the next columns keep their preferred height and do not take
        // extra width.
        c.gridheight = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 0.0; c.weighty = 0.0
        c.gridx = 1; c.gridy = 0; panel.add(JLabel("Bit depth"), c)
        c.gridx = 2; panel.add(bitsBox, c)

        c.gridx = 1; c.gridy = 1; panel.add(JLabel("Error correction"), c)
        c.gridx = 2; panel.add(ecBox, c)

        c.gridx = 1; c.gridy = 2; panel.add(JLabel("Module pixels"), c)
        c.gridx = 2; panel.add(modulePixels, c)

        // Generate sits under the controls in column 2; row 3 of column 1 is left empty.
        c.gridx = 2; c.gridy = 3; panel.add(generateButton, c)
        return panel
    }

    private fun buildFooter(): JPanel {
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            add(saveButton); add(copyButton); add(videoButton); add(sendButton)
        }
        // A vertical stack: the button row, then the status line.
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            buttons.alignmentX = Component.LEFT_ALIGNMENT
            status.alignmentX = Component.LEFT_ALIGNMENT
            add(buttons)
            add(status)
        }
    }

    /** Dropping a file onto the payload box loads its bytes as the payload. */
    private fun installFileDrop() {
        // Replaces the text area's own drop handling, so dropping text no longer inserts it; only
        // file lists are read.
        payload.dropTarget = DropTarget(payload, object : DropTargetAdapter() {
            override fun drop(event: DropTargetDropEvent) = runCatching {
                event.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY)
                @Suppress("UNCHECKED_CAST")
                val files = event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                // Only the first regular file is used; directories are skipped, and if no file is
                // found the drop still completes with nothing changed.
                val file = files.firstOrNull { it.isFile }
                if (file != null) {
                    // Reads the whole file into memory.
                    val bytes = file.readBytes()
                    droppedBytes = bytes
                    droppedName = file.name
                    droppedFile = file
                    // The flag is set and reset around the text assignment; if it were left out,
                    // the listener would clear the drop just stored.
                    settingDroppedText = true
                    payload.text = "${file.name} (${bytes.size} bytes)"
                    settingDroppedText = false
                    adviseFor(bytes.size)
                }
                // Any exception above, such as a flavor that is not a file list or a read error,
                // lands in getOrElse and reports the drop as failed.
                event.dropComplete(true)
            }.getOrElse { event.dropComplete(false) }
        })
    }

    /** Checks a dropped payload against the largest single code at the current settings. */
    private fun adviseFor(size: Int) {
        // Index 1 of the bit box gives 2 bits per channel.
        val bits = bitsBox.selectedIndex + 1
        val ec = ecBox.selectedItem as? EcLevel ?: EcLevel.M
        // Version 40 is used as the ceiling for any single code; Generate later picks the actual
        // version.
        val ceiling = PrismEncoder.maxPayloadBytes(40, ec, bits)
        val fits = size <= ceiling
        // The transfer needs a file path, so the button appears only for an oversized dropped
        // file.
        sendButton.isVisible = !fits && droppedFile != null
        generateButton.isEnabled = fits
        if (fits) {
            setStatus("${droppedName ?: "payload"} loaded, $size bytes. Press Generate.", isError = false)
        } else {
            setStatus(
                "$size bytes is past the $ceiling a single code holds. " +
                    "Send it as a live transfer, or put it in a video from the Embed tab.",
                isError = false,
            )
        }
    }

    /** Renders the payload into a sender video on a background thread. */
    private fun saveAsVideo() {
        // A dropped file wins over the box text; blank text gives null and an empty file gives an
        // empty array, and both stop here.
        val bytes = droppedBytes
            ?: payload.text.takeIf { it.isNotBlank() }?.toByteArray(Charsets.UTF_8)
        if (bytes == null || bytes.isEmpty()) {
            setStatus("Type something or drop a file first.", isError = true)
            return
        }
        val name = droppedName ?: "message.txt"

        val chooser = JFileChooser().apply {
            dialogTitle = "Save sender video"
            // With typed text, the suggested name is "message.txt.prism.mp4".
            selectedFile = File("$name.prism.mp4")
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        var out = chooser.selectedFile.path
        // A chosen "clip" becomes "clip.mp4"; names already ending in .mp4 are kept.
        if (!out.endsWith(".mp4")) out += ".mp4"

        // Stays disabled until the worker finishes, so only one render runs from this tab at a
        // time.
        videoButton.isEnabled = false
        setStatus("Making the video...", isError = false)

        Thread {
            // Output lines and progress are routed to the status label.
            val code = runGenerateVideo(
                name = name,
                bytes = bytes,
                output = out,
                log = { line -> SwingUtilities.invokeLater { setStatus(line, false) } },
                onProgress = { through ->
                    SwingUtilities.invokeLater {
                        // Progress runs from 0 to 1, split in halves: 0.25 shows "Rendering pages
                        // 50%" and 0.75 gives (0.75 - 0.5) × 200 = 50, shown as "Encoding video
                        // 50%".
                        setStatus(
                            if (through < 0.5) "Rendering pages  ${(through * 200).toInt()}%"
                            else "Encoding video  ${((through - 0.5) * 200).toInt()}%",
                            false,
                        )
                    }
                },
            )
            // Exit code 0 means success; any other code shows the red failure message over the
            // last logged line.
            SwingUtilities.invokeLater {
                videoButton.isEnabled = true
                setStatus(
                    if (code == 0) "Sender video saved: $out" else "Video failed; see the message above.",
                    code != 0,
                )
            }
        }.apply { isDaemon = true }.start()
    }

    private fun sendAsTransfer() {
        // Does nothing unless the payload came from a dropped file.
        val file = droppedFile ?: return
        val bits = bitsBox.selectedIndex + 1
        val ec = ecBox.selectedItem as? EcLevel ?: EcLevel.M
        setStatus("Sending ${file.name}; press any key on the display to stop.", isError = false)
        // A send that fails, by throwing or by its exit code, replaces that status with an error.
        Thread {
            // Sending blocks until it is stopped, so it runs off the EDT.
            val sent = runCatching { runSendDisplay(file.path, bits, ec, 0, 150) }
            // getOrNull is null when the call threw, so a thrown exception and a nonzero exit code
            // both take this branch; the message has a detail only for the exception.
            if (sent.getOrNull() != 0) SwingUtilities.invokeLater {
                setStatus("Could not send ${file.name}" + (sent.exceptionOrNull()?.let { ": ${it.shortMessage()}" } ?: "."), isError = true)
            }
        }.apply { isDaemon = true }.start()
    }

    private fun generate() {
        // Every input is read here, before the background work starts, so that work never touches
        // Swing components.
        val dropped = droppedBytes
        val text = payload.text
        val bits = bitsBox.selectedIndex + 1
        val ec = ecBox.selectedItem as EcLevel
        // The spinner value is read as a Number and converted to Int.
        val pixels = (modulePixels.value as Number).toInt()

        setBusy(true)
        setStatus("Encoding...", isError = false)

        runOffEdt(
            work = {
                val options = EncodeOptions(bitsPerChannel = bits, ecLevel = ec, modulePixels = pixels)
                val symbol = if (dropped != null) PrismEncoder.encode(dropped, options)
                             else PrismEncoder.encode(text, options)
                symbol to symbol.image.toBufferedImage()
            },
            onDone = { result ->
                setBusy(false)
                result.fold(
                    onSuccess = { (symbol, image) ->
                        val payloadBytes = dropped?.size ?: text.toByteArray(Charsets.UTF_8).size
                        showSymbol(symbol, image, payloadBytes)
                    },
                    onFailure = { showEncodeFailure(it) },
                )
            },
        )
    }

    /**
     * Stores the image for save and copy, then reports the chosen version and canvas size, and the
     * payload measured against that version's own capacity rather than the version-40 ceiling.
     */
    private fun showSymbol(symbol: PrismSymbol, image: BufferedImage, payloadBytes: Int) {
        symbolImage = image
        preview.image = image
        saveButton.isEnabled = true
        copyButton.isEnabled = true

        // For example, a 120-byte payload placed in a version whose capacity is 154 at these
        // settings shows "payload 120 of 154 bytes".
        val capacity = PrismEncoder.maxPayloadBytes(symbol.version, symbol.ecLevel, symbol.bitsPerChannel)
        setStatus(
            "QR version ${symbol.version}, canvas ${symbol.canvasModules} modules, " +
                "${image.width} x ${image.height} px, ${symbol.bitsPerModule} bits per module, " +
                "payload $payloadBytes of $capacity bytes at EC ${symbol.ecLevel}",
            isError = false,
        )
    }

    /**
     * Clears the previous symbol too, so save and copy cannot act on an image that no longer
     * matches the inputs.
     */
    private fun showEncodeFailure(error: Throwable) {
        symbolImage = null
        preview.image = null
        saveButton.isEnabled = false
        copyButton.isEnabled = false
        setStatus("Cannot encode: ${error.shortMessage()}", isError = true)
    }

    private fun savePng() {
        // The image is captured before the dialog opens, so a later Generate does not change which
        // image this save writes.
        val image = symbolImage ?: return
        val chooser = JFileChooser().apply {
            dialogTitle = "Save PS Code"
            fileFilter = FileNameExtensionFilter("PNG image", "png")
            selectedFile = File("prism.png")
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        // "code" becomes "code.png", while "Code.PNG" is kept because the check ignores case.
        val target = chooser.selectedFile.let {
            if (it.name.lowercase().endsWith(".png")) it else File(it.parentFile, it.name + ".png")
        }
        runOffEdt(
            work = {
                if (!ImageIO.write(image, "png", target)) {
                    // ImageIO.write returns false when it finds no writer for the format, so that
                    // case is raised here as a failure.
                    throw IOException("no PNG writer available")
                }
                target
            },
            onDone = { result ->
                result.fold(
                    onSuccess = { setStatus("Saved ${it.path}", isError = false) },
                    onFailure = {
                        setStatus("Could not save: ${it.shortMessage()}", isError = true)
                        JOptionPane.showMessageDialog(
                            this, "Could not write ${target.path}:\n${it.shortMessage()}",
                            "Save failed", JOptionPane.ERROR_MESSAGE,
                        )
                    },
                )
            },
        )
    }

    private fun copyImage() {
        val image = symbolImage ?: return
        // Runs on the calling thread; any exception from the clipboard becomes a red status
        // instead of escaping.
        runCatching { copyImageToClipboard(image) }
            .onSuccess { setStatus("Symbol copied to the clipboard", isError = false) }
            .onFailure { setStatus("Could not copy: ${it.shortMessage()}", isError = true) }
    }

    /**
     * Locks Generate and the encoding controls only; the payload box and the save and copy buttons
     * stay usable during encoding.
     */
    private fun setBusy(busy: Boolean) {
        generateButton.isEnabled = !busy
        bitsBox.isEnabled = !busy
        ecBox.isEnabled = !busy
        modulePixels.isEnabled = !busy
    }

    private fun setStatus(text: String, isError: Boolean) {
        // Each call sets the color, so a normal message after an error turns the label back from
        // red.
        status.foreground = if (isError) ERROR_RED else normalForeground
        status.text = text
        // The label truncates; the tooltip shows the full text.
        status.toolTipText = text
    }
}
