package dev.prism.core

/** Noise (σ) and usable level count for one channel of a capture. */
data class ChannelQuality(val sigma: Double, val usableLevels: Int)
