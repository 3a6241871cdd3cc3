package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.Envelope
import dev.prism.core.Fountain
import dev.prism.core.PrismEncoder
import dev.prism.core.Transfer

import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Random

import javax.imageio.ImageIO

const val MAX_PARALLEL = 4

/**
 * Carry files inside an existing video.
 *
 * The files are rendered as Prism codes into a strip that ffmpeg pads onto
 * the video, on the side the plan picks, and composites over it. In the
 * parallel layout every file has its own slot in each frame; in the serial
 * layout the files take turns across the whole grid.
 *
 * [log] receives one CLI-shaped line per event; [onProgress] receives the
 * progress from 0.0 to 1.0.
 *
 * @return 0 on success, 1 on refusal or an ffmpeg failure.
 */
fun runEmbed(
    videoPath: String,
    payloadPaths: List<String>,
    output: String?,
    bits: Int,
    ec: EcLevel,
    version: Int,
    dwellMillis: Int,
    stripFraction: Double,
    shroud: Int = 0,
    labelMode: String = "name",
    parallel: Boolean = false,
    side: Side? = null,
    codesPerFrame: Int = 0,
    upscale: Boolean = true,
    loop: Int = 0,
    log: (String) -> Unit = { println(it) },
    onProgress: (Double) -> Unit = {},
): Int {
    val video = File(videoPath)
    if (!video.isFile) { log("no such video: $videoPath"); return 1 }
    val payloads = payloadPaths.map(::File)
    payloads.firstOrNull { !it.isFile }?.let { log("no such file: ${it.path}"); return 1 }
    if (payloads.isEmpty()) { log("embed needs at least one file to carry"); return 1 }
    if (labelMode !in setOf("name", "numbered", "none")) {
        log("--label must be name, numbered or none, got $labelMode"); return 1
    }

    for (tool in listOf("ffmpeg", "ffprobe")) {
        val ok = runCatching {
            val p = ProcessBuilder(tool, "-version").redirectErrorStream(true).start()
            // Output is drained before waitFor so a full pipe cannot stall the child. A missing
            // tool throws at start(), which counts as not found.
            p.inputStream.readBytes()
            p.waitFor() == 0
        }.getOrDefault(false)
        if (!ok) { log("$tool is not on the PATH, and embedding composits with it"); return 1 }
    }

    if (".prism." in video.name) {
        log("note: ${video.name} looks like it already carries a Prism strip; embedding into the ORIGINAL video is almost always what you want.")
    }

    val info = probeVideo(video.path) ?: run {
        log("could not read the video's dimensions and duration"); return 1
    }

    val plan = planEmbed(
        info, payloads, bits, ec, version, dwellMillis, stripFraction,
        side, labelMode, parallel, codesPerFrame, upscale, loop,
    ).getOrElse { log(it.message ?: "cannot plan that embed"); return 1 }

    // One fountain stream per file, each with a random transfer id.
    val random = Random()
    // Thirteen bytes of each code's capacity are held back, so a fountain block plus that overhead
    // still fits one code at this version, EC level and bit depth.
    val fountainMaxPayload = PrismEncoder.maxPayloadBytes(plan.version, ec, bits) - Transfer.HEADER_SIZE
    val streams = payloads.map { file ->
        Fountain.Stream(
            Envelope.wrap(file.name, file.readBytes()),
            fountainMaxPayload,
            random.nextInt(0x10000),
        )
    }

    val layout = if (plan.parallel) "parallel" else "serial"
    log("embed,layout=$layout,side=${plan.side.label},v${plan.version},grid=${plan.rows}x${plan.cols},codes=${plan.cells},frames=${plan.totalFrames}," +
        "scale=%.1f,loops=${plan.loops}".format(plan.scale))
    for (p in plan.files) {
        val s = streams[p.fileIndex]
        log(
            "embed,id=${s.transferId},file=${p.name},bytes=${p.bytes},pages=${p.pages},frames=${p.frames}," +
                "v${plan.version},dwell=${dwellMillis}ms,module=${plan.modulePixels}px,chroma=%.1fpx".format(plan.chromaPixels)
        )
    }
    for (note in plan.notes) log("note: $note")

    // shroud 0-100 sets the grey of the strip background and the padding;
    // the label takes a contrasting colour.
    val shroudValue = (shroud.coerceIn(0, 100) * 255) / 100
    val shroudColor = Color(shroudValue, shroudValue, shroudValue)
    val labelColor = if (shroudValue < 128) Color(235, 235, 235) else Color(25, 25, 25)
    // The label font is sized to the label band, never below 9.
    val labelFont = Font(Font.SANS_SERIF, Font.BOLD, (plan.labelBand * 0.62).toInt().coerceAtLeast(9))

    // The grid is centred in the strip with whatever margin is left over.
    val cellW = plan.symbolPixels
    // In parallel every slot carries its own label band under the code.
    val cellH = plan.symbolPixels + if (plan.parallel) plan.labelBand else 0
    val gridLeft = (plan.stripWidth - plan.cols * cellW) / 2
    // Serial adds a single label band below the whole grid.
    val gridHeight = plan.rows * cellH + if (plan.parallel) 0 else plan.labelBand
    val gridTop = (plan.stripHeight - gridHeight) / 2

    val frameDir = Files.createTempDirectory("prism-embed").toFile()
    try {
        var rendered = 0

        fun labelFor(i: Int): String? = when (labelMode) {
            "name" -> payloads[i].name
            "numbered" -> "${i + 1}/${payloads.size}  ${payloads[i].name}"
            else -> null
        }

        // The label is clipped from the left when it will not fit, keeping the
        // tail of the name. A label that still does not fit is skipped, not drawn.
        fun fitted(fm: FontMetrics, label: String, width: Int): String? {
            var shown = label
            while (fm.stringWidth(shown) > width && shown.length > 4) {
                // Dropping two characters and adding one ellipsis shortens the label by one per
                // pass. The ellipsis is itself dropped again on the next pass. For example,
                // "report.pdf" becomes "…port.pdf", then "…ort.pdf".
                shown = "…" + shown.substring(2)
            }
            return shown.takeIf { fm.stringWidth(it) <= width }
        }

        fun drawCell(g: Graphics2D, cell: Int, img: BufferedImage, label: String?) {
            // Cells are numbered row-major: cell 5 in a 3-column grid is row 1, column 2.
            val r = cell / plan.cols
            val col = cell % plan.cols
            // Centre each code horizontally on its slot.
            val x = gridLeft + col * cellW + (cellW - img.width) / 2
            val y = gridTop + r * cellH
            g.drawImage(img, x, y, null)
            if (label != null && plan.parallel) {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.font = labelFont; g.color = labelColor
                val fm = g.fontMetrics
                // Centred on the slot, not on the code's own width.
                val shown = fitted(fm, label, cellW - 10) ?: return
                g.drawString(shown, gridLeft + col * cellW + (cellW - fm.stringWidth(shown)) / 2,
                    y + img.height + (plan.labelBand + fm.ascent) / 2 - 2)
            }
        }

        // Serial puts ONE label under the whole grid instead of one per slot:
        // only one file is on screen at a time.
        fun drawGroupLabel(g: Graphics2D, label: String?) {
            if (label == null || plan.parallel || plan.labelBand == 0) return
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.font = labelFont; g.color = labelColor
            val fm = g.fontMetrics
            val shown = fitted(fm, label, plan.stripWidth - 12) ?: return
            // Centred in the label band below the grid.
            val y = gridTop + plan.rows * cellH + (plan.labelBand + fm.ascent) / 2 - 2
            g.drawString(shown, (plan.stripWidth - fm.stringWidth(shown)) / 2, y)
        }

        // A strip-sized frame filled with the shroud colour.
        fun newFrame(): Pair<BufferedImage, Graphics2D> {
            // An RGB frame with no alpha, so the overlay covers its area fully with the shroud
            // grey.
            val f = BufferedImage(plan.stripWidth, plan.stripHeight, BufferedImage.TYPE_INT_RGB)
            val g = f.createGraphics()
            g.color = shroudColor; g.fillRect(0, 0, plan.stripWidth, plan.stripHeight)
            return f to g
        }

        fun render(stream: Fountain.Stream, index: Int): BufferedImage {
            return PrismEncoder.encode(
                payload = stream.payloadAt(index),
                options = EncodeOptions(bitsPerChannel = bits, ecLevel = ec, forcedVersion = plan.version, modulePixels = plan.modulePixels),
            ).image.toBufferedImage()
        }

        // The fountain block a cell shows at a tick: the stream's source
        // blocks while they last, then coded ones.
        fun pageFor(stream: Fountain.Stream, cycle: Int, cell: Int, slots: Int): Int {
            // Each slot takes perCell source blocks, rounded up. For example, 10 data pages over 4
            // slots gives perCell 3. At cycle 1, cell 3 would land on source 10, which is past the
            // data, so it shows a coded block instead.
            val perCell = (stream.dataPages + slots - 1) / slots
            return if (cycle < perCell) {
                val src = cycle + cell * perCell
                if (src < stream.dataPages) src else stream.codedIndex(src)
            } else {
                stream.codedIndex((cycle - perCell) * slots + cell)
            }
        }

        // Counts a finished frame; rendering is the first half of the progress.
        fun countFrame() {
            rendered++
            if (rendered % 8 == 0 || rendered == plan.totalFrames)
                // Reported every 8 frames and on the last one, so the first half runs from 0.0 to
                // 0.5.
                onProgress(0.5 * rendered / plan.totalFrames)
        }

        // Parallel: every file has its own slot in every frame.
        if (plan.parallel) {
            for (i in 0 until plan.totalFrames) {
                val (frame, g) = newFrame()
                streams.forEachIndexed { slot, stream ->
                    drawCell(g, slot, render(stream, pageFor(stream, i, 0, 1)), labelFor(slot))
                }
                g.dispose()
                // The name is taken before countFrame() increments the count. Files are therefore
                // numbered p000000, p000001, … with no gaps, which the p%06d.png image-sequence
                // input relies on.
                ImageIO.write(frame, "png", File(frameDir, "p%06d.png".format(rendered)))
                countFrame()
            }
        } else {
            // Serial: each planned file takes its turn across the whole grid,
            // in plan order.
            val tickAt = IntArray(streams.size)
            for (p in plan.files) {
                val stream = streams[p.fileIndex]
                // A file can appear more than once in plan.files. tickAt lets a later turn carry
                // on from the block sequence where its previous turn stopped, instead of repeating
                // the same blocks.
                val base = tickAt[p.fileIndex]
                for (t in 0 until p.frames) {
                    val (frame, g) = newFrame()
                    for (cell in 0 until plan.cells) {
                        drawCell(g, cell, render(stream, pageFor(stream, base + t, cell, plan.cells)),
                            labelFor(p.fileIndex))
                    }
                    drawGroupLabel(g, labelFor(p.fileIndex))
                    g.dispose()
                    ImageIO.write(frame, "png", File(frameDir, "p%06d.png".format(rendered)))
                    countFrame()
                }
                tickAt[p.fileIndex] += p.frames
            }
        }

        // For example, clip.mp4 becomes clip.prism.mp4. That is the marker the ".prism." check
        // above looks for.
        val out = output ?: taggedOutput(video, "prism")
        // Frames per second of the strip. A 250 ms dwell gives 4.0.
        val rate = 1000.0 / dwellMillis
        val bg = "0x%02X%02X%02X".format(shroudValue, shroudValue, shroudValue)
        // Pad the video to make room for the strip, and where to overlay the strip.
        val (padSpec, overlaySpec) = when (plan.side) {
            Side.RIGHT -> "pad=iw+${plan.stripWidth}:ih:0:0" to "main_w-overlay_w:0"
            Side.LEFT -> "pad=iw+${plan.stripWidth}:ih:${plan.stripWidth}:0" to "0:0"
            Side.TOP -> "pad=iw:ih+${plan.stripHeight}:0:${plan.stripHeight}" to "0:0"
            Side.BOTTOM -> "pad=iw:ih+${plan.stripHeight}:0:0" to "0:main_h-overlay_h"
        }
        // Scale the video first when the plan calls for it.
        val upscaleStage = if (plan.scale != 1.0) "scale=${plan.scaledWidth}:${plan.scaledHeight}," else ""
        // With eof_action=pass, once the strip frames run out the padded video continues without
        // the overlay.
        val filter = "[0:v]${upscaleStage}${padSpec}:color=$bg[base];" +
            "[base][1:v]overlay=$overlaySpec:eof_action=pass"

        // -stream_loop goes before the -i it applies to.
        val loopInput = if (plan.loops > 1) listOf("-stream_loop", "${plan.loops - 1}") else emptyList()
        val command = buildList {
            add("ffmpeg"); add("-y")
            addAll(loopInput)
            add("-i"); add(video.path)
            // Placed before the second -i, so the rate applies to the PNG sequence only.
            add("-framerate"); add(format4(rate))
            add("-i"); add(File(frameDir, "p%06d.png").path)
            add("-filter_complex"); add(filter)
            add("-c:v"); add("libx264"); add("-crf"); add("17"); add("-preset"); add("medium")
            add("-pix_fmt"); add("yuv420p")
            // Audio is copied from the original video untouched.
            add("-c:a"); add("copy")
            add(out)
        }

        // -progress writes machine-readable progress to stdout, which drives
        // the second half of the progress.
        val ff = ProcessBuilder(command + listOf("-progress", "pipe:1", "-nostats"))
            .redirectErrorStream(true).start()
        // Keeps only the last 24 lines of ffmpeg's merged output for the failure message.
        val tail = ArrayDeque<String>()
        // The stream is read to its end before waitFor, so ffmpeg never blocks on a full pipe.
        ff.inputStream.bufferedReader().forEachLine { line ->
            tail.addLast(line); if (tail.size > 24) tail.removeFirst()
            if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                // Both are read as microseconds.
                val us = line.substringAfter('=').toLongOrNull()
                // The output runs the video's duration times its loops.
                val total = info.duration * plan.loops
                // info.duration is in seconds here, matching us / 1_000_000. A zero total skips
                // the update.
                if (us != null && total > 0) {
                    onProgress(0.5 + 0.5 * (us / 1_000_000.0 / total).coerceIn(0.0, 1.0))
                }
            }
        }
        ff.waitFor()
        if (ff.exitValue() != 0) { log("ffmpeg failed:\n${tail.joinToString("\n")}"); return 1 }
        onProgress(1.0)
        log("embedded ${payloads.size} file(s) -> $out")
    } finally {
        // Bottom-up order deletes the PNGs before their directory. This also runs on the early
        // return after an ffmpeg failure.
        frameDir.walkBottomUp().forEach(File::delete)
    }
    return 0
}
