package dev.prism.desktop

import dev.prism.core.DecodeResult
import dev.prism.core.Envelope
import dev.prism.core.PrismDecoder
import dev.prism.core.Transfer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO

/**
 * The video jobs, run on small generated clips and read back through the decoder from frames
 * ffmpeg takes out of their output. Needs ffmpeg and ffprobe on the PATH.
 */
class VideoJobsTest {
    @TempDir
    lateinit var dir: File

    private fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        assertEquals(0, p.waitFor(), out)
    }

    private fun clip(size: String, rate: Int, seconds: Int, pixels: String = "yuv420p") = File(dir, "clip-$size.mp4").also {
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=$size:rate=$rate", "-t", "$seconds", "-pix_fmt", pixels, it.path)
    }

    /** Every symbol decoded in the frame shown at [seconds]. */
    private fun frameAt(video: File, seconds: Double): List<Pair<Double, DecodeResult>> {
        val png = File(dir, "frame.png")
        ffmpeg("-ss", "$seconds", "-i", video.path, "-frames:v", "1", png.path)
        val image = ImageIO.read(png).toPrismImage()
        return PrismDecoder.sight(image).mapNotNull { s ->
            runCatching { s.centreX to PrismDecoder.decodeOne(image, s) }.getOrNull()
        }
    }

    @Test
    fun `video carries the file as a fountain pair on black for at least 20 s`() {
        val file = File(dir, "note.txt").apply { writeText("carried by the sender video\n".repeat(40)) }
        val out = File(dir, "note.mp4")
        // 20 s at 700 ms a frame is 28.6 frames, which must round up; the frame rate reaches
        // ffmpeg with a decimal point whatever the region.
        assertEquals(0, inLocale(Locale.GERMANY) { runCli(arrayOf("video", file.path, "-o", out.path, "-d", "700")) })
        assertTrue(probeVideo(out.path)!!.duration >= 20.0)
        val rx = Transfer.Receiver()
        for (t in listOf(0.0, 7.5)) {
            val decoded = frameAt(out, t)
            assertEquals(2, decoded.size)
            decoded.forEach { rx.offer(it.second.payload) }
        }
        val opened = Envelope.open(rx.assemble())
        assertEquals("note.txt", opened.name)
        assertArrayEquals(file.readBytes(), opened.bytes)
    }

    @Test
    fun `ladder shows each rung in turn at its own version`() {
        val file = File(dir, "rung.txt").apply { writeText("one page at every rung") }
        val video = clip("1920x1080", 10, 2)
        val out = File(dir, "ladder.mp4")
        assertEquals(0, runCli(arrayOf("ladder", video.path, file.path, "-o", out.path, "-d", "200")))
        // Two seconds at 200 ms a frame give each of the five rungs two frames.
        for ((i, rung) in DEFAULT_LADDER.withIndex()) {
            val (x, decoded) = frameAt(out, 0.4 * i + 0.1).single()
            assertTrue(x > 1920, "rung $i sits at x $x, outside the strip")
            assertEquals(rung.version, decoded.version)
            assertEquals(rung.ec, decoded.ecLevel)
            val rx = Transfer.Receiver().apply { offer(decoded.payload) }
            assertEquals("rung.txt", Envelope.open(rx.assemble()).name)
        }
    }

    @Test
    fun `ladder spreads the footage over the rungs that fit, in an even strip, in any region`() {
        val file = File(dir, "rung.txt").apply { writeText("one page at every rung") }
        // Footage kept at full chroma, so only the strip's own width decides whether x264 takes it.
        val video = clip("1280x720", 10, 2, "yuv444p")
        val out = File(dir, "ladder.mp4")
        // 7 % of 1280 px is an odd 89, too narrow for v16: the four rungs left share 20 frames.
        val args = arrayOf("ladder", video.path, file.path, "-o", out.path, "-d", "100", "--strip", "7")
        assertEquals(0, inLocale(Locale.GERMANY) { runCli(args) })
        assertEquals(1280 + 88, probeVideo(out.path)!!.width)
        // Near the end the strip still shows the last rung's code and label, not the bare shroud.
        val png = File(dir, "last.png")
        ffmpeg("-ss", "1.85", "-i", out.path, "-frames:v", "1", png.path)
        val strip = ImageIO.read(png).let { it.getSubimage(1280, 0, it.width - 1280, it.height) }
        assertTrue((0 until strip.height).any { y -> (0 until strip.width).any { x -> strip.getRGB(x, y) and 0xFF > 128 } })
    }

    /** The reel's twelve parts last 476 s whatever the footage, so this one takes a few minutes. */
    @Test
    fun `reel shows its still parts in the right-hand strip`() {
        val video = clip("640x360", 5, 2)
        val out = File(dir, "reel.mp4")
        assertEquals(0, runCli(arrayOf("reel", video.path, "-o", out.path)))
        assertEquals(640 + 384, probeVideo(out.path)!!.width)
        // Nine paging parts take 440 s; the first still follows for 12 s.
        val (x, decoded) = frameAt(out, 446.0).single()
        assertTrue(x > 640)
        assertEquals(10, decoded.version)
        assertTrue(decoded.text.startsWith("PRISM STILL A"), decoded.text)
    }
}
