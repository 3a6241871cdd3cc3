package dev.prism.desktop

import dev.prism.core.EcLevel

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.io.File
import java.time.LocalDateTime

import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Carry files beside an existing video: the same job as the `embed` command, with the plan
 * drawn before anything is rendered.
 *
 * Every change to an input plans the embed again off the event thread, since planning asks
 * ffprobe about the video; the timeline, the notes and the output name follow the new plan.
 */
internal class EmbedTab : JPanel(BorderLayout(8, 8)) {

    private val videoField = JTextField(30)
    private val videoBrowse = JButton("Browse...")
    private val files = DefaultListModel<File>()
    private val fileList = JList(files).apply {
        visibleRowCount = 4
        // Rows are sized from a stand-in, so the list keeps its height as files come and go.
        prototypeCellValue = File("prototype.bin")
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component {
                val text = (value as? File)?.let { "${it.name}  (${it.length()} bytes)" } ?: ""
                return super.getListCellRendererComponent(list, text, index, selected, focused)
            }
        }
    }
    private val addButton = JButton("Add...")
    private val removeButton = JButton("Remove")

    // Defaults are the embed command's: 1 bit per channel, EC M, auto version, 150 ms, 33 %.
    private val bitsBox = JComboBox(arrayOf("1 bit per channel", "2 bits per channel", "3 bits per channel"))
    private val ecBox = JComboBox(EcLevel.entries.toTypedArray()).also { it.selectedItem = EcLevel.M }
    private val versionBox = JComboBox(arrayOf("auto") + (2..40).map { it.toString() })
    private val dwell = JSpinner(SpinnerNumberModel(150, 20, 5000, 10))
    private val strip = JSpinner(SpinnerNumberModel(33, 5, 100, 1))
    private val shroud = JSpinner(SpinnerNumberModel(0, 0, 100, 5))
    private val labelBox = JComboBox(arrayOf("name", "numbered", "none"))
    private val layoutBox = JComboBox(arrayOf("serial", "parallel"))
    private val sideBox = JComboBox(arrayOf("auto") + Side.names)
    private val codesBox = JComboBox(arrayOf("auto", "1", "2", "3", "4"))
    private val upscaleBox = JCheckBox("upscale small footage", true)
    private val loopBox = JComboBox(arrayOf("auto", "once") + (2..MAX_LOOPS).map { it.toString() })

    private val outputField = JTextField(DEFAULT_OUTPUT_NAME, 30)
    private val resolvedLabel = JLabel(" ")

    private val timeline = EmbedTimeline()
    private val notes = JTextArea(4, 30).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }
    private val normalForeground = notes.foreground

    private val embedButton = JButton("Embed")
    /** Thousandths, as in AudioTab, so a progress fraction maps straight onto it. */
    private val working = JProgressBar(0, 1000).apply {
        isVisible = false
        isStringPainted = true
    }
    private val output = JTextArea(8, 46).apply {
        isEditable = false
    }

    /** Everything that is switched off while an embed runs. */
    private val controls: List<JComponent> = listOf(
        videoField, videoBrowse, fileList, addButton, removeButton, bitsBox, ecBox, versionBox,
        dwell, strip, shroud, labelBox, layoutBox, sideBox, codesBox, upscaleBox, loopBox,
        outputField, embedButton,
    )

    private var plan: EmbedPlan? = null
    /** Raised on every replan, so a slower, older plan arriving late is dropped. */
    private var planGeneration = 0
    private var running = false

    /** The last probe, keyed by path and modification time; only the worker thread touches it. */
    private var probed: Pair<String, VideoInfo?>? = null

    private var row = 0

    init {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        output.font = monospaced(output)

        val form = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            insets = Insets(4, 6, 4, 6)
            anchor = GridBagConstraints.WEST
        }
        addRow(c, form, "Video", videoField, videoBrowse)
        val fileButtons = JPanel(GridLayout(2, 1, 0, 4)).apply {
            add(addButton)
            add(removeButton)
        }
        c.anchor = GridBagConstraints.NORTHWEST
        addRow(c, form, "Files", JScrollPane(fileList), fileButtons)
        c.anchor = GridBagConstraints.WEST
        addRow(c, form, "Codes", JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(buildSettings()) })
        addRow(c, form, "Output name", outputField)
        addRow(c, form, "", resolvedLabel)

        val planPanel = JPanel(BorderLayout(8, 0)).apply {
            border = BorderFactory.createTitledBorder("Schedule")
            add(timeline, BorderLayout.CENTER)
            add(JScrollPane(notes).apply { preferredSize = Dimension(380, 96) }, BorderLayout.EAST)
        }
        val actions = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            add(embedButton)
            add(working)
        }
        val top = JPanel(BorderLayout(0, 6)).apply {
            add(form, BorderLayout.NORTH)
            add(planPanel, BorderLayout.CENTER)
            add(actions, BorderLayout.SOUTH)
        }
        add(top, BorderLayout.NORTH)
        add(JScrollPane(output), BorderLayout.CENTER)

        videoBrowse.addActionListener { browseVideo() }
        addButton.addActionListener { addFiles() }
        removeButton.addActionListener { removeFiles() }
        embedButton.addActionListener { embed() }

        videoField.document.addDocumentListener(onEdit { replan() })
        // The pattern does not touch the plan, only the name it resolves to.
        outputField.document.addDocumentListener(onEdit { showOutputName() })
        for (box in listOf(bitsBox, ecBox, versionBox, labelBox, layoutBox, sideBox, codesBox, loopBox)) {
            box.addActionListener { replan() }
        }
        upscaleBox.addActionListener { replan() }
        // Shroud only colours the strip, so it leaves the plan as it is.
        dwell.addChangeListener { replan() }
        strip.addChangeListener { replan() }

        replan()
    }

    /** The twelve settings in three columns of label and control. */
    private fun buildSettings(): JPanel {
        val panel = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            insets = Insets(2, 0, 2, 8)
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
        }
        val cells = listOf(
            "Bit depth" to bitsBox, "EC level" to ecBox, "Version" to versionBox,
            "Dwell ms" to dwell, "Strip %" to strip, "Shroud" to shroud,
            "Label" to labelBox, "Layout" to layoutBox, "Side" to sideBox,
            "Codes at once" to codesBox, "Loop" to loopBox, "" to upscaleBox,
        )
        cells.forEachIndexed { i, (label, control) ->
            c.gridy = i / 3
            c.gridx = (i % 3) * 2
            panel.add(JLabel(label), c)
            c.gridx++
            panel.add(control, c)
        }
        return panel
    }

    private fun addRow(c: GridBagConstraints, form: JPanel, label: String, field: Component, trailing: Component? = null) =
        addFormRow(c, form, row++, label, field, trailing)

    private fun onEdit(action: () -> Unit) = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = action()
        override fun removeUpdate(e: DocumentEvent) = action()
        override fun changedUpdate(e: DocumentEvent) = action()
    }

    /** What the controls say, read on the event thread and handed whole to the worker. */
    private class Inputs(
        val video: String,
        val files: List<File>,
        val bits: Int,
        val ec: EcLevel,
        val version: Int,
        val dwellMillis: Int,
        val stripFraction: Double,
        val shroud: Int,
        val labelMode: String,
        val parallel: Boolean,
        val side: Side?,
        val codes: Int,
        val upscale: Boolean,
        val loop: Int,
    )

    private fun inputs(): Inputs = Inputs(
        video = videoField.text.trim(),
        files = files.elements().toList(),
        bits = bitsBox.selectedIndex + 1,
        ec = ecBox.selectedItem as EcLevel,
        // Index 0 is "auto" in the version, side and codes boxes, which the job reads as 0 or null.
        version = if (versionBox.selectedIndex == 0) 0 else (versionBox.selectedItem as String).toInt(),
        dwellMillis = (dwell.value as Number).toInt(),
        stripFraction = (strip.value as Number).toInt() / 100.0,
        shroud = (shroud.value as Number).toInt(),
        labelMode = labelBox.selectedItem as String,
        parallel = layoutBox.selectedItem == "parallel",
        side = Side.parse(sideBox.selectedItem as String),
        codes = if (codesBox.selectedIndex == 0) 0 else (codesBox.selectedItem as String).toInt(),
        upscale = upscaleBox.isSelected,
        // As the command reads --loop: auto is 0, once is 1, and a number rotates the set.
        loop = when (val loopChoice = loopBox.selectedItem as String) {
            "auto" -> 0
            "once" -> 1
            else -> loopChoice.toInt()
        },
    )

    private fun replan() {
        val input = inputs()
        val generation = ++planGeneration
        // No video yet is a prompt, not a refusal, so it is not shown as an error.
        if (input.video.isEmpty()) {
            showPlan(Result.failure(IllegalArgumentException("Pick a video, then the files to carry beside it.")))
            notes.foreground = normalForeground
            return
        }
        runOffEdt(
            work = {
                val info = probe(input.video)
                    ?: throw IllegalArgumentException("ffprobe cannot read ${File(input.video).name} as a video.")
                planEmbed(
                    info, input.files, input.bits, input.ec, input.version, input.dwellMillis,
                    input.stripFraction, input.side, input.labelMode, input.parallel, input.codes,
                    input.upscale, input.loop,
                ).getOrThrow()
            },
            onDone = { result -> if (generation == planGeneration) showPlan(result) },
        )
    }

    /** Typing a path fires a replan per keystroke, so the last answer is kept until the file changes. */
    private fun probe(path: String): VideoInfo? {
        val file = File(path)
        val key = "${file.absolutePath}@${file.lastModified()}"
        probed?.let { (k, info) -> if (k == key) return info }
        return probeVideo(path).also { probed = key to it }
    }

    private fun showPlan(result: Result<EmbedPlan>) {
        plan = result.getOrNull()
        timeline.show(plan)
        result.fold(
            onSuccess = { p ->
                notes.foreground = normalForeground
                notes.text = (listOf(planSummary(p)) + p.notes).joinToString("\n")
            },
            onFailure = {
                notes.foreground = ERROR_RED
                notes.text = it.shortMessage()
            },
        )
        notes.caretPosition = 0
        embedButton.isEnabled = plan != null && !running
        showOutputName()
    }

    private fun planSummary(p: EmbedPlan): String =
        "v${p.version}, ${p.cells} code(s) in ${p.rows}x${p.cols} on the ${p.side.label}, " +
            "${p.modulePixels} px modules, output ${p.outputWidth}x${p.outputHeight}, " +
            "${p.totalFrames} frames, ${p.bytesPerFrame} bytes per frame"

    /**
     * The output sits next to the video. Once there is a plan its side, version and code count
     * fill the tokens; until then the pinned settings do, so auto reads as auto.
     */
    private fun outputFile(input: Inputs): File? {
        if (input.video.isEmpty()) return null
        val video = File(input.video).absoluteFile
        val p = plan
        val name = resolveOutputName(
            outputField.text,
            video,
            input.files,
            input.parallel,
            p?.side ?: input.side ?: Side.RIGHT,
            p?.version ?: input.version,
            p?.cells ?: input.codes,
            LocalDateTime.now(),
        )
        return File(video.parentFile, name)
    }

    private fun showOutputName() {
        val out = outputFile(inputs())
        resolvedLabel.text = if (out == null) " " else "writes ${out.path}"
    }

    private fun browseVideo() {
        val chooser = JFileChooser().apply { dialogTitle = "Video to carry the files" }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            videoField.text = chooser.selectedFile.path
        }
    }

    private fun addFiles() {
        val chooser = JFileChooser().apply {
            dialogTitle = "Files to carry"
            isMultiSelectionEnabled = true
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        for (f in chooser.selectedFiles) if (f.isFile) files.addElement(f)
        replan()
    }

    private fun removeFiles() {
        // From the highest index down, so each removal leaves the lower indices where they were.
        for (i in fileList.selectedIndices.sortedDescending()) files.remove(i)
        replan()
    }

    private fun embed() {
        val input = inputs()
        val out = outputFile(input) ?: return
        setRunning(true)
        working.apply {
            isVisible = true
            isIndeterminate = true
            string = "starting..."
        }
        output.append("embedding ${input.files.size} file(s) into ${File(input.video).name}...\n")
        val log: (String) -> Unit = { line -> SwingUtilities.invokeLater { output.append(line + "\n") } }
        Thread {
            // runEmbed reports its own refusals; anything thrown is logged the same way, so the
            // controls always come back.
            val status = runCatching {
                runEmbed(
                    input.video, input.files.map { it.path }, out.path, input.bits, input.ec,
                    input.version, input.dwellMillis, input.stripFraction, input.shroud,
                    input.labelMode, input.parallel, input.side, input.codes, input.upscale,
                    input.loop,
                    log = log,
                    onProgress = { fraction ->
                        SwingUtilities.invokeLater {
                            working.isIndeterminate = false
                            working.value = (fraction * 1000).toInt()
                            // runEmbed renders the strip in the first half and runs ffmpeg in the second.
                            working.string = if (fraction < 0.5) "rendering  ${(fraction * 200).toInt()}%"
                            else "encoding  ${((fraction - 0.5) * 200).toInt()}%"
                        }
                    },
                )
            }.getOrElse { log("embed failed: ${it.shortMessage()}"); 1 }
            SwingUtilities.invokeLater {
                setRunning(false)
                working.isVisible = false
                if (status != 0) output.append("embed failed; the lines above say why\n")
            }
        }.apply { isDaemon = true; start() }
    }

    private fun setRunning(busy: Boolean) {
        running = busy
        for (control in controls) control.isEnabled = !busy
        // The plan may have been refused meanwhile; Embed only comes back with a plan to run.
        if (!busy) embedButton.isEnabled = plan != null
    }
}
