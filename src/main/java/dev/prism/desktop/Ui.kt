package dev.prism.desktop

import com.formdev.flatlaf.FlatDarkLaf
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.GridBagConstraints
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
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
fun applyLookAndFeel() {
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

/**
 * One labelled row of a tab's form at grid row [row]: the label, then the field, then an optional
 * trailing button. A button as the field keeps its own width.
 */
internal fun addFormRow(c: GridBagConstraints, form: JPanel, row: Int, label: String, field: Component, trailing: Component? = null) {
    c.gridx = 0
    c.gridy = row
    c.weightx = 0.0
    c.fill = GridBagConstraints.NONE
    form.add(JLabel(label), c)
    c.gridx = 1
    c.weightx = 1.0
    // Buttons keep their own width; everything else fills the column.
    c.fill = if (field is JButton) GridBagConstraints.NONE else GridBagConstraints.HORIZONTAL
    // With no trailing button the field spans columns 1 and 2. gridwidth is reset next so
    // later adds don't inherit the span.
    if (trailing == null) c.gridwidth = 2
    form.add(field, c)
    c.gridwidth = 1
    if (trailing != null) {
        c.gridx = 2
        c.weightx = 0.0
        c.fill = GridBagConstraints.NONE
        form.add(trailing, c)
    }
}
