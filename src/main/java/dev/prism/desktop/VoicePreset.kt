package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.VoiceStream

/**
 * A voice stream preset: error-correction level, dwell, playback window and jitter depth for one codec.
 */
class VoicePreset(
    val key: String,
    val label: String,
    val version: Int,
    val ec: EcLevel,
    val dwellMillis: Int,
    val windowPackets: Int,
    val jitterPackets: Int,
    val blurb: String,
    /** The codec this preset streams, [VoiceStream.Codec.AMR_NB_4750] unless given. */
    val codec: VoiceStream.Codec = VoiceStream.Codec.AMR_NB_4750,
) {
    /** Codec frames the window advances each tick. */
    val packetsPerTick: Int get() = dwellMillis / codec.frameMillis

    /** Lost ticks the window can absorb beyond the one it advances by. */
    val lossTolerance: Int get() = windowPackets / packetsPerTick - 1

    /** Milliseconds of speech one decode window spans. */
    val windowMillis: Int get() = windowPackets * codec.frameMillis

    /** Frame size in bytes: 10 bytes plus the window of payloads. */
    val frameBytes: Int get() = VoiceStream.HEADER_SIZE + windowPackets * codec.packetBytes

    init {
        // Integer division in packetsPerTick drops any remainder, so part of a frame would be lost
        // each tick.
        require(dwellMillis % codec.frameMillis == 0) {
            "dwell $dwellMillis ms must be a whole number of ${codec.frameMillis} ms codec frames, or the audio drifts"
        }
        // Three ticks keeps lossTolerance at least 2. For example, with 20 ms frames and a 60 ms
        // dwell, 3 packets advance per tick, and a 9-packet window tolerates 2 lost ticks.
        require(windowPackets >= 3 * packetsPerTick) {
            "window $windowPackets is too shallow for a $dwellMillis ms dwell (advances $packetsPerTick per tick); it would tolerate no lost frames"
        }
    }
}
