package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.Envelope
import dev.prism.core.Fountain
import dev.prism.core.PrismEncoder
import dev.prism.core.Transfer
import java.awt.Color
import java.io.File
import java.nio.file.Files
import java.util.Random
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

/**
 * One rung of the ladder: a symbol version and EC level, and the name shown
 * under its codes.
 */
data class Rung(val version: Int, val ec: EcLevel, val name: String)

val DEFAULT_LADDER: List<Rung> = listOf(
    Rung(16, EcLevel.M, "v16 M"),
    Rung(12, EcLevel.M, "v12 M"),
    Rung(10, EcLevel.Q, "v10 Q"),
    Rung(8, EcLevel.Q, "v8 Q"),
    Rung(6, EcLevel.H, "v6 H"),
)

/**
 * The default ladder with a v20 M rung on top.
 */
val HARD_LADDER: List<Rung> = listOf(
    Rung(20, EcLevel.M, "v20 M"),
    Rung(16, EcLevel.M, "v16 M"),
    Rung(12, EcLevel.M, "v12 M"),
    Rung(10, EcLevel.Q, "v10 Q"),
    Rung(8, EcLevel.Q, "v8 Q"),
    Rung(6, EcLevel.H, "v6 H"),
)

/**
 * Render the ladder video: the footage padded with a strip of [shroud]
 * brightness (0..100) on [side], in which each rung of [rungs] is shown for an
 * equal share of the frames. Returns 0 on success, 1 on failure.
 */
