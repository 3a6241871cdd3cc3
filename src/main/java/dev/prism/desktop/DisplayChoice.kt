package dev.prism.desktop

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Window

/**
 * The screen that full-screen output goes to.
 *
 * The Display tab sets [pickedId]; send and show ask [resolve] each time they open, so a pick
 * made in the tab applies to the next one without restarting anything. The benchmark keeps to
 * its own choice, the screen whose shorter side is largest.
 */
internal object DisplayChoice {
    /**
     * The IDstring of the screen picked in the Display tab, or null before any pick. The id is
     * kept rather than the device, so a screen that has been unplugged is recognised as gone.
     */
    @Volatile
    var pickedId: String? = null

    /**
     * The picked screen while it is still attached, else the screen [window] is on, else the
     * default screen.
     */
    fun resolve(window: Window?): GraphicsDevice {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        return choose(env.screenDevices.toList(), window?.graphicsConfiguration?.device, env.defaultScreenDevice)
    }

    /** The rule behind [resolve], apart from the graphics environment it reads. */
    internal fun choose(attached: List<GraphicsDevice>, windowScreen: GraphicsDevice?, default: GraphicsDevice): GraphicsDevice =
        attached.firstOrNull { it.iDstring == pickedId } ?: windowScreen ?: default
}
