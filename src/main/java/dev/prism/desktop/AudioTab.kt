/*
 * Builds a Swing panel that either broadcasts audio live into an on-screen window or runs one of
 * two background export jobs, all shaped by the voice preset chosen in the combo box. The init
 * block lays out a GridBagLayout form on a shared row counter, then wires the buttons to
 * toggleLive, export and embed. While a broadcast runs, the open AudioLiveWindow is kept in a
 * field so the same button stops it, and the window's callback clears that field on the event
 * thread. Export and embed both go through runJob, which disables the action buttons while a
 * worker thread runs and enables them again when it returns.
 */
package dev.prism.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.io.File
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Stream audio and put audio into video. Live audio goes out first
 * (microphone or file); the two export paths sit below: an
 * audio-only video, and the same soundtrack embedded into a video
 * that already has picture.
 */
class AudioTab : JPanel(BorderLayout(8, 8)) {
    /**
     * Labels are listed in VOICE_PRESETS order, which is what lets preset() treat the selected
     * index as an index into that list.
     */
    private val presetBox = JComboBox(VOICE_PRESETS.map { it.label }.toTypedArray())
    private val presetBlurb = JLabel(" ")

    private val micRadio = JRadioButton("Microphone", true)
    private val fileRadio = JRadioButton("Audio file")
    private val audioField = JTextField(26)
    private val loopBox = JCheckBox("loop the file forever")

    private val liveButton = JButton("Go live on this screen")
    private val exportButton = JButton("Make an audio-only video")
    private val embedVideoField = JTextField(26)
    private val embedButton = JButton("Embed into that video")
    /**
     * The 0..1000 range lets runJob map a 0..1 progress fraction by multiplying by 1000; the bar
     * stays hidden until a job starts.
     */
    private val working = JProgressBar(0, 1000).apply {
        isVisible = false
        isStringPainted = true
    }
    private val output = JTextArea(9, 46).apply {
        isEditable = false
    }

    /**
     * Non-null only after a window started without error; the window's finish callback sets it
     * back to null.
     */
    private var live: AudioLiveWindow? = null
    /**
     * Next free grid row. addRow consumes it, and the hand-placed rows below must read and bump it
     * too, or two components would share a row.
     */
    private var row = 0

    init {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        // The group only makes the two radios exclusive; they still have to be added to sourceRow
        // to appear on screen.
        ButtonGroup().apply {
            add(micRadio)
            add(fileRadio)
        }

        val form = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            insets = Insets(4, 6, 4, 6)
            anchor = GridBagConstraints.WEST
        }

        addRow(c, form, "Preset", presetBox)
        addRow(c, form, "", presetBlurb)

