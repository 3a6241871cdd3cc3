package dev.prism.desktop

import dev.prism.core.EcLevel

/** One part of a planned video. */
private class ReelPart(
    public val version: Int,
    /** Error-correction level the encoder will use for this part. */
    public val ec: EcLevel,
    public val cells: Int,
    /** Hold applied to every frame. */
    public val tickHold: Int,
    public val seconds: Int,
    public val label: String,
    public val fileName: String?,
    public val stillText: String? = null,
)
