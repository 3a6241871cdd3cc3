/*
 * Turns a source's audio into a list of codec access units and renders them, tick by tick, as
 * pairs of Prism symbols in video. encodeVoice picks ffmpeg alone for AMR-NB, or ffmpeg followed
 * by c2enc under WSL for Codec2. The packet list it returns is fed into a VoiceStream.Sender, and
 * the Sender's current and older frames are drawn side by side into numbered PNGs in a temporary
 * directory. ffmpeg then either pads an existing video and overlays the strip (runAudioEmbed) or
 * builds a 1920x1080 video with the audio re-encoded (runAudioVideo). Both then decode a 30-second
 * segment of their own output through a VoiceStream.Receiver, log the share of packets recovered,
 * and delete their temporary files in finally blocks.
 */
package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.PrismDecoder
import dev.prism.core.PrismEncoder
import dev.prism.core.VoiceStream
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.Random
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.min

/**
 * Selectable presets. dwellMillis is how long each rendered frame stays on screen, so the output
 * frame rate is 1000 / dwellMillis: 120 ms gives about 8.33 fps and 80 ms gives 12.5 fps.
 * windowPackets sizes the Sender's window, and jitterPackets sizes the Receiver's buffer in the
 * verification pass. Only the last preset names a codec; the rest take VoicePreset's default, and
 * encodeVoice sends anything other than AMR_NB_4750 down the Codec2 path.
 */
val VOICE_PRESETS: List<VoicePreset> = listOf(
    VoicePreset(
        key = "steady",
        label = "Steady - v8 Q pair, 120 ms",
        version = 8,
        ec = EcLevel.Q,
        dwellMillis = 120,
        windowPackets = 23,
        jitterPackets = 23,
        blurb = "for slow readers: symbols change 8 times a second " +
            "so a long decode still catches them",
    ),
    VoicePreset(
        key = "standard",
        label = "Standard - v8 Q pair, 80 ms",
        version = 8,
        ec = EcLevel.Q,
        dwellMillis = 80,
        windowPackets = 23,
        jitterPackets = 23,
        blurb = "a good balance; 460 ms of window, rides out 4 dropped frames",
    ),
    VoicePreset(
        key = "dense",
        label = "Dense - v12 M pair, 100 ms",
        version = 12,
        ec = EcLevel.M,
        dwellMillis = 100,
        windowPackets = 64,
        jitterPackets = 40,
        blurb = "smallest modules but the deepest window; " +
            "rides out 11 dropped frames",
    ),
    VoicePreset(
        key = "long",
        label = "Long - v8 Q pair, 120 ms, Codec2",
        version = 8,
        ec = EcLevel.Q,
        dwellMillis = 120,
        windowPackets = 43,
        jitterPackets = 43,
        blurb = "the deepest window in the easiest symbol; " +
            "rides out 13 dropped frames",
        codec = VoiceStream.Codec.CODEC2_1300,
    ),
)

/**
 * Prefix that amrPackets skips when a body starts with all of its bytes; a body without it is
 * parsed from byte 0.
 */
private val AmrMagic = byteArrayOf(0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A)

/**
 * Whole frame length in bytes, first byte included, indexed by the 4-bit mode taken from bits 3 to
 * 6 of a frame's first byte. All 16 modes have an entry and every entry is at least 1, so the
 * parse loop always moves forward.
 */
private val AmrFrameSizes = intArrayOf(
    13, 14, 16, 18, 20, 21, 27, 32,
    6, 1, 1, 1, 1, 1, 1, 1,
)

/**
 * Access units out of an AMR-NB file body, in order. Only the
 * 13-byte (4.75 kbps) frames are kept.
 */
