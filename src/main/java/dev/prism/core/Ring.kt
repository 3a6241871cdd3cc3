package dev.prism.core

import kotlin.math.roundToInt

/**
 * The ring drawn around the matrices, and the reference palette its cells carry.
 */
object Ring {

    /**
     * 32-entry reference palette:
     *   - indices 0-7: the eight corners of the RGB cube
     *   - indices 8-31: three blocks of eight, one per channel, each holding black, white and
     *     then the six intermediate steps of that channel's ramp
     */
    const val PALETTE_SIZE = 32
    const val RAMP_STEPS = 8
    /**
     * Each ramp block starts two below its base: red fills 8-15, green 16-23 and blue 24-31. Black
     * sits at base - 2 and white at base - 1.
     */
    private val RAMP_BASE = intArrayOf(10, 18, 26) // red ramp, green ramp, blue ramp

    val palette: Array<IntArray> = buildPalette()

    private fun buildPalette(): Array<IntArray> {
        val palette = Array(PALETTE_SIZE) { IntArray(3) }

        // the RGB cube corners
        palette[0] = intArrayOf(0, 0, 0)
        palette[1] = intArrayOf(255, 255, 255)
        palette[2] = intArrayOf(255, 0, 0)
        palette[3] = intArrayOf(0, 255, 0)
        palette[4] = intArrayOf(0, 0, 255)
        palette[5] = intArrayOf(0, 255, 255)
        palette[6] = intArrayOf(255, 0, 255)
        palette[7] = intArrayOf(255, 255, 0)

        // one ramp per channel, the other two channels left at zero
        for (channel in 0..2) {
            val base = RAMP_BASE[channel]
            // each block opens with black and white, followed by the intermediate ramp steps
            palette[base - 2] = intArrayOf(0, 0, 0)
            palette[base - 1] = intArrayOf(255, 255, 255)
            for (i in 1 until RAMP_STEPS - 1) {
                val rgb = IntArray(3)
                rgb[channel] = rampValue(i)
                // Step i lands at base + i - 1, so red steps 1..6 fill indices 10..15, matching
                // what rampCell returns for those steps.
                palette[base + i - 1] = rgb
            }
        }
        return palette
    }

    /**
     * Palette index assigned to the ring cell that sits on [channel] at a given ramp [step],
     * where step 0 is the dark end and [RAMP_STEPS] - 1 the light end
     */
    fun rampCell(channel: Int, step: Int): Int {
        val light = 2 + channel
        // The two ends reuse the cube corners, not the block's own black and white. Step 0 is
        // index 0, and step 7 of green is index 3. In between, rampCell(0, 3) is 12, whose red is
        // rampValue(3) = 109.
        return when (step) {
            0 -> 0
            RAMP_STEPS - 1 -> light
            else -> RAMP_BASE[channel] + step - 1
        }
    }

    /** channel value of ramp [step], in 0..255 */
    fun rampValue(step: Int): Int = (255.0 * step / (RAMP_STEPS - 1)).roundToInt()

    /** value of [channel] of palette entry [index] as a fraction in 0..1 */
    fun normalised(index: Int, channel: Int): Double = palette[index][channel] / 255.0

    /** Modules between neighbouring matrices in a canvas. */
    const val GUTTER = 2

    /** total canvas side in modules for a matrix of [matrixModules] and the given [layout]. */
    fun canvasModules(matrixModules: Int, layout: RingLayout = RingLayout.STANDARD): Int =
        matrixModules + 2 * layout.margin

    /**
     * Module extent of a `cols` x `rows` grid of matrices: a margin on each side of the whole
     * grid, and [GUTTER] modules between neighbours.
     */
    fun canvasWidth(matrixModules: Int, layout: RingLayout, cols: Int): Int =
        cols * matrixModules + (cols - 1) * GUTTER + 2 * layout.margin

    /**
     * With 21-module matrices, STANDARD and 2 columns, canvasWidth gives 2*21 + 2 + 14 = 58.
     */
    fun canvasHeight(matrixModules: Int, layout: RingLayout, rows: Int): Int =
        rows * matrixModules + (rows - 1) * GUTTER + 2 * layout.margin

    /** top left module `(x, y)` of matrix `(row, col)` inside a canvas. */
    fun matrixOrigin(matrixModules: Int, layout: RingLayout, row: Int, col: Int): IntArray = intArrayOf(
        layout.margin + col * (matrixModules + GUTTER),
        layout.margin + row * (matrixModules + GUTTER),
    )

    /**
     * Top left corners of the ring cells, walked clockwise from the top left corner of the
     * ring: top edge, right edge, bottom edge, left edge. Cells are `ringThickness` modules
     * wide and start `ringInset` modules in from the canvas edge.
     */
    fun cells(
        canvasWidth: Int,
        canvasHeight: Int = canvasWidth,
        layout: RingLayout = RingLayout.STANDARD,
    ): List<IntArray> {
        val step = layout.ringThickness
        val inset = layout.ringInset
        // Integer division drops any remainder, which ends up as extra white on the right and
        // bottom. THICK on a 37-module canvas fits 16 cells, leaving 2 modules of white on the
        // left and 3 on the right.
        val perRow = (canvasWidth - 2 * layout.ringInset) / step
        val perCol = (canvasHeight - 2 * layout.ringInset) / step
        // Fewer than three cells along either side throws IllegalArgumentException.
        require(perRow >= 3 && perCol >= 3) {
            "canvas of ${canvasWidth}x$canvasHeight modules is too small for a ring"
        }
        val lastX = inset + (perRow - 1) * step
        val lastY = inset + (perCol - 1) * step
        // This is the exact cell count with each corner taken once: perRow on top, perCol - 1 on
        // the right, perRow - 1 on the bottom, perCol - 2 on the left. A 35-module STANDARD canvas
        // has 31 cells per side and 120 cells in all.
        val path = ArrayList<IntArray>(2 * (perRow + perCol) - 4)
        for (i in 0 until perRow) path.add(intArrayOf(inset + i * step, inset)) // top
        for (j in 1 until perCol) path.add(intArrayOf(lastX, inset + j * step)) // right
        for (i in perRow - 2 downTo 0) path.add(intArrayOf(inset + i * step, lastY)) // bottom
        for (j in perCol - 2 downTo 1) path.add(intArrayOf(inset, inset + j * step)) // left
        return path
    }

    /**
     * Centre of each ring cell, in [cells] order, in module units relative to the top left
     * corner of the first matrix. [rows] and [cols] size the canvas as [canvasWidth] and
     * [canvasHeight] do.
     */
    fun cellCentresInModuleSpace(
        matrixModules: Int,
        layout: RingLayout = RingLayout.STANDARD,
        rows: Int = 1,
        cols: Int = 1,
    ): List<DoubleArray> {
        // [cells] gives top left corners; a cell's centre sits half its thickness further in
        val half = layout.ringThickness / 2.0
        val width = canvasWidth(matrixModules, layout, cols)
        val height = canvasHeight(matrixModules, layout, rows)
        // Subtracting the margin makes coordinates relative to the first matrix, so ring centres
        // come out negative or beyond matrixModules. The first STANDARD cell centre is (-4.5,
        // -4.5).
        return cells(width, height, layout).map { c ->
            doubleArrayOf(c[0] - layout.margin + half, c[1] - layout.margin + half)
        }
    }
}
