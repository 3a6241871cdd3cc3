package dev.prism.desktop

/**
 * Where this window's audio comes from: the microphone (live) or a recorded clip that has already
 * been encoded into codec packets.
 */
sealed interface AudioSource {
    /**
     * Mic carries no state of its own.
     */
    data object Mic : AudioSource
    /**
     * The packets are offered to the sender as they stand, one per offer.
     */
    class FromFile(
        val packets: List<ByteArray>,
        val loop: Boolean,
        val name: String,
    ) : AudioSource
}
