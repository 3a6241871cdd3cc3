package dev.prism.desktop

import javax.swing.JPanel

internal class BenchPanel(private val target: Int) : JPanel() {
    fun setInstructions(lines: List<String>): Unit = TODO()
    fun holdAt(case: Int): Unit = TODO()
    fun advance(): Unit = TODO()
}