fun amrPackets(bytes: ByteArray): List<ByteArray> {
    // The start offset moves past the prefix only if the prefix is present in full; a body shorter
    // than the prefix starts at 0.
    var at = if (bytes.size >= AmrMagic.size &&
        AmrMagic.indices.all { bytes[it] == AmrMagic[it] }
    ) {
        AmrMagic.size
    } else {
        0
    }

    // Capacity assumes one 13-byte frame per 13 bytes; it is only a sizing hint.
    val out = ArrayList<ByteArray>(bytes.size / 13)

    while (at < bytes.size) {
        // Masking after ushr drops the sign bits that a negative byte brings in. Example: first
        // byte 0x3C gives (0x3C ushr 3) and 15 = 7, so the table gives 32 bytes; 0x04 gives mode 0
        // and 13 bytes.
        val mode = (bytes[at].toInt() ushr 3) and 15
        val size = AmrFrameSizes[mode]

        // A truncated last frame ends the parse, so nothing is read past the end.
        if (at + size > bytes.size) {
            break
        }

        // Frames of other sizes are stepped over, not returned, so the list holds only 13-byte
        // units while the offset still follows every frame.
        if (size == 13) {
            out += bytes.copyOfRange(at, at + size)
        }

        at += size
    }

    return out
}

/**
 * AMR-NB 4.75 kbps through ffmpeg, split into access units.
 */
fun encodeToAmr(source: String, log: (String) -> Unit): List<ByteArray>? {
    // Created before the try, so the finally deletes it on every return, failures included.
    val tmp = File.createTempFile("prism-voice", ".amr")

    try {
        // Resamples to 8 kHz mono and encodes at 4750 bit/s into the AMR container that amrPackets
        // parses; -vn drops any video stream.
        val cmd = listOf(
            "ffmpeg", "-y", "-i", source,
            "-vn", "-ar", "8000", "-ac", "1",
            "-c:a", "libopencore_amrnb", "-b:a", "4750",
            "-f", "amr", tmp.path,
        )

        // stderr is merged into stdout so one reader drains everything. Reading to the end before
        // waitFor keeps the child from blocking on a full pipe, and only the last 12 lines are
        // kept for the failure log.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val tail = ArrayDeque<String>()
        p.inputStream.bufferedReader().forEachLine {
            tail.addLast(it); if (tail.size > 12) {
                tail.removeFirst()
            }
        }
        p.waitFor()

        if (p.exitValue() != 0) {
            log("audio encode failed:\n" + tail.joinToString("\n"))
            return null
        }

        val packets = amrPackets(tmp.readBytes())

        // An empty list becomes null with a log line, so callers see the same failure value for a
        // failed encode and for a track that yielded no 13-byte frames.
        return packets.ifEmpty {
            log("no audio: the source has no audible track")
            null
        }
    } finally {
        tmp.delete()
    }
}

/**
 * Maps a Windows path such as C:\dir\file to its WSL form
 * /mnt/c/dir/file.
 */
private fun wslPath(path: String): String {
    // Precondition: a drive-letter path with the colon at index 1. Example: C:\dir\file becomes
    // C:/dir/file, the drive is 'c', substring(2) is /dir/file, and the result is /mnt/c/dir/file.
    // Paths shorter than two characters throw.
    val p = path.replace('\\', '/')
    val drive = p[0].lowercaseChar()
    return "/mnt/" + drive + p.substring(2)
}

/**
 * Codec2 through wsl.exe c2enc. ffmpeg first decodes the source to
 * raw 8 kHz mono s16le, which c2enc then encodes.
 */
