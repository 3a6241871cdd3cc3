package dev.prism.desktop

import dev.prism.core.EncodeOptions
import dev.prism.core.PrismEncoder
import dev.prism.core.RingLayout
import dev.prism.core.VoiceStream

/**
 * Live audio over prism-share A/V. A pump thread reads 320-sample (640-byte) pcm blocks from the
 * mic and pipes them through ffmpeg's stdin as raw s16le/8k/mono. ffmpeg encodes them to AMR-NB
 * at 4.75 kbps and streams them back on stdout: six bytes of amr header, then 13-byte frames.
 * Each frame is offered to the Sender as one packet. A Swing timer paints the two newest frames
 * from the Sender side by side as codes, with a caption below.
 *
 * Playing a clip uses the same sender: each timer tick pours the clip's stored packets in, several
 * a tick when the preset asks for it, and when the clip ends silent packets run through the same
 * sender so the receive side sees a silent tail rather than a truncated window.
 */
class AudioLiveWindow(
    private val preset: VoicePreset,
    private val source: AudioSource,
    private val onClosed: () -> Unit,
) {
    private var frame: javax.swing.JFrame? = null
    private var mic: javax.sound.sampled.TargetDataLine? = null
    private var ffmpeg: Process? = null
    private var pump: Thread? = null
    private var timer: javax.swing.Timer? = null

    private val codec = preset.codec
    /**
     * The second argument is a fresh random value in 0..0xFFFF for each window.
     */
    private val sender = VoiceStream.Sender(codec, java.util.Random().nextInt(0x10000),
        preset.windowPackets)
    @Volatile private var current: java.awt.image.BufferedImage? = null
    @Volatile private var previous: java.awt.image.BufferedImage? = null
    @Volatile private var packetsIn = 0

    /**
     * Returns null once audio is under way, otherwise a message saying why it could not start. A
     * mic opened before a failed ffmpeg launch is closed again.
     */
    fun start(): String? {
        // A clip is already packets: no microphone, no ffmpeg, just a timer draining the list.
        if (source is AudioSource.FromFile) {
            javax.swing.SwingUtilities.invokeLater { openWindow() }
            return null
        }
        // The mic path only encodes AMR-NB 4.75; codec2 presets can only stream from files.
        if (codec != VoiceStream.Codec.AMR_NB_4750)
            return "the microphone path only speaks AMR so far; codec2 presets stream from files"
        // 8 kHz, 16-bit signed, mono, little-endian: the same layout ffmpeg is told to expect as
        // s16le at 8000 Hz on one channel.
        val fmt = javax.sound.sampled.AudioFormat(8000f, 16, 1, true, false)
        val info = javax.sound.sampled.DataLine.Info(javax.sound.sampled.TargetDataLine::class.java, fmt)
        if (!javax.sound.sampled.AudioSystem.isLineSupported(info))
            return "no microphone this machine will admit to"
        val line = try {
            (javax.sound.sampled.AudioSystem.getLine(info) as javax.sound.sampled.TargetDataLine).also {
                it.open(fmt, 3200); it.start()   // 3200 bytes = 200 ms of raw pcm
            }
        } catch (e: Exception) { return "microphone refused: ${e.message}" }
        mic = line

        val ff = try {
            ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error",
                "-f", "s16le", "-ar", "8000", "-ac", "1", "-i", "pipe:0",
                "-c:a", "libopencore_amrnb", "-b:a", "4750", "-f", "amr",
                "-flush_packets", "1", "pipe:1").start()
        } catch (e: Exception) { line.close(); return "ffmpeg would not start: ${e.message}" }
        ffmpeg = ff

        val t = Thread {
            // stdout reader: strip the six-byte header, then carve 13-byte frames forever
            val toFf = ff.outputStream
            val reader = Thread {
                val s = ff.inputStream
                val hdr = ByteArray(6); var got = 0
                // read may return fewer bytes than asked, so loop until all six header bytes
                // arrive; end of stream ends the reader.
                while (got < 6) { val n = s.read(hdr, got, 6 - got); if (n < 0) return@Thread; got += n }
                val pkt = ByteArray(13)
                while (!Thread.currentThread().isInterrupted) {
                    var p = 0
                    // Same for each frame. A partial frame left at end of stream is dropped.
                    while (p < 13) { val n = s.read(pkt, p, 13 - p); if (n < 0) return@Thread; p += n }
                    sender.offer(pkt); packetsIn++
                }
            }
            reader.isDaemon = true; reader.start()
            // 320 samples of 2 bytes = 640 bytes, which is 40 ms at 8 kHz.
            val buf = ByteArray(320 * 2)
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val line = mic ?: break
                    val n = line.read(buf, 0, buf.size)
                    if (n <= 0) break
                    // Flushing each block hands it to ffmpeg at once instead of leaving it in the
                    // pipe buffer.
                    toFf.write(buf, 0, n); toFf.flush()
                }
            } catch (_: Exception) {
            } finally {
                // Closing ffmpeg's stdin signals end of input. The reader stops at end of stdout,
                // or at its interrupt check between frames.
                runCatching { toFf.close() }
                reader.interrupt()
            }
        }
        t.isDaemon = true; t.start()
        pump = t
        javax.swing.SwingUtilities.invokeLater { openWindow() }
        return null
    }

    private fun openWindow() {
        val panel = object : javax.swing.JPanel() {
            override fun paintComponent(g: java.awt.Graphics) {
                super.paintComponent(g)
                g.color = java.awt.Color.BLACK; g.fillRect(0, 0, width, height)
                val cur = current ?: return
                // Until a second frame exists, the newest frame fills both halves.
                val prev = previous ?: cur
                val captionBand = 44   // caption band below the codes
                // Two squares side by side, leaving the caption band below. At 1100x640: side =
                // min(550, 596) = 550, x0 = 0, y0 = (640 - 550 - 44) / 2 = 23.
                val side = minOf(width / 2, height - captionBand)
                val x0 = (width - 2 * side) / 2; val y0 = (height - side - captionBand) / 2
                g.drawImage(cur, x0, y0, side, side, null)
                g.drawImage(prev, x0 + side, y0, side, side, null)
                g.color = java.awt.Color(235, 235, 235)
                g.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 22)
                val tag = when (val src = source) {
                    is AudioSource.Mic ->
                        "LIVE  ${preset.label}   mic ${packetsIn / 50}s"
                    is AudioSource.FromFile ->
                        "LIVE  ${preset.label}   ${src.name} ${packetsIn / 50}s${if (src.loop) "  (looping)" else ""}"
                }
                g.drawString(tag, (width - g.fontMetrics.stringWidth(tag)) / 2, y0 + side + 32)
            }
        }
        val f = javax.swing.JFrame("PrismShare - live audio")
        f.defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
        f.contentPane = panel
        f.setSize(1100, 640); f.setLocationRelativeTo(null)
        f.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowClosed(e: java.awt.event.WindowEvent) { stop() }
        })
        f.isVisible = true
        frame = f

        var fileAt = 0
        var flushed = 0      // silence packets offered after a clip ends, capped at one window
        var fileDone = false
        timer = javax.swing.Timer(preset.dwellMillis) {
            val file = source as? AudioSource.FromFile
            if (file != null && !fileDone) {
                // The loop wrap happens inside the repeat, so one tick can straddle the end and
                // the start of the clip.
                repeat(preset.packetsPerTick) {
                    when {
                        fileAt < file.packets.size -> { sender.offer(file.packets[fileAt++]); packetsIn++ }
                        file.loop -> { fileAt = 0; sender.offer(file.packets[fileAt++]); packetsIn++ }
                        else -> {   // clip spent: pad the window with silent packets
                            sender.offer(ByteArray(codec.packetBytes), isSilence = true); flushed++
                        }
                    }
                }
                // Checked once per tick, so up to packetsPerTick - 1 extra silent packets may go
                // past one window. After this the timer only redraws.
                if (!file.loop && flushed >= preset.windowPackets) fileDone = true
            }
            // Nothing new is drawn until the sender has a frame; the last images stay up.
            val bytes = sender.frame() ?: return@Timer
            val older = sender.olderFrame()
            val img = PrismEncoder.encode(bytes,
                EncodeOptions(modulePixels = 1, ecLevel = preset.ec, forcedVersion = preset.version, layout = RingLayout.THICK)).image.toBufferedImage()
            val prevImg = older?.let {
                PrismEncoder.encode(it,
                    EncodeOptions(modulePixels = 1, ecLevel = preset.ec, forcedVersion = preset.version, layout = RingLayout.THICK)).image.toBufferedImage()
            } ?: img
            previous = prevImg; current = img
            panel.repaint()
        }.also { it.start() }
    }

    fun stop() {
        timer?.stop()
        pump?.interrupt()
        // Stopping and closing the mic ends a blocked read, so the pump reaches its finally and
        // closes ffmpeg's stdin.
        runCatching { mic?.stop(); mic?.close() }
        runCatching { ffmpeg?.destroy() }
        frame?.let { javax.swing.SwingUtilities.invokeLater { it.dispose() } }
        frame = null; onClosed()
    }
}
