package dev.prism.desktop

import java.awt.GraphicsDevice
import java.awt.Window

internal object DisplayChoice {
    fun resolve(window: Window?): GraphicsDevice = TODO()
}
