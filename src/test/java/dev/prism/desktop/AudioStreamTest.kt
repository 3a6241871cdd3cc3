package dev.prism.desktop

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

class AudioStreamTest {
    @TempDir
    lateinit var dir: File

    /** A frame of [size] bytes whose header byte names [mode], the rest filled with [fill]. */
    private fun frame(mode: Int, size: Int, fill: Int) =
        ByteArray(size) { if (it == 0) (mode shl 3 or 4).toByte() else fill.toByte() }

    @Test
    fun `amrPackets keeps only whole 4_75 kbps frames`() {
        val magic = "#!AMR\n".toByteArray()
        val a = frame(0, 13, 1)
        val b = frame(0, 13, 2)
        // A 5.15 kbps frame, a no-data frame, then a 4.75 frame cut short by the end of the file.
        val body = a + frame(1, 14, 3) + frame(15, 1, 0) + b + frame(0, 13, 4).copyOf(7)

        for (bytes in listOf(magic + body, body)) {
            val packets = amrPackets(bytes)
            assertEquals(2, packets.size)
            assertArrayEquals(a, packets[0])
            assertArrayEquals(b, packets[1])
        }
    }

    @Test
    fun `audiocast writes a video that verifies`() {
        val tone = File(dir, "tone.wav")
        val ff = ProcessBuilder(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
            tone.path,
        ).redirectErrorStream(true).start()
        val ffOut = ff.inputStream.bufferedReader().readText()
        assertEquals(0, ff.waitFor(), ffOut)

        val out = ByteArrayOutputStream()
        val oldOut = System.out
        System.setOut(PrintStream(out, true))
        val code = try {
            // The frame rate and the verifying seek reach ffmpeg with a decimal point whatever
            // the region.
            inLocale(Locale.GERMANY) { runCli(arrayOf("audiocast", tone.path)) }
        } finally {
            System.setOut(oldOut)
        }

        val log = out.toString()
        assertEquals(0, code, log)
        assertTrue(log.contains("audio,encoding=Steady"), log)
        assertTrue(log.contains("transcode VERIFIED"), log)
        assertTrue(File(dir, "tone.wav.prismcast.mp4").length() > 0, log)

        // The Codec2 preset through stubs/wsl.exe, which needs a temp folder named from a drive
        // letter, so it runs in a JVM of its own started in [dir].
        File(dir, "C:/tmp").mkdirs()
        Files.createSymbolicLink(File(dir, "C_").toPath(), Path.of("C:"))
        val java = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Djava.io.tmpdir=C_/tmp",
            "-cp", System.getProperty("java.class.path"), "dev.prism.desktop.MainKt",
            "audiocast", tone.path, "--preset", "long", "-o", "long.mp4",
        ).directory(dir).redirectErrorStream(true)
        java.environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
        val longLog = java.start().inputStream.bufferedReader().readText()
        // Two seconds of 40 ms frames, with no packet made of c2enc's file header.
        assertTrue(longLog.contains("audio,packets=50,") && longLog.contains("transcode VERIFIED"), longLog)
    }

    @Test
    fun `audioembed lays the soundtrack beside the footage and verifies it`() {
        val clip = File(dir, "clip.mp4")
        val ff = ProcessBuilder(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=10",
            "-f", "lavfi", "-i", "sine=frequency=300:duration=3", "-t", "3", "-pix_fmt", "yuv420p", clip.path,
        ).redirectErrorStream(true).start()
        val ffOut = ff.inputStream.bufferedReader().readText()
        assertEquals(0, ff.waitFor(), ffOut)

        // A comma-decimal region, whose numbers must not reach ffmpeg's frame rate or seeks.
        val (code, log, _) = inLocale(Locale.GERMANY) { runCaptured("audioembed", clip.path) }
        assertEquals(0, code, log)
        assertTrue(log.contains("transcode VERIFIED"), log)
        assertTrue(File(dir, "clip.voice.mp4").length() > 0, log)
    }
}
