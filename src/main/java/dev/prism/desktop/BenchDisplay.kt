package dev.prism.desktop

import dev.prism.core.Bench
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Display side of the benchmark: shows the bench cases one after
 * another, full screen, until a key is pressed. A non-negative
 * [holdCase] keeps that one case on screen instead of cycling.
 */
fun runBenchDisplay(dwellMillis: Int, holdCase: Int = -1): Int {
    val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // Pick the display whose shorter side is the largest.
    val device = env.screenDevices.maxByOrNull {
        minOf(it.defaultConfiguration.bounds.width, it.defaultConfiguration.bounds.height)
    } ?: env.defaultScreenDevice
    val bounds = device.defaultConfiguration.bounds
    // 92% of the shorter side, for example 1080 becomes 993 px.
    val target = (minOf(bounds.width, bounds.height) * 0.92).toInt()

    println("Screen ${bounds.width}x${bounds.height}, drawing each symbol at up to ${target}px")
    // The duration uses integer division, so fractions of a second are dropped.
    println("${Bench.CASES.size} cases at ${dwellMillis}ms each, about ${Bench.CASES.size * dwellMillis / 1000}s")
    println("Escape or any key to stop.")
    println()

    val panel = BenchPanel(target)
    panel.setInstructions(
        listOf(
            "PRISM BENCHMARK",
            "",
            "Point the phone's rear camera here.",
            "About 30 cm back, centred, so the",
            "square fills most of the view.",
            "",
            "Open Prism, Scan tab. Watch the",
            "phone's own screen to aim.",
            "",
            "Runs on a loop. Stop any time,",
            "every case comes round again.",
            "",
            "Any key here to stop.",
        ),
    )

    val frame = JFrame("Prism benchmark")
    frame.defaultCloseOperation = javax.swing.WindowConstants.EXIT_ON_CLOSE
    frame.isUndecorated = true
    frame.contentPane = panel
    frame.preferredSize = Dimension(bounds.width, bounds.height)
    frame.addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            // Disposing ends the wait loop at the bottom of this function.
            frame.dispose()
        }
    })

    // Place the frame on the chosen screen and make it full screen.
    SwingUtilities.invokeAndWait {
        frame.pack()
        frame.setLocation(bounds.x, bounds.y)
        frame.isVisible = true
        frame.requestFocus()
        device.fullScreenWindow = frame
    }
    if (holdCase >= 0) {
        panel.holdAt(holdCase)
    }
    val timer = Timer(dwellMillis) {
        // In hold mode the timer ticks but never moves on from the held case.
        if (holdCase < 0) {
            panel.advance()
        }
    }
    timer.start()
    panel.advance() // paint the first case now, not one interval from now

    // Block until the window is closed.
    while (frame.isDisplayable) {
        Thread.sleep(100)
    }
    timer.stop()
    device.fullScreenWindow = null
    return 0
}
