package dev.prism.core

import com.google.zxing.common.BitMatrix

/** A square binary grid of modules (true = dark). */
class ModuleGrid(val size: Int) {

    /**
     * Row-major: (x, y) lives at y * size + x.
     */
    private val bits = BooleanArray(size * size)

    operator fun get(x: Int, y: Int): Boolean = bits[y * size + x]

    operator fun set(x: Int, y: Int, dark: Boolean) {
        bits[y * size + x] = dark
    }

    /** ZXing's bit-matrix convention is true = dark, matching ours. */
    fun toBitMatrix(): BitMatrix {
        val matrix = BitMatrix(size)
        // A new BitMatrix starts all clear, so only dark modules need setting.
        for (y in 0 until size) for (x in 0 until size) if (this[x, y]) matrix.set(x, y)
        return matrix
    }
}
