package dev.prism.desktop

import javax.swing.JPanel

internal class DisplayTab : JPanel()
