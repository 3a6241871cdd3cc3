package dev.prism.desktop

import com.formdev.flatlaf.FlatDarkLaf
import java.awt.Color
import java.awt.Font
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager

/** Colour used for error text. */
val ERROR_RED = Color(0xB0, 0x00, 0x20)

/**
 * Runs [work] off the EDT on one worker thread and hands back the result or error on the EDT.
 */
fun <T> runOffEdt(
    work: () -> T,
    onDone: (Result<T>) -> Unit,
) {
    // Jobs share one thread, so they run one at a time in submission order.
    worker.execute {
        val outcome = runCatching { work() }
        SwingUtilities.invokeLater { onDone(outcome) }
    }
}

/**
 * A daemon thread, so queued work never keeps the JVM from exiting.
 */
private val worker: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "prism-worker").apply { isDaemon = true } }

/**
 * Uses FlatLaf in **dark** mode, falling back to the system look and feel if that fails.
 */
fun applySystemLookAndFeel() {
    runCatching { FlatDarkLaf.setup() }.onFailure {
        // A failure here is also swallowed, leaving whatever look and feel was already set.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
    }
}

/** Monospaced variant of [reference]'s font, for hex/transcript areas. */
fun monospaced(reference: JComponent): Font =
    Font(Font.MONOSPACED, Font.PLAIN, reference.font?.size ?: 12)

/** A human-readable message for this error, falling back to the exception class name. */
fun Throwable.shortMessage(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
