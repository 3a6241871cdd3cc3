package dev.prism.desktop

/** What ffprobe says of a video: its frame size in pixels and its length in seconds. */
class VideoInfo(
    val width: Int,
    val height: Int,
    val duration: Double,
)
