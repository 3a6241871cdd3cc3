package dev.prism.desktop

import dev.prism.core.PrismImage
import java.awt.Graphics2D
import java.awt.Image
import java.awt.image.BufferedImage
import javax.swing.ImageIcon

/**
 * All alpha bits set (0xFF000000). OR-ing it in leaves the RGB bits as they are.
 */
private const val OPAQUE_ALPHA = -1 shl 24

/**
 * Converts to [PrismImage] RGB.
 *
 * A TYPE_INT_RGB image is read as is. Any other type is first drawn over white, so
 * transparent parts come out white.
 */
public fun BufferedImage.toPrismImage(): PrismImage {
    val source = if (type == BufferedImage.TYPE_INT_RGB) this else flattenOverWhite(this)
    val pixels = IntArray(width * height)
    // getRGB fills pixels row by row with a stride of width, as default-model ARGB ints.
    source.getRGB(0, 0, width, height, pixels, 0, width)
    // force every pixel fully opaque
    for (i in pixels.indices) pixels[i] = pixels[i] or OPAQUE_ALPHA
    return PrismImage(width, height, pixels)
}

private fun flattenOverWhite(source: BufferedImage): BufferedImage {
    val flat = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
    val g: Graphics2D = flat.createGraphics()
    g.color = java.awt.Color.WHITE
    g.fillRect(0, 0, source.width, source.height)
    g.drawImage(source, 0, 0, null)
    g.dispose()
    return flat
}

public fun PrismImage.toBufferedImage(): BufferedImage {
    val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // pixels must hold at least width * height values, row-major with a stride of width. For a 3 x
    // 2 image that is 6 ints.
    out.setRGB(0, 0, width, height, pixels, 0, width)
    return out
}

/**
 * Flattens whatever this is into a [BufferedImage].
 *
 * A [BufferedImage] is returned as is. Any other [java.awt.Image] is loaded through
 * [ImageIcon] and drawn over white; null is returned when its size is not known.
 */
public fun Image.toBufferedImageOrNull(): BufferedImage? {
    // The same instance comes back, not a copy. Other image types are drawn over white.
    if (this is BufferedImage) return this
    val icon = ImageIcon(this)
    val w = icon.iconWidth
    val h = icon.iconHeight
    // ImageIcon waits for loading, and reports -1 for a size it could not find. There is no image
    // to draw then.
    if (w <= 0 || h <= 0) return null

    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.color = java.awt.Color.WHITE
    g.fillRect(0, 0, w, h)
    g.drawImage(icon.image, 0, 0, null)
    g.dispose()
    return out
}