fun encodeToC2(
    source: String,
    codec: VoiceStream.Codec,
    log: (String) -> Unit,
): List<ByteArray>? {
    // Only the two Codec2 modes map to a c2enc mode argument; any other codec logs and returns
    // null before any temp file is made.
    val mode = when (codec) {
        VoiceStream.Codec.CODEC2_1300 -> "1300"
        VoiceStream.Codec.CODEC2_700C -> "700C"
        else -> {
            log("not a codec2 mode: $codec"); return null
        }
    }

    // Both temp files are created before the try, so the finally deletes them whichever step
    // fails.
    val raw = File.createTempFile("prism-voice", ".raw")
    // Not ".c2": c2enc puts its file header in front of a name ending so, and the packets are
    // cut from the file as it is.
    val c2 = File.createTempFile("prism-voice", ".bin")

    try {
        // First stage: raw signed 16-bit little-endian PCM at 8 kHz mono, with no container, as
        // input for c2enc.
        val ff = ProcessBuilder(
            listOf(
                "ffmpeg", "-y", "-i", source, "-vn",
                "-ar", "8000", "-ac", "1", "-f", "s16le",
                raw.path,
            )
        ).redirectErrorStream(true).start()

        // Same 12-line tail as encodeToAmr, drained before waitFor.
        val tail = ArrayDeque<String>()
        ff.inputStream.bufferedReader().forEachLine {
            tail.addLast(it); if (tail.size > 12) {
                tail.removeFirst()
            }
        }
        ff.waitFor()

        if (ff.exitValue() != 0) {
            log("audio decode failed:\n" + tail.joinToString("\n"))
            return null
        }

        // c2enc runs inside WSL, so both temp paths are rewritten with wslPath; this requires the
        // temp directory to be on a drive-letter path.
        val enc = ProcessBuilder(
            listOf(
                "wsl.exe", "c2enc", mode,
                wslPath(raw.path), wslPath(c2.path),
            )
        ).redirectErrorStream(true).start()

        // The whole output is read before waitFor, and on failure it is logged in full rather than
        // as a tail.
        val encOut = enc.inputStream.bufferedReader().readText()
        enc.waitFor()

        if (enc.exitValue() != 0) {
            log("c2enc failed: " + encOut)
            return null
        }

        val bytes = c2.readBytes()
        // Cut into fixed packetBytes chunks from offset 0; a trailing remainder shorter than one
        // packet is dropped. Example: with n = 7 and 23 bytes, three packets are kept and 2 bytes
        // discarded.
        val n = codec.packetBytes
        val out = ArrayList<ByteArray>(bytes.size / n)

        var at = 0
        while (at + n <= bytes.size) {
            out += bytes.copyOfRange(at, at + n); at += n
        }

        return out.ifEmpty {
            log("no audio: the source has no audible track")
            null
        }
    } finally {
        raw.delete(); c2.delete()
    }
}

/**
 * The access units in the preset's codec: AMR-NB through ffmpeg,
 * Codec2 through c2enc.
 */
fun encodeVoice(
    source: String,
    preset: VoicePreset,
    log: (String) -> Unit,
): List<ByteArray>? =
    if (preset.codec == VoiceStream.Codec.AMR_NB_4750) {
        // AMR_NB_4750 is the only codec on the ffmpeg-only path; every other codec goes to
        // encodeToC2, which itself rejects non-Codec2 values.
        encodeToAmr(source, log)
    } else {
        encodeToC2(source, preset.codec, log)
    }

/**
 * Lay an audio stream in a black strip to the right of the video:
 * the video is padded, and the PNG sequence, running at the preset's
 * dwell rate, is overlaid on the padding. The audio stream is copied
 * untouched.
 */
