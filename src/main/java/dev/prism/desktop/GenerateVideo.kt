package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.Envelope
import dev.prism.core.Fountain
import dev.prism.core.PrismEncoder
import dev.prism.core.Transfer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Random
import javax.imageio.ImageIO
import kotlin.math.ceil

/** Shortest sender video in milliseconds; files needing fewer frames are padded up to it. */
const val MIN_SENDER_VIDEO_MS = 20_000

/**
 * Renders a sender video: every frame shows two symbols side by side with the
 * name under them, the whole file carried as a fountain stream.
 *
 * The clip lasts at least [MIN_SENDER_VIDEO_MS] regardless of how few pages the
 * file needs. Frames are written as PNGs and assembled by ffmpeg.
 * Returns 0 on success and 1 on failure.
 */
fun runGenerateVideo(
    name: String,
    bytes: ByteArray,
    output: String,
    bits: Int = 1,
    ec: EcLevel = EcLevel.M,
    version: Int = 10,
    dwellMillis: Int = 150,
    log: (String) -> Unit = { println(it) },
    onProgress: (Double) -> Unit = {},
): Int {
    // An empty input is refused before anything else runs, so no ffmpeg probe or temp directory is
    // made for it.
    if (bytes.isEmpty()) { log("nothing to carry"); return 1 }
    // The probe output is read to the end before waitFor, so a full pipe cannot stall the child;
    // any failure to start counts as ffmpeg being absent.
    val hasFfmpeg = runCatching {
        val p = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
        p.inputStream.readBytes(); p.waitFor(); p.exitValue() == 0
    }.getOrDefault(false)
    if (!hasFfmpeg) { log("ffmpeg is not on the PATH, and video is made with it"); return 1 }

    // Each page's payload is what one symbol carries, less the page header.
    val capacity = PrismEncoder.maxPayloadBytes(version, ec, bits)
    val chunkSize = capacity - Transfer.HEADER_SIZE
    // Below 32 payload bytes per page the run stops rather than producing a very long stream.
    if (chunkSize < Transfer.MIN_CHUNK) { log("version $version at b=$bits carries only $capacity bytes; pick a bigger -v"); return 1 }

    // The last argument is drawn from 0 to 65535, so it differs from one run to the next.
    val stream = Fountain.Stream(
        Envelope.wrap(name, bytes), chunkSize, Random().nextInt(0x10000))

    val width = 1920; val height = 1080; val nameBand = 56
    val pair = 2 // symbols per frame

    // Page 0 is encoded at one pixel per module only to learn the canvas size in modules; every
    // page shares this version and level.
    val canvas = PrismEncoder.encode(
        stream.payloadAt(0),
        EncodeOptions(bitsPerChannel = bits, ecLevel = ec, forcedVersion = version, modulePixels = 1),
    ).canvasModules

    // The largest integer module that fits both the pair and the name band.
    val modulePx = (minOf(
        (width * 0.94).toInt() / (pair * canvas),
        ((height * 0.94).toInt() - nameBand) / canvas)).coerceAtLeast(1)
    // Example: a 100-module canvas gives min(1804 / 200, (1015 - 56) / 100) = 9 px per module, so
    // symPx is 900.
    val symPx = modulePx * canvas

    val pages = stream.dataPages
    // Two symbols ride per frame; ship 1.5 times the pages, and never less than
    // the minimum clip length.
    val minTicks = ceil(pages * 1.5 / pair).toInt()
    // Example: 40 pages gives 30 ticks, but at 150 ms the floor is 20000 / 150 rounded up = 134
    // frames, so 134 are rendered.
    val totalTicks = maxOf(minTicks, (MIN_SENDER_VIDEO_MS + dwellMillis - 1) / dwellMillis)
    // Frame rate is one frame per dwell, so 150 ms gives about 6.667 fps.
    val fps = 1000.0 / dwellMillis

    log("video,id=${stream.transferId},file=$name,bytes=${bytes.size},pages=$pages," +
        String.format("v$version,dwell=${dwellMillis}ms,module=${modulePx}px,chroma=%.1fpx,seconds=%.1f",
            modulePx / 2.0, totalTicks * dwellMillis / 1000.0))

    val pairLeft = (width - pair * symPx) / 2
    val pairTop = (height - symPx - nameBand) / 2
    val nameFont = Font(Font.SANS_SERIF, Font.BOLD, (nameBand * 0.62).toInt())

    val frameDir = Files.createTempDirectory("prism-video").toFile()
    try {
        // The first pass shows every data page once, split across the two
        // slots; after it, both slots take consecutive coded pages.
        val offsetSlots = (pages + 1) / 2
        fun pageFor(tick: Int, slot: Int): Int {
            if (tick < offsetSlots) {
                val p = tick + slot * offsetSlots
                return if (p < pages) p else stream.codedIndex(p)
            }
            return stream.codedIndex((tick - offsetSlots) * pair + slot)
        }
        for (t in 0 until totalTicks) {
            val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color.BLACK; g.fillRect(0, 0, width, height)
            for (slot in 0 until pair) {
                val pageIdx = pageFor(t, slot)
                val raster = PrismEncoder.encode(stream.payloadAt(pageIdx), EncodeOptions(
                    bitsPerChannel = bits, ecLevel = ec, forcedVersion = version,
                    modulePixels = modulePx))
                g.drawImage(raster.image.toBufferedImage(), pairLeft + slot * symPx, pairTop, null)
            }
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.font = nameFont; g.color = Color(0xEB, 0xEB, 0xEB)
            val fm = g.fontMetrics
            var show = name
            // Each pass swaps the leading characters for one ellipsis, a net loss of one
            // character; the length floor of 4 ends the loop.
            while (fm.stringWidth(show) > width - 24 && show.length > 4) show = "…" + show.substring(2)
            g.drawString(show, (width - fm.stringWidth(show)) / 2,
                pairTop + symPx + (nameBand + fm.ascent) / 2 - 2)
            g.dispose()
            ImageIO.write(img, "png", File(frameDir, "p%06d.png".format(t)))
            // Rendering fills the first half of progress, reported every 8 frames and on the last.
            if (t % 8 == 0 || t == totalTicks - 1) onProgress(0.5 * (t + 1) / totalTicks)
        }

        // Encoding progress is read from ffmpeg's -progress output.
        val clipSeconds = totalTicks * dwellMillis / 1000.0
        // -progress writes key=value lines to stdout; stderr is merged, so the tail keeps the last
        // 24 lines of both for the failure log.
        val command = listOf("ffmpeg", "-y",
            "-framerate", format4(fps), "-i", File(frameDir, "p%06d.png").path,
            "-c:v", "libx264", "-crf", "17", "-preset", "medium",
            "-pix_fmt", "yuv420p", output,
            "-progress", "pipe:1", "-nostats")
        val proc = ProcessBuilder(command).redirectErrorStream(true).start()
        val tail = ArrayDeque<String>()
        proc.inputStream.bufferedReader().forEachLine { line ->
            tail.addLast(line); if (tail.size > 24) tail.removeFirst()
            // Both keys are read as microseconds; a non-numeric value such as N/A is skipped.
            if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                val us = line.substringAfter('=').toLongOrNull() ?: return@forEachLine
                // Encoding fills the second half, clamped so overshoot never passes 1.0.
                onProgress(0.5 + 0.5 * (us / 1_000_000.0 / clipSeconds).coerceIn(0.0, 1.0))
            }
        }
        proc.waitFor()
        if (proc.exitValue() != 0) { log("ffmpeg failed:\n" + tail.joinToString("\n")); return 1 }
        onProgress(1.0)
        log("sender video -> $output")
        return 0
    } finally {
        // Files are removed before their directory, on every return path.
        frameDir.walkBottomUp().forEach { it.delete() }
    }
}