fun runLadder(
    videoPath: String,
    payloadPath: String?,
    output: String?,
    dwellMillis: Int,
    stripFraction: Double,
    side: Side,
    shroud: Int,
    rungs: List<Rung> = DEFAULT_LADDER,
    cells: Int = 1,
    /**
     * When true, each rung carries its own stream of seeded random bytes sized
     * to its frames, instead of the file at [payloadPath].
     */
    autoFill: Boolean = false,
    /**
     * How many times ffmpeg plays the footage (1..30); the ladder frames are
     * spread over the whole looped length.
     */
    footageLoops: Int = 1,
    log: (String) -> Unit = ::println,
    onProgress: (Double) -> Unit = {},
): Int {
    val video = File(videoPath)
    if (!video.isFile) { log("no such video: $videoPath"); return 1 }
    // This throws instead of returning 1, and it runs after the video check.
    require(cells in 1..2) { "cells must be 1 or 2" }
    val payload = if (autoFill) {
        null
    } else {
        val f = payloadPath?.let { File(it) }
        if (f == null || !f.isFile) { log("no such file: $payloadPath"); return 1 }
        Envelope.wrap(f.name, f.readBytes())
    }

    for (tool in listOf("ffmpeg", "ffprobe")) {
        val ok = runCatching {
            // The version output is drained before waitFor so the check cannot hang on a full
            // pipe.
            ProcessBuilder(tool, "-version").redirectErrorStream(true).start().apply {
                inputStream.readBytes(); waitFor()
            }.exitValue() == 0
        }.getOrDefault(false)
        if (!ok) { log("$tool is not on the PATH, and the ladder composits with it"); return 1 }
    }
    val info = probeVideo(video.path) ?: run { log("could not read the video"); return 1 }
    // The strip is added beside the footage, which keeps its own size. Its added side is rounded
    // down to even, because yuv420p needs even frame sizes, as in the reel.
    val stripW = if (side.vertical) (info.width * stripFraction).toInt() / 2 * 2 else info.width
    val stripH = if (side.vertical) info.height else (info.height * stripFraction).toInt() / 2 * 2
    // Below 48 px in either direction there is no room for a code and its label.
    if (stripW < 48 || stripH < 48) { log("that strip is too small for a ladder"); return 1 }
    val labelBand = max(16, stripW / 14)
    // The shroud is a gray of brightness 0..100; the ink flips so the label
    // stays readable on it.
    val levelByte = shroud.coerceIn(0, 100) * 255 / 100
    val shroudColor = Color(levelByte, levelByte, levelByte)
    val inkColor = if (levelByte < 128) Color(235, 235, 235)
        else Color(25, 25, 25)
    val labelFont = java.awt.Font("SansSerif", java.awt.Font.BOLD, (labelBand * 0.6).toInt().coerceAtLeast(11))
    val footagePlays = footageLoops.coerceIn(1, MAX_LOOPS)

    val sectionSeconds = info.duration
    // Ladder frames spread over the whole looped footage. For example, 10 s at 100 ms per frame
    // with 2 loops gives 200 frames. The floor of rungs.size gives every rung at least one frame.
    val framesTotal = (kotlin.math.ceil(sectionSeconds * 1000.0 / dwellMillis).toInt() * footagePlays).coerceAtLeast(rungs.size)
    // Rungs that carry too little or do not fit the strip are skipped below, by these same two
    // rules, so the frames are shared among the rungs kept and the ladder spans the footage. As
    // below, the chunk is checked first: the 45-byte probe fits only a rung whose chunk passes.
    val kept = rungs.count { rung ->
        if (PrismEncoder.maxPayloadBytes(rung.version, rung.ec, bitsPerChannel = 1) - Transfer.HEADER_SIZE < Transfer.MIN_CHUNK) return@count false
        val canvas = PrismEncoder.encode(
            ByteArray(45), EncodeOptions(1, forcedVersion = rung.version, ecLevel = rung.ec, modulePixels = 1),
        ).canvasModules
        min((stripW * 0.94).toInt() / (cells * canvas), ((stripH * 0.94).toInt() - labelBand) / canvas) >= 1
    }
    // Integer division drops the remainder. 200 frames over 6 kept rungs is 33 each, so 198 frames
    // are rendered.
    val framesPerSection = framesTotal / kept.coerceAtLeast(1)
    val random = Random()

    class Planned(val rung: Rung, val stream: Fountain.Stream, val px: Int, val canvas: Int, val label: String)
    val planned = rungs.mapIndexedNotNull { index, rung ->
        val capacity = PrismEncoder.maxPayloadBytes(rung.version, rung.ec, bitsPerChannel = 1)
        // The chunk is the symbol's single-block capacity less 13 bytes. Rungs left with under 32
        // bytes are dropped rather than failing the run.
        val chunk = capacity - Transfer.HEADER_SIZE
        if (chunk < Transfer.MIN_CHUNK) { log("note: ${rung.name} carries too little, skipped"); return@mapIndexedNotNull null }
        // Only the canvas size in modules is wanted here, so a throwaway 45-byte payload is
        // encoded at module size 1.
        val canvas = PrismEncoder.encode(
            ByteArray(45), EncodeOptions(1, forcedVersion = rung.version, ecLevel = rung.ec, modulePixels = 1),
        ).canvasModules
        // Codes may fill 94% of the strip. Width is split among the cells, and height gives up the
        // label band. For example, a 576 px strip with 2 cells on a 57-module canvas gives 541 /
        // 114 = 4 px.
        val moduleForWidth = (stripW * 0.94).toInt() / (cells * canvas)
        val moduleForHeight = ((stripH * 0.94).toInt() - labelBand) / canvas
        val px = min(moduleForWidth, moduleForHeight)
        if (px < 1) { log("note: ${rung.name} will not fit the strip, skipped"); return@mapIndexedNotNull null }
        // One stream per rung. Auto-fill sizes the body to about a third of
        // the slots the rung's frames offer, less 3%; otherwise the fixed
        // payload is shared by every rung.
        val autoPayload: ByteArray?
        val label: String
        if (autoFill) {
            val pages = framesPerSection * cells
            val targetSources = max(6, pages / 3) // target 3x coded wrap-arounds
            val fileName = "${index + 1}-${rung.name.replace(" ", "")}.bin"
            // Auto-fill example: 33 frames and 1 cell give 33 pages, so targetSources is max(6,
            // 11) = 11. With a 200-byte chunk the body is 11 * 200 * 97 / 100 = 2134 bytes. The
            // Long factor keeps the product from overflowing Int.
            val size = (targetSources * chunk * 97L / 100).toInt() // 3% under the target
            // The seed depends only on the rung position, so a rung gets the same bytes on every
            // run. The transfer id still comes from the unseeded random below.
            val data = ByteArray(size).also { Random(0x5A11AD00L + index).nextBytes(it) }
            val marker = "PRISM HARD LADDER rung ${index + 1} ${rung.name} ".toByteArray()
            marker.copyInto(data, 0, 0, minOf(marker.size, data.size))
            autoPayload = Envelope.wrap(fileName, data)
            label = fileName
        } else {
            autoPayload = null
            label = payloadPath?.let { File(it).name } ?: "payload"
        }
        val stream = Fountain.Stream(
            autoPayload ?: payload!!, chunk,
            random.nextInt(0x10000),
        )
        log(
            "ladder,rung=${rung.name},file=$label,bytes=${(autoPayload ?: payload!!).size}," +
                "id=${stream.transferId},pages=${stream.dataPages},module=${px}px," +
                "chroma=%.1fpx,frames=$framesPerSection,codes=$cells".format(px / 2.0),
        )
        Planned(rung, stream, px, canvas, label)
    }
    if (planned.isEmpty()) { log("no rung fits this strip; widen it"); return 1 }

    val frameDir = Files.createTempDirectory("prism-ladder").toFile()
    try {
        var frame = 0
        for (section in planned) {
            val sym = section.canvas * section.px
            val stripCodesWidth = cells * sym
            val x = (stripW - stripCodesWidth) / 2
            val y = (stripH - sym - labelBand) / 2
            repeat(framesPerSection) { tick ->
                val image = java.awt.image.BufferedImage(stripW, stripH, java.awt.image.BufferedImage.TYPE_INT_RGB)
                val g = image.createGraphics()
                // Shroud first, then the codes and their label over it.
                g.color = shroudColor
                g.fillRect(0, 0, stripW, stripH)
                for (cell in 0 until cells) {
                    val pageIndex = pageFor(cells, section.stream, tick, cell)
                    val raster = PrismEncoder.encode(
                        section.stream.payloadAt(pageIndex),
                        EncodeOptions(1, forcedVersion = section.rung.version, ecLevel = section.rung.ec, modulePixels = section.px),
                    )
                    g.drawImage(raster.image.toBufferedImage(), x + cell * sym, y, null)
                }
                g.setRenderingHint(
                    java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                    java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                )
                g.font = labelFont
                g.color = inkColor
                val metrics = g.fontMetrics
                val label = "${planned.indexOf(section) + 1}/${planned.size}  ${section.rung.name}"
                g.drawString(
                    label, (stripW - metrics.stringWidth(label)) / 2,
                    y + sym + (labelBand + metrics.ascent) / 2 - 2,
                )
                g.dispose()
                // Frames must be numbered with no gaps from 0, because ffmpeg reads them back
                // through the same p%06d pattern as one image sequence.
                ImageIO.write(image, "png", File(frameDir, "p%06d.png".format(frame)))
                frame++
                if (frame % 8 == 0) onProgress(0.5 * frame / (framesPerSection * planned.size))
            }
        }

        // The output name inserts the suffix before the extension, so clip.mp4 becomes
        // clip.ladder.mp4.
        val out = output ?: taggedOutput(video, "ladder")
        val fps = 1000.0 / dwellMillis
        val shroudHex = "0x%02X%02X%02X".format(levelByte, levelByte, levelByte)
        val pad = when (side) {
            // LEFT and TOP shift the footage by the strip size so the strip opens before it. RIGHT
            // and BOTTOM leave the footage at 0:0.
            Side.RIGHT -> "pad=iw+$stripW:ih:0:0"
            Side.LEFT -> "pad=iw+$stripW:ih:$stripW:0"
            Side.TOP -> "pad=iw:ih+$stripH:0:$stripH"
            Side.BOTTOM -> "pad=iw:ih+$stripH:0:0"
        }
        val over = when (side) {
            Side.RIGHT -> "main_w-overlay_w:0"
            Side.LEFT -> "0:0"
            Side.TOP -> "0:0"
            Side.BOTTOM -> "0:main_h-overlay_h"
        }
        // Pad the footage with the shroud colour and lay the ladder frames over the strip.
        val complex = buildString {
            append("[0:v]").append(pad).append(":color=").append(shroudHex).append("[base];")
            // With eof_action=pass, once the ladder frames run out the footage keeps playing under
            // a bare shroud strip. The overlay does not stop the output.
            append("[base][1:v]overlay=").append(over).append(":eof_action=pass")
        }
        // -stream_loop N plays the input N + 1 times, so it is given one less than the wanted
        // count. It has to come before the footage's -i.
        val loopInput = if (footagePlays > 1) listOf("-stream_loop", (footagePlays - 1).toString()) else emptyList()
        val command = listOf("ffmpeg", "-y") + loopInput + listOf(
            "-i", video.path,
            "-framerate", format4(fps),
            "-i", File(frameDir, "p%06d.png").path,
            "-filter_complex", complex,
            "-c:v", "libx264", "-crf", "17", "-preset", "medium", "-pix_fmt", "yuv420p",
            "-c:a", "copy", out, "-progress", "pipe:1", "-nostats",
        )
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val tail = ArrayDeque<String>()
        // The output is read to the end before waitFor, so a full pipe cannot stall ffmpeg. Only
        // the last 20 lines are kept, for the failure log.
        process.inputStream.bufferedReader().forEachLine { line ->
            tail.addLast(line); if (tail.size > 20) tail.removeFirst()
            if (line.startsWith("out_time_us=")) {
                val micros = line.substringAfter('=').toLongOrNull()
                // This guards against a zero-length video, which would divide by zero.
                if (micros != null && sectionSeconds * footagePlays > 0) {
                    onProgress(0.5 + 0.5 * (micros / 1_000_000.0 / (sectionSeconds * footagePlays)).coerceIn(0.0, 1.0))
                }
            }
        }
        process.waitFor()
        if (process.exitValue() != 0) { log("ffmpeg failed:\n" + tail.joinToString("\n")); return 1 }
        onProgress(1.0)
        log("robustness ladder (${planned.size} rungs, $cells code(s) per frame) -> $out")
        return 0
    } finally {
        // Files are deleted before their directory, on success and on every early return alike.
        frameDir.walkBottomUp().forEach { it.delete() }
    }
}