fun runAudioEmbed(
    videoPath: String,
    output: String?,
    preset: VoicePreset,
    log: (String) -> Unit = ::println,
    onProgress: (Double) -> Unit = {},
): Int {
    // Returns 0 on success and 1 on every failure, after logging the reason.
    val video = File(videoPath)

    if (!video.isFile) {
        log("no such video: $videoPath")
        return 1
    }

    val info = probeVideo(video.path) ?: run {
        log("could not read the video")
        return 1
    }

    log("audio,encoding=${preset.label}")

    val packets = encodeVoice(video.path, preset, log) ?: return 1

    // Length in seconds is the packet count times the codec's frame duration in milliseconds.
    log(String.format(
        "audio,packets=${packets.size},seconds=%.1f",
        packets.size * preset.codec.frameMillis / 1000.0
    ))

    val codec = preset.codec
    // Random session id in 0..65535 for this stream.
    val session = Random().nextInt(65536)
    val sender = VoiceStream.Sender(codec, session, preset.windowPackets)

    val width = info.width
    // 60% of the video width, floored, then rounded down to an even number. Example: 1279 px gives
    // 767.4, then 767, then 766.
    val stripWidth =
        (width * 0.60).toInt() / 2 * 2 // even: yuv420p chroma
    val stripHeight = info.height

    // Largest module that fits the symbol pair side by side, with the
    // label band underneath.
    val band = maxOf(16, stripWidth / 14)
    // Encoding a dummy payload of frameBytes at one pixel per module is done only to read the
    // symbol's side length in modules; the payload content is unused.
    val canvas = PrismEncoder.encode(
        ByteArray(preset.frameBytes),
        EncodeOptions(
            1, ecLevel = preset.ec,
            forcedVersion = preset.version, modulePixels = 1
        )
    ).canvasModules

    // Module size in pixels: two symbols must fit in 94% of the strip width, and one symbol plus
    // the label band (stripWidth / 14, at least 16) must fit in 94% of its height. Example:
    // stripWidth 766, height 720 and a 50-module canvas give 720 / 100 = 7 across and (676 - 54) /
    // 50 = 12 down, so the module is 7.
    val module = minOf(
        (stripWidth * 0.94).toInt() / (2 * canvas),
        ((stripHeight * 0.94).toInt() - band) / canvas,
    )

    // Unlike renderVoicePair, which forces the module to at least 1, a strip too small for one
    // pixel per module aborts the run.
    if (module < 1) {
        log("the strip cannot fit a ${preset.label} pair"); return 1
    }

    log(String.format(
        "audio,module=${module}px,chroma=%.1fpx,frame=${preset.frameBytes}B,window=${preset.windowMillis}ms",
        module / 2.0
    ))

    // One tick per dwell period covers the whole video, rounded up. Example: 10.05 s at 80 ms is
    // 125.625, so 126 ticks.
    val totalTicks = ceil(info.duration * 1000.0 / preset.dwellMillis).toInt()
    val packetsPerTick = preset.packetsPerTick
    val ink = Color(235, 235, 235)
    val labelFont = Font("SansSerif", Font.BOLD, maxOf((band * 0.55).toInt(), 11))

    val symbolPx = module * canvas
    // x0 is the left edge of the centred pair and y0 the top of the pair-plus-band block; the
    // older frame starts symbolPx to the right.
    val x0 = (stripWidth - 2 * symbolPx) / 2
    val y0 = (stripHeight - symbolPx - band) / 2

    // Rendered PNGs and, later, the verification grabs share this directory, which the finally
    // removes.
    val frameDir = Files.createTempDirectory("prism-audio").toFile()

    try {
        var fed = 0
        for (tick in 0 until totalTicks) {
            // Each tick feeds packetsPerTick packets. Once the real ones run out, zero-filled
            // packets flagged as silence keep the sender going to the end of the video.
            for (i in 0 until packetsPerTick) {
                if (fed < packets.size) {
                    sender.offer(packets[fed++])
                } else {
                    sender.offer(ByteArray(codec.packetBytes), isSilence = true)
                }
            }

            // When the sender has no frame yet, the tick writes no PNG and moves on.
            val frame = sender.frame() ?: continue

            // The strip is drawn as one image: the current frame on the
            // left, the older frame on the right, the label below.
            val strip = BufferedImage(
                stripWidth, stripHeight,
                BufferedImage.TYPE_INT_RGB
            )
            val g = strip.createGraphics()
            g.color = Color.BLACK
            g.fillRect(0, 0, stripWidth, stripHeight)
            g.drawImage(
                PrismEncoder.encode(
                    frame, EncodeOptions(
                        1, ecLevel = preset.ec,
                        forcedVersion = preset.version, modulePixels = module
                    )
                ).image.toBufferedImage(),
                x0, y0, null,
            )
            // The older frame, or the current one again while there is
            // none yet.
            g.drawImage(
                PrismEncoder.encode(
                    sender.olderFrame() ?: frame, EncodeOptions(
                        1, ecLevel = preset.ec,
                        forcedVersion = preset.version, modulePixels = module
                    )
                ).image.toBufferedImage(),
                x0 + symbolPx, y0, null,
            )

            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            )
            g.font = labelFont
            g.color = ink

            val fm = g.fontMetrics
            val text = "LIVE AUDIO  ${preset.label}"

            // Centred horizontally, with the baseline near the middle of the band below the
            // symbols, raised by 2 px.
            g.drawString(
                text,
                (stripWidth - fm.stringWidth(text)) / 2,
                y0 + symbolPx + (band + fm.ascent) / 2 - 2,
            )
            g.dispose()

            // Named by tick index in six digits, matching the %06d pattern ffmpeg reads back.
            ImageIO.write(strip, "png", File(frameDir, "p%06d.png".format(tick)))

            // Rendering reports progress in the range 0..0.45, on every 16th tick.
            if (tick % 16 == 0) onProgress(0.45 * tick / totalTicks)
        }

        val out = output ?: taggedOutput(video, "voice")
        // The image sequence is read at one frame per dwell period, for example 12.5 fps for 80
        // ms.
        val fps = 1000.0 / preset.dwellMillis

        // pad widens the source by stripWidth on the right in black. overlay places the strip
        // flush right at the top, and eof_action=pass keeps the source showing if the strip
        // sequence ends first.
        val filter = "[0:v]pad=iw+$stripWidth:ih:0:0:color=0x000000[base];" +
            "[base][1:v]overlay=main_w-overlay_w:0:eof_action=pass"

        // Audio is copied; -progress pipe:1 prints key=value lines to stdout, which are read
        // below.
        val cmd = listOf(
            "ffmpeg", "-y", "-i", video.path,
            "-framerate", format4(fps),
            "-i", File(frameDir, "p%06d.png").path,
            "-filter_complex", filter,
            "-c:v", "libx264", "-crf", "17", "-preset", "medium",
            "-pix_fmt", "yuv420p",
            "-c:a", "copy",
            out,
            "-progress", "pipe:1", "-nostats",
        )

        val ff = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val tail = ArrayDeque<String>()

        ff.inputStream.bufferedReader().forEachLine { line ->
            tail.addLast(line); if (tail.size > 16) {
                tail.removeFirst()
            }
            // out_time_us divided by the video duration maps ffmpeg's progress into 0.45..0.80,
            // clamped; a zero duration skips the report.
            if (line.startsWith("out_time_us=")) {
                line.substringAfter('=').toLongOrNull()?.let { us ->
                    if (info.duration > 0.0) {
                        onProgress(0.45 + 0.35 * (us / 1e6 / info.duration).coerceIn(0.0, 1.0))
                    }
                }
            }
        }

        ff.waitFor()

        if (ff.exitValue() != 0) {
            log("ffmpeg failed:\n" + tail.joinToString("\n"))
            return 1
        }

        // Verify by decoding the transcoded output itself: one frame
        // per tick over a 30-second segment.
        log("verifying the transcode on a 30 s segment...")

        val receiver = VoiceStream.Receiver(preset.jitterPackets)
        var polled = 0
        var got = 0
        var offered = 0
        var started = false

        // The segment is 30 s of ticks, or the whole video if shorter: 375 ticks at 80 ms.
        val segTicks = minOf(totalTicks, 30_000 / preset.dwellMillis)
        // The segment starts one minute in (750 ticks at 80 ms) only when the video has room for
        // the full segment after that point; otherwise it starts at tick 0.
        val t0 = if (totalTicks > segTicks + 60_000 / preset.dwellMillis) {
            60_000 / preset.dwellMillis
        } else {
            0
        }

        for (i in 0 until segTicks) {
            val tick = t0 + i
            val png = File(frameDir, "v%06d.png".format(tick))
            // Seek time is the tick's start plus 10 ms, so the grab lands inside that tick's
            // frame. Example: tick 750 at 80 ms is 60.010 s.
            val at = tick * preset.dwellMillis / 1000.0 + 0.01

            // One ffmpeg call per tick pulls a single frame. Its output is read to the end and
            // discarded, and the grab is judged only by whether the PNG exists.
            ProcessBuilder(
                listOf(
                    "ffmpeg", "-y", "-v", "error",
                    "-ss", String.format(Locale.ROOT, "%.3f", at), "-i", out,
                    "-frames:v", "1", png.path,
                )
            ).redirectErrorStream(true).start().let {
                it.inputStream.readBytes()
                it.waitFor()
            }

            if (png.isFile) {
                val img = ImageIO.read(png)?.toPrismImage()

                if (img != null) {
                    // Each sighting is decoded on its own. A decode that throws, or a payload that
                    // VoiceStream.parse rejects, is skipped, and offered counts only parsed
                    // frames.
                    for (sighting in PrismDecoder.sight(img, 2)) {
                        runCatching { PrismDecoder.decodeOne(img, sighting).payload }
                            .getOrNull()
                            ?.let(VoiceStream::parse)
                            ?.let {
                                receiver.offer(it)
                                offered++
                            }
                    }
                }

                png.delete()
            }

            // Polling packetsPerTick times per tick replays the stream at the rate it was written.
            // Counting starts at the first released packet, so the jitter buffer's fill delay is
            // not scored as loss.
            repeat(packetsPerTick) {
                val pkt = receiver.poll()
                if (pkt != null) started = true
                if (started) {
                    polled++; if (pkt != null) got++
                }
            }

            onProgress(0.80 + 0.20 * i / segTicks)
        }

        // Drain what is left in the jitter buffer, counted once the stream has started.
        repeat(preset.jitterPackets) {
            // These polls release packets still held after the segment's last frame; nothing is
            // counted if no packet was ever released.
            val pkt = receiver.poll()
            if (started) {
                polled++; if (pkt != null) got++
            }
        }

        // Coverage is the share of counted polls that returned a packet, or 0 when nothing was
        // counted. Example: got 2700 of polled 2900 is 93.1%, above the strict 90% line, so
        // VERIFIED is logged.
        val coverage = if (polled == 0) 0.0 else {
            100.0 * got / polled
        }

        log(String.format(
            "verify,framesDecoded=$offered,packetsRecovered=$got/$polled (%.1f%%)",
            coverage
        ))

        log(
            if (coverage > 90.0) {
                "transcode VERIFIED: the strip survives its own compression"
            } else {
                String.format("transcode WEAK at %.1f%%: consider a more rugged preset", coverage)
            }
        )

        onProgress(1.0)
        log("audio stream (${preset.label}) -> $out")

        // Weak coverage is only logged; the return code stays 0.
        return 0
    } finally {
        // Bottom-up order empties the directory before deleting it.
        frameDir.walkBottomUp().forEach { it.delete() }
    }
}

