package dev.prism.core

/**
 * One sampled ring cell: its palette index, its normalised position and its measured colour.
 */
class RingSample(
    /** palette index of the cell */
    val paletteIndex: Int,
    /** normalised x of the cell centre */
    val nx: Double,
    /** normalised y of the cell centre */
    val ny: Double,
    /** measured RGB of the cell */
    val rgb: DoubleArray,
)