        val sourceRow = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            add(micRadio)
            add(fileRadio)
            add(loopBox)
        }
        addRow(c, form, "Source", sourceRow)

        val fileBrowse = JButton("Browse...").apply {
            addActionListener {
                val chooser = JFileChooser().apply {
                    dialogTitle = "Audio to stream"
                }
                if (chooser.showOpenDialog(this@AudioTab) == JFileChooser.APPROVE_OPTION) {
                    audioField.text = chooser.selectedFile.path
                    // Picking a file also switches the source to it, so the next live start
                    // streams that file.
                    fileRadio.isSelected = true
                }
            }
        }
        addRow(c, form, "Audio file", audioField, fileBrowse)

        val actions = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            add(liveButton)
            add(exportButton)
        }
        c.gridx = 1
        c.gridy = row
        c.fill = GridBagConstraints.HORIZONTAL
        form.add(actions, c)
        row++

        val embedBrowse = JButton("Browse...").apply {
            addActionListener {
                val chooser = JFileChooser().apply {
                    dialogTitle = "Video to embed the stream beside"
                }
                if (chooser.showOpenDialog(this@AudioTab) == JFileChooser.APPROVE_OPTION) {
                    embedVideoField.text = chooser.selectedFile.path
                }
            }
        }
        addRow(c, form, "Video (embed)", embedVideoField, embedBrowse)
        c.gridx = 1
        c.gridy = row
        c.fill = GridBagConstraints.NONE
        form.add(embedButton, c)
        row++

        c.gridx = 1
        c.gridy = row
        c.fill = GridBagConstraints.HORIZONTAL
        form.add(working, c)

        add(form, BorderLayout.NORTH)
        add(JScrollPane(output), BorderLayout.CENTER)

        // The direct call fills the label for the initial selection, before any change event
        // fires.
        presetBox.addActionListener { updateBlurb() }
        updateBlurb()
        liveButton.addActionListener { toggleLive() }
        exportButton.addActionListener { export() }
        embedButton.addActionListener { embed() }
    }

    /**
     * Passes the current row and then increments it, so the first call lays out row 0 and leaves
     * row at 1.
     */
    private fun addRow(c: GridBagConstraints, form: JPanel, label: String, field: Component, trailing: Component? = null) =
        addFormRow(c, form, row++, label, field, trailing)

    private fun preset(): VoicePreset = VOICE_PRESETS[presetBox.selectedIndex]

    // Builds the chosen source; a file is encoded up front.
    private fun source(): AudioSource? {
        // The microphone needs no path, so the file check only applies when the file radio is
        // selected.
        if (micRadio.isSelected) return AudioSource.Mic
        val path = audioField.text.trim()
        if (!File(path).isFile) {
            output.append("Pick an audio file first.\n")
            return null
        }
        output.append("encoding ${File(path).name}...\n")
        // Encoding runs on the calling thread, which for toggleLive is the event thread; its log
        // lines are queued with invokeLater, and a null result aborts without a further message
        // here.
        val packets = encodeVoice(path, preset()) { line ->
            SwingUtilities.invokeLater { output.append(line + "\n") }
        } ?: return null
        // Duration is packet count times frame length, e.g. 250 packets of 40 ms frames print 10.0
        // s.
        output.append("${packets.size} packets, %.1f s of audio\n".format(packets.size * preset().codec.frameMillis / 1000.0))
        return AudioSource.FromFile(packets, loopBox.isSelected, File(path).name)
    }

    private fun toggleLive() {
        val current = live
        // A second press only stops the window; live and the button text are reset by the callback
        // passed below.
        if (current != null) {
            current.stop()
            return
        }
        val src = source() ?: return
        val window = AudioLiveWindow(preset(), src) {
            SwingUtilities.invokeLater {
                live = null
                liveButton.text = "Go live on this screen"
            }
        }
        // start returns null on success and otherwise a message, which is shown while live stays
        // null.
        val fail = window.start()
        if (fail != null) {
            output.append(fail + "\n")
        } else {
            live = window
            liveButton.text = "Stop the broadcast"
            output.append("live: any phone watching the window hears the stream.\n")
        }
    }

    private fun export() {
        // Reads the audio field whatever the radio state, so a valid file is exported even while
        // the microphone is selected.
        val path = audioField.text.trim()
        if (!File(path).isFile) {
            output.append("The audio-only video needs an audio file; the microphone has no end.\n")
            return
        }
        runJob("making the audio-only video") { log, prog ->
            runAudioVideo(path, null, preset(), log, prog)
        }
    }

    private fun embed() {
        // Only the video path is checked; the preset still comes from the combo box.
        val video = embedVideoField.text.trim()
        if (!File(video).isFile) {
            output.append("Pick a video to embed into.\n")
            return
        }
        runJob("embedding the video's soundtrack") { log, prog ->
            runAudioEmbed(video, null, preset(), log, prog)
        }
    }

    // Runs a job off the event thread, feeding its log lines into
    // the output box and its progress fraction (0..1) into the bar.
    private fun runJob(name: String, job: ((String) -> Unit, (Double) -> Unit) -> Int) {
        // Disabling all three keeps a live start or a second job from overlapping the running one.
        liveButton.isEnabled = false
        exportButton.isEnabled = false
        embedButton.isEnabled = false
        working.apply {
            isVisible = true
            // Indeterminate until the first progress callback sets a real value.
            isIndeterminate = true
            string = "starting..."
        }
        output.append("$name (${preset().label})...\n")
        // A daemon thread, so an unfinished job does not keep the JVM running after the window
        // closes.
        Thread {
            val status = job({ line ->
                SwingUtilities.invokeLater { output.append(line + "\n") }
            }, { fraction ->
                SwingUtilities.invokeLater {
                    working.isIndeterminate = false
                    // For example, a fraction of 0.6 sets the value to 600 of 1000.
                    working.value = (fraction * 1000).toInt()
                    working.string = when {
                        // Rendering is 0 to 0.45, encoding 0.45 to
                        // 0.80, verifying the rest.
                        fraction < 0.45 -> "rendering  ${(fraction / 0.45 * 100).toInt()}%"
                        // Each stage is rescaled to its own 0..100: at 0.6 this gives (0.15 /
                        // 0.35) * 100, shown as encoding 42%.
                        fraction < 0.80 -> "encoding  ${((fraction - 0.45) / 0.35 * 100).toInt()}%"
                        else -> "verifying  ${((fraction - 0.80) / 0.20 * 100).toInt()}%"
                    }
                }
            })
            // Runs once the job returns, whatever its status; only a non-zero status adds the
            // failure line.
            SwingUtilities.invokeLater {
                liveButton.isEnabled = true
                exportButton.isEnabled = true
                embedButton.isEnabled = true
                working.isVisible = false
                if (status != 0) output.append("$name failed; the lines above say why\n")
            }
        }.apply { isDaemon = true; start() }
    }

    private fun updateBlurb() {
        val p = preset()
        // The HTML wrapper is what makes the br tag break the label into two lines.
        presetBlurb.text = "<html><i>${p.blurb}<br>" +
            "frame ${p.frameBytes} B, window ${p.windowMillis} ms, " +
            "survives ${p.lossTolerance} dropped frame(s)</i></html>"
    }
}
