package dev.prism.desktop

import java.awt.AWTException
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage

import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.KeyStroke

import kotlin.math.abs

/**
 * Interactive screen capture: a borderless, always-on-top window covering the whole virtual
 * desktop lets the user drag out a region, which is captured with a [Robot] once the window is gone.
 */
object ScreenGrab {

    /** Pause before sampling the screen, so the closed overlay is no longer in the shot. */
    private const val SETTLE_MILLIS = 150L

    /** Drags tinier than this are stray clicks rather than a captured Code: treat them as a cancel. */
    private const val MIN_SELECTION_PX = 4

    /**
     * Opens the overlay. Exactly one of the three callbacks fires.
     */
    fun start(
        owner: Window?,
        onCaptured: (BufferedImage) -> Unit,
        onCancelled: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (GraphicsEnvironment.isHeadless()) {
            onError("This display cannot be captured: the JVM is running headless.")
            return
        }
        // The Robot is created before any window appears, so a failure is reported without
        // flashing the overlay.
        val robot = try {
            Robot()
        } catch (e: AWTException) {
            onError("Screen capture is not available on this display: ${e.shortMessage()}")
            return
        } catch (e: SecurityException) {
            onError("Screen capture was refused by the security manager: ${e.shortMessage()}")
            return
        }
        val bounds = virtualBounds()
        val dialog = JDialog(owner).apply {
            isUndecorated = true
            isAlwaysOnTop = true
            defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
            setBounds(bounds)
        }
        // Prefer per-pixel translucency and fall back to whole-window alpha when the platform
        // does not support it.
        val device = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        // Setting a transparent background can throw on some platforms. That failure also counts
        // as no per-pixel support.
        val perPixelAlpha = device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT) &&
            runCatching { dialog.background = Color(0, 0, 0, 0) }.isSuccess
        // In this mode the veil is painted opaque black, and this window-wide alpha supplies the
        // dimming. A failure here is ignored.
        if (!perPixelAlpha) runCatching { dialog.opacity = 0.45f }

        val overlay = OverlayPanel(perPixelAlpha).apply {
            // Opaque only in fallback mode. Otherwise the transparent window background must show
            // through the panel.
            isOpaque = !perPixelAlpha
            cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
        }
        dialog.contentPane = overlay

