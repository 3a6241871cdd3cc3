/*
 * Holds an ARGB raster addressed as y * width + x. filled builds a uniform canvas, argb reads one
 * pixel, and crop copies a clamped rectangle into a new image.
 */
package dev.prism.core

/**
 * An ARGB raster, channels packed as 0xAARRGGBB in row-major order.
 */
public class PrismImage(public val width: Int, public val height: Int, public val pixels: IntArray) {
    init {
        // A longer buffer is accepted; only its first width * height entries are addressed.
        require(width > 0 && height > 0) { "image must be non-empty, got ${width}x$height" }
        require(pixels.size >= width * height) { "pixel buffer holds ${pixels.size} entries, need ${width * height}" }
    }

    public fun argb(x: Int, y: Int): Int = pixels[y * width + x]

    /** A copy of the rectangle `[left, right) x [top, bottom)`, clamped to the image. */
    public fun crop(left: Int, top: Int, right: Int, bottom: Int): PrismImage {
        val l = left.coerceIn(0, width - 1)
        val t = top.coerceIn(0, height - 1)
        // Clamping always keeps at least one pixel: with width 10, crop(12, 0, 3, 5) gives l = 9
        // and r = 10, a strip one pixel wide.
        val r = right.coerceIn(l + 1, width)
        val b = bottom.coerceIn(t + 1, height)
        val w = r - l
        val h = b - t
        val out = IntArray(w * h)
        // Source rows are not contiguous within the rectangle, so each row is copied separately.
        for (y in 0 until h) System.arraycopy(pixels, (t + y) * width + l, out, y * w, w)
        return PrismImage(w, h, out)
    }

    public companion object {
        public fun filled(width: Int, height: Int, argb: Int): PrismImage {
            val pixels = IntArray(width * height)
            java.util.Arrays.fill(pixels, argb)
            return PrismImage(width, height, pixels)
        }
    }
}
