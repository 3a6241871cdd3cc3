package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.PrismEncoder

internal class EmbedPlan(
    val video: VideoInfo,
    val side: Side,
    val version: Int,
    val loops: Int,
    val setRepeats: Int,
    val scale: Double,
    val scaledWidth: Int,
    val scaledHeight: Int,
    val stripWidth: Int,
    val stripHeight: Int,
    val rows: Int,
    val cols: Int,
    val cells: Int,
    val modulePixels: Int,
    val labelBand: Int,
    val canvasModules: Int,
    val dwellMillis: Int,
    /** Distinct frames in a cycle - per file, or all files one after another. */
    val totalFrames: Int,
    /** True when every file shares one cycle rather than taking turns. */
    val parallel: Boolean,
    val files: List<PlannedFile>,
    val notes: List<String>,
) {
    /**
     * Mutable, so bytesPerFrame is worked out again from the current bits and ec on every read.
     */
    internal var bits: Int = 1

    internal var ec: EcLevel = EcLevel.M

    /** Half the module size in pixels; below 3 counts as tight. */
    val chromaPixels: Double get() = modulePixels / 2.0
    val chromaIsTight: Boolean get() = chromaPixels < 3.0
    val symbolPixels: Int get() = modulePixels * canvasModules

    /**
     * A vertical side puts the strip beside the video and widens the output; otherwise it adds
     * height. For example, 1280x720 with a 200-pixel strip gives 1480 wide.
     */
    val outputWidth: Int get() = if (side.vertical) scaledWidth + stripWidth else scaledWidth
    val outputHeight: Int get() = if (side.vertical) scaledHeight else scaledHeight + stripHeight

    /**
     * For example, 120 frames at a 250 ms dwell give 30.0 seconds.
     */
    val totalSeconds: Double get() = totalFrames * dwellMillis / 1000.0

    /** Payload bytes per frame across all cells, 13 bytes per cell held back. */
    val bytesPerFrame: Int get() = cells * (PrismEncoder.maxPayloadBytes(version, ec, bits) - 13)
}