/** One part of the test reel. */
class ReelPart(
    val version: Int,
    val ec: EcLevel,
    val cells: Int,
    /** reel frames per code page; 0 holds a single page for the whole part. */
    val tickHold: Int,
    val seconds: Int,
    val label: String,
    /** when set, the part pages through a Fountain stream sent under this name; otherwise it shows [stillText]. */
    val fileName: String?,
    val stillText: String? = null,
)

/**
 * Render the test reel: a fixed list of parts, each of one version and EC
 * level held for some seconds, in a black strip on the right of the footage.
 * Fountain parts page through seeded random data, still parts show one text.
 * Returns 0 on success, 1 on failure.
 */
fun runReel(
    videoPath: String,
    output: String?,
    log: (String) -> Unit = ::println,
): Int {
    val video = File(videoPath)
    if (!video.isFile) { log("no such video: $videoPath"); return 1 }
    val info = probeVideo(video.path) ?: run { log("could not read the video"); return 1 }

    val parts = listOf(
        ReelPart(20, EcLevel.M, 2, 3, 50, "v20 M pair", "01-v20M-pair.bin"),
        ReelPart(24, EcLevel.M, 2, 3, 50, "v24 M pair", "02-v24M-pair.bin"),
        ReelPart(20, EcLevel.L, 2, 3, 50, "v20 L pair", "03-v20L-pair.bin"),
        ReelPart(20, EcLevel.M, 2, 2, 50, "v20 M 100ms", "04-v20M-100ms.bin"),
        ReelPart(6, EcLevel.H, 2, 3, 50, "v6 H pair", "05-v6H-pair.bin"),
        ReelPart(8, EcLevel.H, 2, 3, 50, "v8 H pair", "06-v8H-pair.bin"),
        ReelPart(6, EcLevel.H, 2, 2, 50, "v6 H 100ms", "07-v6H-100ms.bin"),
        ReelPart(12, EcLevel.M, 1, 3, 45, "v12 M single", "08-v12M-single.bin"),
        ReelPart(20, EcLevel.M, 1, 3, 45, "v20 M single", "09-v20M-single.bin"),
        ReelPart(10, EcLevel.M, 1, 0, 12, "STILL v10 M", null,
            "PRISM STILL A, v10 M. If you can read this, report: still A"),
        ReelPart(20, EcLevel.M, 1, 0, 12, "STILL v20 M", null,
            "PRISM STILL B, v20 M. If you can read this, report: still B"),
        ReelPart(40, EcLevel.L, 1, 0, 12, "STILL v40 L", null,
            "PRISM STILL C, v40 L, the densest single symbol the format defines. Report: still C"),
    )

    /**
     * The width is rounded down to even, because yuv420p needs even frame sizes. For example, 641
     * * 0.6 = 384.6 becomes 384.
     */
    val stripW = (info.width * 0.60).toInt().let { it / 2 * 2 }
    val stripH = info.height
    val labelBand = max(16, stripW / 14)
    val inkColor = Color(235, 235, 235)
    val labelFont = java.awt.Font("SansSerif", java.awt.Font.BOLD, (labelBand * 0.6).toInt().coerceAtLeast(11))
    val random = Random()
    /**
     * At 20 fps each frame lasts 50 ms. That is why the logged dwell is tickHold * 50, so a hold
     * of 3 is 150 ms.
     */
    val reelFps = 20
    val frameDir = Files.createTempDirectory("prism-reel").toFile()
    try {
        var frame = 0
        for ((index, part) in parts.withIndex()) {
            val canvas = PrismEncoder.encode(ByteArray(45), EncodeOptions(1, forcedVersion = part.version, ecLevel = part.ec, modulePixels = 1)).canvasModules
            val module = min(
                (stripW * 0.94).toInt() / (part.cells * canvas),
                ((stripH * 0.94).toInt() - labelBand) / canvas,
            ).coerceAtLeast(1)
            val sym = module * canvas
            val totalFrames = part.seconds * reelFps
            // Fountain parts page through a stream of seeded random bytes;
            // still parts repeat their text on every frame.
            val pages: (Int, Int) -> ByteArray
            val logged: String
            if (part.fileName != null) {
                val capacity = PrismEncoder.maxPayloadBytes(part.version, part.ec, bitsPerChannel = 1)
                val chunk = capacity - Transfer.HEADER_SIZE
                // Fountain parts need tickHold > 0, because only still parts may use 0. For
                // example, 50 s at 20 fps gives 1000 frames; with a hold of 3 that is 333 pages
                // per cell, and 2 cells make 666 slots.
                val slots = totalFrames / part.tickHold * part.cells
                val targetSources = max(6, slots / 3)
                val body = ByteArray((targetSources * chunk * 97L / 100).toInt())
                Random(0x0FEE1000L + index).nextBytes(body)
                val marker = "PRISM REEL part ${index + 1} ${part.label} ".toByteArray()
                marker.copyInto(body, 0, 0, minOf(marker.size, body.size))
                val stream = Fountain.Stream(Envelope.wrap(part.fileName, body), chunk, random.nextInt(0x10000))
                pages = { tick, cell ->
                    // First the source pages, spread over the cells, then
                    // coded pages only.
                    val tPage = tick / part.tickHold
                    val sourceSlots = (stream.dataPages + part.cells - 1) / part.cells
                    val pageIndex = if (tPage < sourceSlots) {
                        // Source pages are dealt out in columns: with 7 data pages and 2 cells,
                        // sourceSlots is 4, so cell 0 shows pages 0..3 and cell 1 shows 4..6. The
                        // one slot past the end (candidate 7) gets a coded page instead.
                        val candidate = tPage + cell * sourceSlots
                        if (candidate < stream.dataPages) candidate else stream.codedIndex(candidate)
                    } else {
                        stream.codedIndex((tPage - sourceSlots) * part.cells + cell)
                    }
                    stream.payloadAt(pageIndex)
                }
                logged = "reel,part=${index + 1},${part.label},file=${part.fileName},bytes=${body.size}," +
                    "id=${stream.transferId},pages=${stream.dataPages},module=${module}px," +
                    "chroma=%.1fpx,dwell=${part.tickHold * 50}ms".format(module / 2.0)
            } else {
                val payload = part.stillText!!.toByteArray()
                pages = { _, _ -> payload }
                logged = ("reel,part=${index + 1},${part.label},still,module=${module}px," +
                    "chroma=%.1fpx").format(module / 2.0)
            }
            log(logged)
            val x = (stripW - part.cells * sym) / 2
            val y = (stripH - sym - labelBand) / 2
            // This is reset for each part so that a new part never copies the last frame of the
            // previous one.
            var lastTPage = -1
            var lastPng: File? = null
            for (t in 0 until totalFrames) {
                // A page held over tickHold frames is rendered once and copied.
                val tPage = if (part.tickHold == 0) 0 else t / part.tickHold
                val out = File(frameDir, "p%06d.png".format(frame))
                // A frame whose page matches the previous one is a file copy of its PNG. Still
                // parts have tPage 0 throughout, so they are drawn once.
                if (tPage == lastTPage && lastPng != null) {
                    Files.copy(lastPng.toPath(), out.toPath())
                } else {
                    val image = java.awt.image.BufferedImage(stripW, stripH, java.awt.image.BufferedImage.TYPE_INT_RGB)
                    val g = image.createGraphics()
                    g.color = Color.BLACK
                    g.fillRect(0, 0, stripW, stripH)
                    for (cell in 0 until part.cells) {
                        val raster = PrismEncoder.encode(
                            pages(t, cell),
                            EncodeOptions(1, forcedVersion = part.version, ecLevel = part.ec, modulePixels = module),
                        )
                        g.drawImage(raster.image.toBufferedImage(), x + cell * sym, y, null)
                    }
                    g.setRenderingHint(
                        java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
                    )
                    g.font = labelFont
                    g.color = inkColor
                    val metrics = g.fontMetrics
                    val label = "${index + 1}/${parts.size}  ${part.label}"
                    g.drawString(
                        label, (stripW - metrics.stringWidth(label)) / 2,
                        y + sym + (labelBand + metrics.ascent) / 2 - 2,
                    )
                    g.dispose()
                    ImageIO.write(image, "png", out)
                    lastTPage = tPage
                    lastPng = out
                }
                frame++
            }
        }

        val totalSeconds = parts.sumOf { it.seconds }
        // The parts total 476 s. Against a 120 s video that is ceil(3.97) = 4 plays. -shortest
        // then trims the output to the shorter input.
        val loops = kotlin.math.ceil(totalSeconds / info.duration).toInt().coerceAtLeast(1)
        val out = output ?: taggedOutput(video, "reel")
        // Right strip on a black pad, footage at its own size.
        val complex = "[0:v]pad=iw+$stripW:ih:0:0:color=0x000000[base];" +
            "[base][1:v]overlay=main_w-overlay_w:0:eof_action=pass"
        val command = listOf("ffmpeg", "-y") +
            (if (loops > 1) listOf("-stream_loop", (loops - 1).toString()) else emptyList()) +
            listOf(
                "-i", video.path, "-framerate", "$reelFps", "-i", File(frameDir, "p%06d.png").path,
                "-filter_complex", complex, "-shortest",
                "-c:v", "libx264", "-crf", "17", "-preset", "medium", "-pix_fmt", "yuv420p",
                "-c:a", "copy", out,
            )
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val tail = ArrayDeque<String>()
        process.inputStream.bufferedReader().forEachLine { tail.addLast(it); if (tail.size > 20) tail.removeFirst() }
        process.waitFor()
        if (process.exitValue() != 0) { log("ffmpeg failed:\n" + tail.joinToString("\n")); return 1 }
        log("test reel (${parts.size} parts, ${totalSeconds}s) -> $out")
        return 0
    } finally {
        frameDir.walkBottomUp().forEach { it.delete() }
    }
}

/** The Fountain page shown at a ladder tick for one cell. */
private fun pageFor(cells: Int, stream: Fountain.Stream, tick: Int, cell: Int): Int {
    // Same layout as the reel's pager, with one page per tick. All source pages are out after
    // ceil(dataPages / cells) ticks, and every later slot is a coded page numbered by tick and
    // cell.
    val sourceSlots = (stream.dataPages + cells - 1) / cells
    return if (tick < sourceSlots) {
        val candidate = tick + cell * sourceSlots
        if (candidate < stream.dataPages) candidate else stream.codedIndex(candidate)
    } else {
        stream.codedIndex((tick - sourceSlots) * cells + cell)
    }
}
