package dev.prism.core

internal object Calibrator {
    var unbleedRingAtEveryScale: Boolean = false
    var lastBleed: DoubleArray? = null
    fun normalise(x: Int, N: Int): Double = TODO()
    fun fieldOnly(version: Int, N: Int, raw: Array<Array<DoubleArray?>>): Calibration = TODO()
    fun build(version: Int, N: Int, raw: Array<Array<DoubleArray?>>, ring: List<RingSample>, pixelsPerModule: Double): Calibration = TODO()
    fun deblur(version: Int, N: Int, raw: Array<Array<DoubleArray?>>): Array<Array<DoubleArray?>> = TODO()
}