/**
 * Renders a frame and the older one (or the frame again) side by
 * side on black, with the label centred underneath.
 */
fun renderVoicePair(
    preset: VoicePreset,
    frame: ByteArray,
    previous: ByteArray?,
    width: Int,
    height: Int,
    label: String,
): BufferedImage {
    // Same layout math as runAudioEmbed, but the module is forced to at least 1. A too-small image
    // therefore still renders, with x0 or y0 negative and the symbols clipped at its edges.
    val band = maxOf(16, width / 14)
    val canvas = PrismEncoder.encode(
        ByteArray(preset.frameBytes),
        EncodeOptions(
            1, ecLevel = preset.ec,
            forcedVersion = preset.version, modulePixels = 1
        )
    ).canvasModules

    val module = minOf(
        (width * 0.94).toInt() / (2 * canvas),
        ((height * 0.94).toInt() - band) / canvas,
    ).coerceAtLeast(1)

    val symbolPx = module * canvas
    val x0 = (width - 2 * symbolPx) / 2
    val y0 = (height - symbolPx - band) / 2

    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.BLACK
    g.fillRect(0, 0, width, height)

    // Local helper that uses g, module and y0 from the enclosing scope; each call encodes the
    // bytes at the chosen module size and draws them at x.
    fun draw(bytes: ByteArray, x: Int) {
        val symbol = PrismEncoder.encode(
            bytes, EncodeOptions(
                1, ecLevel = preset.ec,
                forcedVersion = preset.version, modulePixels = module
            )
        ).image

        g.drawImage(symbol.toBufferedImage(), x, y0, null)
    }

    draw(frame, x0)
    // Without an older frame, the current one fills both slots.
    draw(previous ?: frame, x0 + symbolPx)

    g.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
    )
    g.font = Font("SansSerif", Font.BOLD, maxOf((band * 0.55).toInt(), 11))
    g.color = Color(235, 235, 235)

    val fm = g.fontMetrics

    g.drawString(
        label,
        (width - fm.stringWidth(label)) / 2,
        y0 + symbolPx + (band + fm.ascent) / 2 - 2,
    )
    g.dispose()

    return image
}

