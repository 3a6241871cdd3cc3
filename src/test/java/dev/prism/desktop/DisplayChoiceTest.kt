/*
 * Checks the screen-selection rule DisplayChoice.choose applies to a list of attached devices, a
 * window's device (or null) and a default: an attached pick wins, then the window's screen, then
 * the default. The pick lives in the shared static DisplayChoice.pickedId, which the test sets
 * before each case and clears in finally.
 */
package dev.prism.desktop

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class DisplayChoiceTest {
    /**
     * Screen gives an abstract GraphicsDevice just an id. Because getDefaultConfiguration throws,
     * the test passes only if choose never asks a screen for its configuration.
     */
    private class Screen(private val id: String) : GraphicsDevice() {
        override fun getType() = TYPE_RASTER_SCREEN
        override fun getIDstring() = id
        override fun getConfigurations(): Array<GraphicsConfiguration> = emptyArray()
        override fun getDefaultConfiguration(): GraphicsConfiguration = throw UnsupportedOperationException()
    }

    @Test
    fun `the picked screen while attached, else the window's, else the default`() {
        val main = Screen(":0.0")
        val side = Screen(":0.1")
        val attached = listOf(main, side)
        try {
            DisplayChoice.pickedId = null
            assertSame(side, DisplayChoice.choose(attached, side, main))
            assertSame(main, DisplayChoice.choose(attached, null, main))

            DisplayChoice.pickedId = ":0.1"
            assertSame(side, DisplayChoice.choose(attached, main, main))
            // Unplugged: the pick no longer names an attached screen.
            assertSame(main, DisplayChoice.choose(listOf(main), main, main))
            assertSame(main, DisplayChoice.choose(listOf(main), null, main))
        } finally {
            DisplayChoice.pickedId = null
        }
    }
}
