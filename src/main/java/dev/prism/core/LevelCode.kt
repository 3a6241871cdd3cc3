/*
 * Maps a darkness level to its codeword and back, using a table picked by bit count and an inverse
 * built once from it.
 */
package dev.prism.core

object LevelCode {
    /**
     * In the three-bit table, neighbouring darkness levels differ in one bit.
     */
    private val TABLES: Array<IntArray> = arrayOf(
        intArrayOf(0b00, 0b01),
        intArrayOf(0b00, 0b01, 0b10, 0b11),
        intArrayOf(0b000, 0b001, 0b011, 0b010, 0b110, 0b100, 0b101, 0b111),
    )

    private val INVERSE: Array<IntArray> = Array(TABLES.size) { bitsIndex ->
        IntArray(TABLES[bitsIndex].size).also { inverse ->
            for (darkness in TABLES[bitsIndex].indices) {
                inverse[TABLES[bitsIndex][darkness]] = darkness
            }
        }
    }

    /**
     * bits must be 1 to 3; for example, darkness 4 at three bits gives 0b110.
     */
    fun codeword(darkness: Int, bits: Int): Int = TABLES[bits - 1][darkness]

    fun darkness(codeword: Int, bits: Int): Int = INVERSE[bits - 1][codeword]
}
