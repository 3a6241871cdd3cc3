package dev.prism.desktop

import java.io.File

/** One output in a group: which input data file it holds, and the frames it emits. */
class PlannedFile(
    val file: File,
    val pages: Int,
    val startFrame: Int,
    val frames: Int,
    val pagesPerFrame: Int = 1,
    /** Position in the group, 0-based. */
    val fileIndex: Int = 0,
) {
    val name: String get() = file.name
    /**
     * File.length() is read again on every access, and gives 0 when the file does not exist.
     */
    val bytes: Long get() = file.length()

    /**
     * True when the file has more pages than its frames hold at [pagesPerFrame] each,
     * so its pages have to be looped over the frames.
     */
    val needsLooping: Boolean get() = frames.toLong() * pagesPerFrame < pages
}
