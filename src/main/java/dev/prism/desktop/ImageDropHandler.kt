/*
 * Accepts a dropped file list or raw image, turns it into a BufferedImage and passes it to the
 * callback, reporting whether the drop was taken.
 */
package dev.prism.desktop

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.TransferHandler

class ImageDropHandler(private val onImage: (BufferedImage) -> Unit) : TransferHandler() {

    override fun canImport(support: TransferSupport): Boolean =
        support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
            support.isDataFlavorSupported(DataFlavor.imageFlavor)

    override fun importData(support: TransferSupport): Boolean {
        if (!canImport(support)) return false
        // Any failure while reading the transfer, or a null image, makes the drop return false
        // without calling onImage.
        val img = runCatching {
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @Suppress("UNCHECKED_CAST")
                val files = support.transferable
                    .getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                // Only the first dropped file is read; ImageIO.read yields null for a format it
                // cannot decode.
                files.firstOrNull()?.let { ImageIO.read(it) }
            } else {
                (support.transferable.getTransferData(DataFlavor.imageFlavor) as? Image)
                    ?.toBufferedImageOrNull()
            }
        }.getOrNull() ?: return false
        onImage(img)
        return true
    }
}
