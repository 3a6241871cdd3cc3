package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.Envelope
import dev.prism.core.Fountain
import dev.prism.core.PrismEncoder
import dev.prism.core.Transfer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants

/**
 * Display one file as a rateless broadcast: a fountain of pages shown two at
 * a time, side by side, on the chosen screen.
 *
 * The first pass shows every data page once; after that each slot shows two
 * coded repair pages, so a receiver that missed pages can still finish.
 *
 * Each pair stays up for [dwellMillis]; the caption shows the progress, the
 * size setting and the module size in millimetres. Any key stops.
 */
fun runSendDisplay(path: String, bits: Int, ec: EcLevel, version: Int, dwellMillis: Int, startSize: Int = 100): Int {
    val file = File(path)
    if (!file.isFile) {
        System.err.println("no such file: $path")
        return 1
    }
    val raw = file.readBytes()
    // The first showing JFrame, or null when none is up, is what DisplayChoice.resolve picks the
    // target screen from.
    val window = Window.getWindows().firstOrNull { it.isShowing && it is JFrame }
    val target = DisplayChoice.resolve(window)
    val bounds = target.defaultConfiguration.bounds

    // Budget: 92% of the screen's shorter side. With no version given, pick
    // one for half of it, the width of one code in the pair.
    val budgetPx = (minOf(bounds.width, bounds.height) * 0.92).toInt()
    val chosenVersion = if (version > 0) version else versionForPanel(
        budgetPx / 2,
        runCatching { Toolkit.getDefaultToolkit().screenResolution }.getOrDefault(96),
    )
    // Chunk size: the byte capacity of the chosen tier minus a 13-byte
    // header, so every page fills one code.
    val capacity = PrismEncoder.maxPayloadBytes(chosenVersion, ec, bits)
    val chunkSize = capacity - Transfer.HEADER_SIZE
    if (chunkSize < Transfer.MIN_CHUNK) {
        System.err.println("version $chosenVersion at b=$bits carries only $capacity bytes; pick a bigger -v")
        return 1
    }

    // A 16-bit id, 0 to 65535, carried by every page of this transfer.
    val transferId = Random().nextInt(1 shl 16)
    val stream = Fountain.Stream(Envelope.wrap(file.name, raw), chunkSize, transferId)
    val dataPages = stream.dataPages
    // Rounds up, so an odd page count still gets its own slot: 7 pages make 4 slots.
    val passSlots = (dataPages + 1) / 2
    println(
        "send,start,id=$transferId,file=${file.name},bytes=${raw.size},pages=$dataPages,"
            + "chunk=$chunkSize,v$chosenVersion,b=${bits * 3}bits,dwell=${dwellMillis}ms,rateless=1"
    )
    println("first pass = %.1f s; repair pages finish whatever it missed; any key to stop".format(passSlots * dwellMillis / 1000.0))

    // Encode one page at one pixel per module to learn the canvas size, then
    // fit two codes across 96% of the width and one into the height budget.
    val probe = PrismEncoder.encode(stream.payloadAt(0), EncodeOptions(bits, ecLevel = ec, forcedVersion = chosenVersion, modulePixels = 1))
    // For example, a 1920x1080 screen and a 57-module canvas give min(1843 / 114, 993 / 57) =
    // min(16, 17) = 16 px per module.
    val fullSizePx = minOf(
        ((bounds.width * 0.96) / (probe.canvasModules * 2)).toInt(),
        budgetPx / probe.canvasModules,
    ).coerceAtLeast(1)
    // Live module size, percent of that full fit, moved by the slider under the
    // codes. The loop reads it every page, so a drag lands on the next frame.
    val sizePercent = AtomicInteger(startSize.coerceIn(20, 100))
    // Integer division: 16 px at 20% gives 3 px, and never less than 1.
    fun moduleSizePx(): Int = (fullSizePx * sizePercent.get() / 100).coerceAtLeast(1)

    // Slots below passSlots are the first pass: page slot on the left, page
    // slot + passSlots (or a coded page past the end) on the right. Every later
    // slot shows the next two repair pages.
    fun pageFor(slot: Int, position: Int): Int {
        if (slot < passSlots) {
            if (position == 0) return slot
            val partner = slot + passSlots
            // With 7 pages, slot 3 pairs page 3 with 3 + 4 = 7, which is past the end, so it shows
            // coded page 0; slot 4 shows coded pages 0 and 1 again.
            return if (partner < dataPages) partner else stream.codedIndex(0)
        }
        // Slot passSlots shows coded pages 0 and 1, the next slot 2 and 3, and so on.
        return stream.codedIndex((slot - passSlots) * 2 + position)
    }
    fun render(index: Int): BufferedImage =
        PrismEncoder.encode(stream.payloadAt(index), EncodeOptions(bits, ecLevel = ec, forcedVersion = chosenVersion, modulePixels = moduleSizePx())).image.toBufferedImage()

    val dpi = runCatching { Toolkit.getDefaultToolkit().screenResolution }.getOrDefault(96)
    println("send,size,percent=${sizePercent.get()},modulePx=${moduleSizePx()}")
    val panel = object : JPanel() {
        var left: BufferedImage = render(pageFor(0, 0))
        var right: BufferedImage = render(pageFor(0, 1))
        var slot = 0

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g as Graphics2D
            g2.color = Color.BLACK
            g2.fillRect(0, 0, width, height)
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            val pairWidth = left.width + right.width
            val x = (width - pairWidth) / 2
            val y = (height - left.height) / 2
            g2.drawImage(left, x, y, null)
            g2.drawImage(right, x + left.width, y, null)
            val barHeight = 18
            val barY = height - 58
            // Progress: green across the first pass, then amber cycling through
            // the pages as repair pages go by.
            g2.color = Color(255, 255, 255, 40)
            g2.fillRect(24, barY, width - 48, barHeight)
            if (slot < passSlots) {
                g2.color = Color(80, 220, 120, 200)
                // Long keeps the width times slot product from overflowing; on the last first-pass
                // slot the bar spans the full width.
                g2.fillRect(24, barY, ((width - 48).toLong() * (slot + 1) / passSlots).toInt(), barHeight)
            } else {
                val repairStep = (slot - passSlots) * 2
                g2.color = Color(255, 179, 0, 200)
                // Wraps every dataPages repair pages: with 7 pages the steps 0, 2, 4, 6, 8 fill 1,
                // 3, 5, 7 and then 2 sevenths.
                g2.fillRect(24, barY, (((width - 48).toLong()) * (repairStep % dataPages + 1) / dataPages).toInt(), barHeight)
            }
            // For example, 16 px at 96 dpi is 4.2 mm.
            val moduleMm = moduleSizePx() * 25.4 / dpi
            val progressText = if (slot < passSlots) "first pass ${slot + 1}/$passSlots"
                else "repair ${(slot - passSlots) * 2 + 1}: any page can finish it"
            // The text is run through format after templating, so the literal percent sign must be
            // written as %% to survive.
            g2.drawString("$progressText   size ${sizePercent.get()}%%  module %.1f mm  v$chosenVersion".format(moduleMm), 12, height - 12)
        }
    }
    panel.background = Color.BLACK
    val frame = JFrame("PrismShare - sending")
    frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    frame.isUndecorated = true
    // Size slider in a strip below the codes.
    val adjuster = JSlider(20, 100, sizePercent.get())
    adjuster.background = Color.BLACK
    adjuster.addChangeListener { sizePercent.set(adjuster.value) }
    // Key events go to the focused component, so the slider needs its own listener for any key to
    // stop the run.
    adjuster.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) { frame.dispose() }
    })
    val content = JPanel(BorderLayout())
    content.background = Color.BLACK
    content.add(panel, BorderLayout.CENTER)
    content.add(adjuster, BorderLayout.SOUTH)
    frame.contentPane = content
    frame.preferredSize = Dimension(bounds.width, bounds.height)
    frame.isAlwaysOnTop = true
    frame.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) { frame.dispose() }
    })
    SwingUtilities.invokeAndWait {
        frame.pack()
        frame.setLocation(bounds.x, bounds.y)
        frame.isVisible = true
        frame.requestFocus()
    }

    // Run through the first pass and about three repair passes, and for at
    // least 45 s in total.
    val lastSlot = maxOf(passSlots + 3 * passSlots, 45_000 / dwellMillis)
    val timer = Timer(dwellMillis) {
        // Disposing makes the frame undisplayable, which ends the wait loop below.
        if (panel.slot >= lastSlot) {
            frame.dispose()
            return@Timer
        }
        // Slot 0 was rendered before the frame opened, so the first tick moves on to slot 1.
        panel.slot++
        panel.left = render(pageFor(panel.slot, 0))
        panel.right = render(pageFor(panel.slot, 1))
        // Fires once, on the first repair slot.
        if (panel.slot == passSlots) {
            println("send,pass,complete")
            System.out.flush()
        }
        panel.repaint()
    }
    timer.start()

    while (frame.isDisplayable) Thread.sleep(100)
    timer.stop()
    return 0
}

/**
 * Picks the largest version of 12, 10, 8, 6 and 4 whose module, with the code
 * and its quiet zone spread over [targetPx], is still at least 2.3 mm on a
 * panel of [panelDpi]; falls back to 4.
 */
private fun versionForPanel(targetPx: Int, panelDpi: Int): Int {
    // Smallest accepted module size in millimetres.
    val minModuleMm = 2.3
    // The dpi is floored at 48. At 96 dpi a pixel is 0.2646 mm.
    val mmPerPx = 25.4 / panelDpi.coerceAtLeast(48)
    val ladder = intArrayOf(12, 10, 8, 6, 4)
    for (version in ladder) {
        // For example, v6 gives 17 + 24 + 16 = 57 modules. A 496 px target gives 8.7 px, or 2.30
        // mm, which passes, while v8 at 2.02 mm does not.
        val side = 17 + 4 * version + 16
        val moduleMm = targetPx.toDouble() / side * mmPerPx
        if (moduleMm >= minModuleMm) return version
    }
    // Version 4 is returned even when its module is still under 2.3 mm.
    return ladder.last()
}
