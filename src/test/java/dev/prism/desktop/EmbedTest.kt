package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.Envelope
import dev.prism.core.PrismDecoder
import dev.prism.core.Transfer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.LocalDateTime
import java.util.Locale
import javax.imageio.ImageIO

class EmbedTest {

    private fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
        val out = String(p.inputStream.readBytes())
        assertEquals(0, p.waitFor(), out)
    }

    @Test
    fun `embed writes a video whose strip decodes back to the files`(@TempDir dir: File) {
        val clip = File(dir, "clip.mp4")
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-t", "1", "-pix_fmt", "yuv420p", clip.path)
        val a = File(dir, "a.bin").apply { writeBytes(ByteArray(90) { (it * 37).toByte() }) }
        val b = File(dir, "b.txt").apply { writeText("carried beside the footage\n") }

        // Parallel puts both files in every frame, so one frame reads both back. A decimal comma
        // in the region's numbers must not reach ffmpeg's frame rate.
        assertEquals(0, inLocale(Locale.GERMANY) { runCli(arrayOf("embed", clip.path, a.path, b.path, "--layout", "parallel")) })
        val out = File(dir, "clip.prism.mp4")
        val frame = File(dir, "frame.png")
        ffmpeg("-ss", "0.5", "-i", out.path, "-frames:v", "1", frame.path)

        val image = ImageIO.read(frame).toPrismImage()
        val receiver = Transfer.Receiver()
        for (s in PrismDecoder.sight(image, 2)) receiver.offer(PrismDecoder.decodeOne(image, s).payload)
        val carried = receiver.activeIds().filter(receiver::hasComplete)
            .map { Envelope.open(receiver.assemble(it)) }
            .associate { it.name to it.bytes.toList() }
        assertEquals(mapOf("a.bin" to a.readBytes().toList(), "b.txt" to b.readBytes().toList()), carried)
    }

    @Test
    fun `planEmbed refuses what it cannot carry`() {
        val video = VideoInfo(640, 360, 4.0)
        fun refusal(files: List<File>, strip: Double = 0.33, parallel: Boolean = false) =
            planEmbed(video, files, 1, EcLevel.M, 0, 150, strip, null, "name", parallel, 0)
                .exceptionOrNull()?.message ?: "planned"

        assertEquals("no files to carry", refusal(emptyList()))
        val many = (0..MAX_PARALLEL).map { File("f$it") }
        assertTrue(refusal(many, parallel = true).startsWith("all at once carries at most $MAX_PARALLEL files"))
        // 6 % of 640 is a 38 px strip: not one module of a code fits across it.
        assertTrue(refusal(listOf(File("f")), strip = 0.06).contains("will not fit a 38x360 strip"))
        // Under 32 px on every side and scale, no strip is tried at all.
        assertEquals("nothing fits that strip", refusal(listOf(File("f")), strip = 0.01))
    }

    @Test
    fun `resolveOutputName fills the tokens and keeps the name bare`() {
        val video = File("/videos/clip.mov")
        val files = listOf(File("report.pdf"), File("b.txt"))
        val stamp = LocalDateTime.of(2024, 3, 9, 7, 5)
        fun name(pattern: String, parallel: Boolean = false, version: Int = 8, codes: Int = 2) =
            resolveOutputName(pattern, video, files, parallel, Side.BOTTOM, version, codes, stamp)

        assertEquals("clip.prism.mov", name(DEFAULT_OUTPUT_NAME))
        assertEquals("clip.prism.mov", name("  "))
        assertEquals(
            "report-2-serial-bottom-v8-2code-2024-03-09-0705.mov",
            name("{file}-{count}-{layout}-{side}-{version}-{codes}-{date}-{time}"),
        )
        // Parallel shows one code per file whatever the count asked; 0 is the auto version.
        assertEquals("parallel-vauto-2code.mov", name("{layout}-{version}-{codes}", parallel = true, version = 0, codes = 4))
        // Unknown tokens stay visible, separators become '_', and a dot means an extension is there.
        assertEquals("{vidoe}_x.mov", name("{vidoe}/x"))
        assertEquals("out.v2", name("out.v2"))
    }
}
