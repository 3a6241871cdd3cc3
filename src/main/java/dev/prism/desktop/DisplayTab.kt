package dev.prism.desktop

import dev.prism.core.EcLevel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.ListSelectionModel
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Full-screen output from the window: send a file or show an image on the picked screen, or run
 * the benchmark, which takes the screen whose shorter side is largest whatever is picked.
 *
 * Each of the three blocks until a key closes its window, so it runs on a thread of its own and
 * the tab notes when it starts and when it ends.
 */
internal class DisplayTab : JPanel(BorderLayout(8, 8)) {
    private val screens = DefaultListModel<String>()
    /** IDstrings of the listed screens, in list order. */
    private var screenIds: List<String> = emptyList()
    private val screenList = JList(screens).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        visibleRowCount = 4
    }

    // The send settings are those of the send command, with the same defaults.
    private val bitsBox = JComboBox(
        arrayOf(
            "1 bit per channel (3 bits per module) - recommended",
            "2 bits per channel (6 bits per module)",
            "3 bits per channel (9 bits per module)",
        ),
    )
    private val ecBox = JComboBox(EcLevel.entries.toTypedArray()).also { it.selectedItem = EcLevel.M }
    private val dwellSpinner = JSpinner(SpinnerNumberModel(150, 30, 10_000, 10))
    /** The send display takes 20 to 100 percent of the full fit; its slider covers the same range. */
    private val sizeSpinner = JSpinner(SpinnerNumberModel(100, 20, 100, 5))
    private val benchDwellSpinner = JSpinner(SpinnerNumberModel(2500, 100, 60_000, 100))

    private val sendButton = JButton("Send a file...")
    private val showButton = JButton("Show an image...")
    private val benchButton = JButton("Run the benchmark")
    private val output = JTextArea(9, 46).apply { isEditable = false }

    /** The next free grid row; addRow advances it. */
    private var row = 0

    init {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

        val form = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            insets = Insets(4, 6, 4, 6)
            anchor = GridBagConstraints.WEST
        }
        addRow(c, form, "Screen", JScrollPane(screenList))
        addRow(c, form, "Bit depth", bitsBox)
        addRow(c, form, "Error correction", ecBox)
        addRow(c, form, "Page time (ms)", dwellSpinner)
        addRow(c, form, "Code size (%)", sizeSpinner)
        addRow(c, form, "", sendButton)
        addRow(c, form, "", showButton)
        val benchRow = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            add(benchDwellSpinner)
            add(benchButton)
        }
        addRow(c, form, "Case time (ms)", benchRow)

        add(form, BorderLayout.NORTH)
        add(JScrollPane(output), BorderLayout.CENTER)
        output.append(
            "Pick the screen to send or show on; the benchmark takes the screen whose shorter side is\n" +
                "largest. Any key on the screen in use stops a run.\n",
        )

        listScreens()
        screenList.addListSelectionListener { e ->
            // Only a real pick changes the choice; a cleared selection during relisting leaves it.
            val index = screenList.selectedIndex
            if (!e.valueIsAdjusting && index >= 0) DisplayChoice.pickedId = screenIds.getOrNull(index)
        }
        // Screens come and go while the window is open, so the list is taken again whenever the
        // tab comes into view.
        addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) = listScreens()
        })

        sendButton.addActionListener { sendFile() }
        showButton.addActionListener { showImage() }
        benchButton.addActionListener { runBench() }
    }

    private fun addRow(c: GridBagConstraints, form: JPanel, label: String, field: Component) =
        addFormRow(c, form, row++, label, field)

    private fun listScreens() {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val devices = env.screenDevices.toList()
        screenIds = devices.map { it.iDstring }
        screens.clear()
        devices.forEachIndexed { i, device ->
            val b = device.defaultConfiguration.bounds
            val default = if (device == env.defaultScreenDevice) ", default" else ""
            screens.addElement("Screen ${i + 1}: ${b.width} x ${b.height} at ${b.x},${b.y}  (${device.iDstring}$default)")
        }
        // The earlier pick stays selected while its screen is attached.
        val picked = screenIds.indexOf(DisplayChoice.pickedId)
        if (picked >= 0) screenList.selectedIndex = picked
    }

    private fun sendFile() {
        val chooser = JFileChooser().apply { dialogTitle = "File to send" }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        val path = chooser.selectedFile.path
        // Swing state is read here on the event thread, not in the job.
        val bits = bitsBox.selectedIndex + 1
        val ec = ecBox.selectedItem as? EcLevel ?: EcLevel.M
        val dwell = (dwellSpinner.value as Number).toInt()
        val size = (sizeSpinner.value as Number).toInt()
        // Version 0: the send display sizes the code from the screen.
        runJob("sending ${chooser.selectedFile.name}") { runSendDisplay(path, bits, ec, 0, dwell, size) }
    }

    private fun showImage() {
        val chooser = JFileChooser().apply {
            dialogTitle = "Image to show"
            fileFilter = FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "bmp", "gif")
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        val path = chooser.selectedFile.path
        runJob("showing ${chooser.selectedFile.name}") { showImageFullScreen(path) }
    }

    private fun runBench() {
        val dwell = (benchDwellSpinner.value as Number).toInt()
        runJob("benchmark") { runBenchDisplay(dwell) }
    }

    /** Runs a display job on a daemon thread, with the start buttons off until it ends. */
    private fun runJob(name: String, job: () -> Int) {
        setBusy(true)
        output.append("$name: started\n")
        Thread {
            val outcome = runCatching(job)
            SwingUtilities.invokeLater {
                setBusy(false)
                // The jobs print their reasons for a failing status to the console, not here.
                output.append(
                    outcome.fold(
                        onSuccess = { if (it == 0) "$name: ended\n" else "$name: ended with status $it\n" },
                        onFailure = { "$name: failed, ${it.shortMessage()}\n" },
                    ),
                )
            }
        }.apply { isDaemon = true; start() }
    }

    private fun setBusy(busy: Boolean) {
        sendButton.isEnabled = !busy
        showButton.isEnabled = !busy
        benchButton.isEnabled = !busy
    }
}
