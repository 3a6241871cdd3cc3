package dev.prism.desktop

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JComponent

fun copyImageToClipboard(image: BufferedImage) {
    // With a null owner, nothing is told when another program replaces the contents.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageSelection(image), null)
}

/**
 * Returns null when neither flavour yields an image; read errors are swallowed.
 */
@Suppress("UNCHECKED_CAST")
fun clipboardImage(): BufferedImage? {
    val clip = Toolkit.getDefaultToolkit().systemClipboard
    // First try a raw image flavor.
    val fromImage = runCatching {
        if (clip.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            (clip.getData(DataFlavor.imageFlavor) as? Image)?.toBufferedImageOrNull()
        } else null
    }.getOrNull()
    if (fromImage != null) return fromImage

    // Fall back to a file list (e.g. copying an image file in the OS file manager).
    return runCatching {
        if (clip.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
            val files = clip.getData(DataFlavor.javaFileListFlavor) as List<File>
            // Only the first file is used; ImageIO.read gives null for formats it cannot decode.
            files.firstOrNull()?.let { ImageIO.read(it) }
        } else null
    }.getOrNull()
}

/** Accept dropped image files (and dropped raw images) onto this component. */
fun JComponent.enableImageDrop(onImage: (BufferedImage) -> Unit) {
    transferHandler = ImageDropHandler(onImage)
}
