package dev.prism.desktop

import javax.swing.JPanel

internal class EmbedTab : JPanel()