/**
 * Decode a 30-second segment of the finished video frame by frame,
 * the way a receiver would, and return the percentage of packets
 * recovered. Counting starts with the first packet the jitter buffer
 * releases.
 */
fun verifyVoiceTranscode(
    videoOut: String,
    preset: VoicePreset,
    totalTicks: Int,
    scratch: File,
    log: (String) -> Unit,
    onProgress: (Double) -> Unit,
): Double {
    log("verifying the transcode on a 30 s segment...")

    // Same segment choice as runAudioEmbed: 30 s of ticks, starting one minute in when the video
    // is long enough.
    val segTicks = min(totalTicks, 30_000 / preset.dwellMillis)
    val t0 = if (totalTicks > segTicks + 60_000 / preset.dwellMillis)
        60_000 / preset.dwellMillis else 0

    // A single ffmpeg call grabs segTicks frames from the segment start. -vsync 0 passes frames
    // through without duplicating or dropping them, so each PNG is one stored frame.
    val extract = ProcessBuilder(
        listOf(
            "ffmpeg", "-y", "-v", "error",
            "-ss", String.format(
                Locale.ROOT, "%.3f", t0 * preset.dwellMillis / 1000.0
            ), "-i", videoOut,
            "-frames:v", segTicks.toString(), "-vsync", "0",
            File(scratch, "v%06d.png").path,
        )
    ).redirectErrorStream(true).start()

    // Output is discarded; a failed extract shows up only as missing PNGs.
    extract.inputStream.readBytes()
    extract.waitFor()

    val receiver = VoiceStream.Receiver(preset.jitterPackets)
    val packetsPerTick = preset.packetsPerTick
    var polled = 0
    var got = 0
    var frames = 0
    var started = false

    for (i in 0 until segTicks) {
        // ffmpeg numbers image-sequence output from 1, hence i + 1. These v-names do not clash
        // with the p-frames in a shared scratch directory.
        val png = File(scratch, "v%06d.png".format(i + 1))

        if (png.isFile) {
            val img = ImageIO.read(png)?.toPrismImage()

            if (img != null) {
                for (sighting in PrismDecoder.sight(img, 2)) {
                    runCatching {
                        PrismDecoder.decodeOne(img, sighting).payload
                    }.getOrNull()?.let(VoiceStream::parse)?.let {
                        receiver.offer(it)
                        ++frames
                    }
                }
            }

            png.delete()
        }

        // Same pacing and counting as the embed path: packetsPerTick polls per tick, counted from
        // the first released packet.
        repeat(packetsPerTick) {
            val pkt = receiver.poll()
            if (pkt != null) started = true
            if (started) {
                polled++; if (pkt != null) got++
            }
        }

        // Reports progress in 0..1 of its own; callers map it into their range.
        onProgress(i.toDouble() / segTicks)
    }

    repeat(preset.jitterPackets) {
        val pkt = receiver.poll()
        if (started) {
            polled++; if (pkt != null) got++
        }
    }

    val coverage = if (polled == 0) 0.0 else 100.0 * got / polled

    log(String.format(
        "verify,framesDecoded=$frames,packetsRecovered=$got/$polled (%.1f%%)",
        coverage
    ))

    log(
        if (coverage > 90.0) {
            "transcode VERIFIED: the stream survives its own compression"
        } else {
            String.format("transcode WEAK at %.1f%%: consider a more rugged preset", coverage)
        }
    )

    // Returns the percentage so callers may act on it.
    return coverage
}