        // Set before dispose, because disposing fires windowClosed, which must then see the flag
        // and stay silent, so only one callback runs.
        var finished = false
        fun finish(action: () -> Unit) {
            if (finished) return
            finished = true
            dialog.isVisible = false
            dialog.dispose()
            action()
        }

        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                overlay.anchor = e.point
                // Setting both points on press makes a click without a drag a 0x0 selection, which
                // is then cancelled.
                overlay.cursorAt = e.point
                overlay.repaint()
            }

            override fun mouseDragged(e: MouseEvent) {
                overlay.cursorAt = e.point
                overlay.repaint()
            }

            override fun mouseReleased(e: MouseEvent) {
                overlay.cursorAt = e.point
                val local = overlay.selection()
                // A release with no recorded press leaves the selection null, which is treated as
                // a cancel.
                if (local == null || local.width < MIN_SELECTION_PX || local.height < MIN_SELECTION_PX) {
                    finish(onCancelled)
                } else {
                    // Overlay coordinates start at the virtual desktop's corner, so shift by its
                    // origin: with bounds.x = -1920 and local.x = 100, the capture starts at x =
                    // -1820.
                    val onScreen = Rectangle(
                        bounds.x + local.x,
                        bounds.y + local.y,
                        local.width,
                        local.height,
                    )
                    // The grab is queued only after the dialog is hidden and disposed, so the
                    // overlay is already closing before the screen is sampled.
                    finish { grab(robot, onScreen, onCaptured, onError) }
                }
            }
        }
        overlay.addMouseListener(mouse)
        overlay.addMouseMotionListener(mouse)
        // WHEN_IN_FOCUSED_WINDOW lets Escape work even if the panel itself never gets focus.
        overlay.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-grab")
        overlay.actionMap.put("cancel-grab", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = finish(onCancelled)
        })
        // Closing the window some other way must not strand the caller
        // waiting on a callback that never comes.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                if (!finished) {
                    finished = true
                    onCancelled()
                }
            }
        })
        dialog.isVisible = true
        dialog.toFront()
        overlay.requestFocusInWindow()
    }

    /**
     * Grabs [rect] off the EDT and delivers the image or an error message.
     */
    private fun grab(
        robot: Robot,
        rect: Rectangle,
        onCaptured: (BufferedImage) -> Unit,
        onError: (String) -> Unit,
    ) {
        runOffEdt(
            work = {
                // Let the overlay's repaint land first, or the grab photographs the overlay.
                Toolkit.getDefaultToolkit().sync()
                Thread.sleep(SETTLE_MILLIS)
                capture(robot, rect)
            },
            onDone = { result ->
                result.fold(
                    onSuccess = onCaptured,
                    onFailure = { onError("Screen capture failed: ${it.shortMessage()}") },
                )
            },
        )
    }

    /**
     * Grabs [rect], preferring the largest resolution variant the platform offers, and falls back
     * to a plain screen capture when none can be read.
     */
    private fun capture(robot: Robot, rect: Rectangle): BufferedImage {
        val sharpest = runCatching {
            // Area is multiplied as Long so large variants cannot overflow Int. Any exception, or
            // a variant that cannot be converted, falls through to the plain capture.
            robot.createMultiResolutionScreenCapture(rect).resolutionVariants
                .maxByOrNull { it.getWidth(null).toLong() * it.getHeight(null) }
                ?.toBufferedImageOrNull()
        }.getOrNull()
        return sharpest ?: robot.createScreenCapture(rect)
    }

    /** The bounding box of every monitor, in the desktop's virtual pixel space. */
    private fun virtualBounds(): Rectangle {
        var bounds: Rectangle? = null
        for (device in GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices) {
            val screenBounds = device.defaultConfiguration.bounds
            bounds = bounds?.union(screenBounds) ?: screenBounds
        }
        // With no screen devices, a 1x1 rectangle keeps the dialog bounds valid.
        return bounds ?: Rectangle(0, 0, 1, 1)
    }

    /**
     * Paints the dimming veil and the selection, and reports the drag in the overlay's own
     * coordinates. Focusable, because Escape has to land somewhere.
     */
    private class OverlayPanel(private val perPixelAlpha: Boolean) : JPanel() {
        var anchor: Point? = null
        var cursorAt: Point? = null

        init { isFocusable = true }

        /** The rubber-band so far, or null before any drag started. */
        fun selection(): Rectangle? {
            // Normalized so dragging up or left still yields a positive size: anchor (50,80) and
            // cursor (20,30) give (20,30,30,50).
            val a = anchor ?: return null
            val b = cursorAt ?: return null
            return Rectangle(
                minOf(a.x, b.x),
                minOf(a.y, b.y),
                abs(a.x - b.x),
                abs(a.y - b.y),
            )
        }

        override fun paintComponent(g: Graphics) {
            // Works on a copy so colour, stroke and hints do not leak to the caller's Graphics.
            // The copy is disposed in finally.
            val g2 = g.create() as Graphics2D
            try {
                // Dim the whole desktop, then set the selected rectangle apart from it.
                g2.color = if (perPixelAlpha) Color(0, 0, 0, 110) else Color(0, 0, 0)
                g2.fillRect(0, 0, width, height)

                val rect = selection()
                if (rect != null && rect.width > 0 && rect.height > 0) {
                    if (perPixelAlpha) {
                        // Clear the selection: the desktop shows at full brightness where it matters.
                        val clear = g2.create() as Graphics2D
                        clear.composite = AlphaComposite.Clear
                        clear.fillRect(rect.x, rect.y, rect.width, rect.height)
                        clear.dispose()
                    } else {
                        // Whole-window fallback: a light wash lifts the selection off the veil instead.
                        g2.color = Color(255, 255, 255, 40)
                        g2.fillRect(rect.x, rect.y, rect.width, rect.height)
                    }
                    g2.color = Color.WHITE
                    g2.stroke = BasicStroke(1f)
                    g2.drawRect(rect.x, rect.y, rect.width, rect.height)
                    // The label sits 4px above the box but never above y = 12. With rect.y = 3 it
                    // is drawn at 12 so it stays on screen.
                    g2.drawString("${rect.width} x ${rect.height}", rect.x, maxOf(rect.y - 4, 12))
                }
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                val hint = "Drag over the PS Code, Escape to cancel"
                g2.color = Color.WHITE
                val fm = g2.fontMetrics
                g2.drawString(hint, (width - fm.stringWidth(hint)) / 2, 40)
            } finally {
                g2.dispose()
            }
        }
    }
}