/**
 * A 1920x1080 video of the voice stream alone, with the source audio
 * re-encoded as AAC for its track.
 */
fun runAudioVideo(
    audioPath: String,
    output: String?,
    preset: VoicePreset,
    log: (String) -> Unit = ::println,
    onProgress: (Double) -> Unit = {},
): Int {
    val source = File(audioPath)

    if (!source.isFile) {
        log("no such audio: $audioPath")
        return 1
    }

    log("audio,encoding=${preset.label}")

    val packets = encodeVoice(source.path, preset, log) ?: return 1

    log(String.format(
        "audio,packets=${packets.size},seconds=%.1f",
        packets.size * preset.codec.frameMillis / 1000.0
    ))

    val codec = preset.codec
    // Fresh random session id in 0..65535.
    val sender = VoiceStream.Sender(codec, Random().nextInt(65536), preset.windowPackets)
    val packetsPerTick = preset.packetsPerTick

    // Enough ticks to carry every packet, rounded up, plus enough to push windowPackets more
    // through. Example: 1000 packets at 4 per tick with a 23-packet window give 250 + 6 = 256
    // ticks.
    val totalTicks = (packets.size + packetsPerTick - 1) / packetsPerTick +
        (preset.windowPackets + packetsPerTick - 1) / packetsPerTick // drain

    val width = 1920
    val height = 1080
    val frameDir = Files.createTempDirectory("prism-audiocast").toFile()

    try {
        var fed = 0

        for (tick in 0 until totalTicks) {
            for (i in 0 until packetsPerTick) {
                if (fed < packets.size) {
                    sender.offer(packets[fed++])
                } else {
                    // Past the real packets, silence packets drain the window.
                    sender.offer(ByteArray(codec.packetBytes), isSilence = true)
                }
            }

            // Ticks without a frame write no PNG.
            val frame = sender.frame() ?: continue
            val image = renderVoicePair(
                preset, frame, sender.olderFrame(), width, height,
                "LIVE AUDIO  ${preset.label}  ${source.name}",
            )

            ImageIO.write(image, "png", File(frameDir, "p%06d.png".format(tick)))
            if (tick % 16 == 0) onProgress(0.45 * tick / totalTicks)
        }

        // The default output sits beside the source, with .prismcast.mp4 appended to its path.
        val out = output ?: (source.path + ".prismcast.mp4")
        val fps = 1000.0 / preset.dwellMillis

        // The PNGs supply the video and the source supplies the audio, re-encoded to AAC at 128k;
        // -shortest ends the file with the shorter of the two.
        val cmd = listOf(
            "ffmpeg", "-y", "-framerate", format4(fps),
            "-i", File(frameDir, "p%06d.png").path, "-i", source.path,
            "-map", "0:v", "-map", "1:a",
            "-c:v", "libx264", "-crf", "17", "-preset", "medium",
            "-pix_fmt", "yuv420p",
            "-c:a", "aac", "-b:a", "128k", "-shortest",
            out, "-progress", "pipe:1", "-nostats",
        )

        val ff = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val tail = ArrayDeque<String>()

        ff.inputStream.bufferedReader().forEachLine { line ->
            tail.addLast(line); if (tail.size > 16) {
                tail.removeFirst()
            }

            // Progress is scaled against the rendered length, totalTicks dwell periods, into
            // 0.45..0.80.
            if (line.startsWith("out_time_us=")) {
                line.substringAfter('=').toLongOrNull()?.let { us ->
                    val whole = totalTicks * preset.dwellMillis / 1000.0
                    if (whole > 0.0) {
                        onProgress(0.45 + 0.35 * (us / 1e6 / whole).coerceIn(0.0, 1.0))
                    }
                }
            }
        }

        ff.waitFor()

        if (ff.exitValue() != 0) {
            log("ffmpeg failed:\n" + tail.joinToString("\n"))
            return 1
        }

        // Verifies into the same temp directory and maps its 0..1 progress into 0.8..1.0; the
        // coverage only reaches the log.
        verifyVoiceTranscode(out, preset, totalTicks, frameDir, log) { onProgress(0.8 + 0.2 * it) }

        onProgress(1.0)
        log("audio broadcast (${preset.label}) -> $out")

        return 0
    } finally {
        frameDir.walkBottomUp().forEach { it.delete() }
    }
}
