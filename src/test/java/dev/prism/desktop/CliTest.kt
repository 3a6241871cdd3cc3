/*
 * Shares two helpers with the other test classes and checks the command line from outside.
 * runCaptured swaps the process-wide System.out and System.err for in-memory buffers around one
 * runCli call, and inLocale swaps the JVM default Locale around a block. Both restore the old
 * value in finally, so a failing command cannot leave later tests printing into a dead buffer or
 * running under the wrong region. CliTest then checks exit codes and the printed text for encode,
 * help, bad arguments and the audio presets, and checks Flags directly.
 */
package dev.prism.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Locale
import javax.imageio.ImageIO

/** Runs the command line as main does, returning the exit code and what it printed to stdout and stderr. */
internal fun runCaptured(vararg args: String): Triple<Int, String, String> {
    // The PrintStreams below flush automatically, so printed lines reach these byte buffers before
    // they are read.
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val oldOut = System.out
    val oldErr = System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        // The buffers are read here, before finally puts the real streams back, so the strings
        // hold everything runCli printed.
        val code = runCli(arrayOf(*args))
        return Triple(code, out.toString(), err.toString())
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
}

/** Runs [block] with [locale] as the default, as on a machine set to that region. */
internal fun <T> inLocale(locale: Locale, block: () -> T): T {
    val old = Locale.getDefault()
    // The default Locale is JVM-wide, so code on other threads running during the block sees it
    // too.
    Locale.setDefault(locale)
    try {
        return block()
    } finally {
        Locale.setDefault(old)
    }
}

class CliTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `encode writes a PNG of the symbol`() {
        val png = File(dir, "hi.png")
        // The assertion below expects the image width to be a positive multiple of the -s value,
        // here 4.
        val (code, out, _) = runCaptured("encode", "hi", "-o", png.path, "-s", "4")
        assertEquals(0, code)
        assertTrue(out.contains("Wrote ${png.path}"), out)
        val image = ImageIO.read(png)
        assertTrue(image.width > 0 && image.width % 4 == 0, "${image.width}")
    }

    @Test
    fun `help prints the usage`() {
        val (code, out, _) = runCaptured("help")
        assertEquals(0, code)
        assertTrue(out.contains("Usage:") && out.contains("prism encode"), out)
    }

    @Test
    fun `bad arguments print their message and exit 1`() {
        // Each pair is the arguments and a fragment expected somewhere in stderr, not the whole
        // message. The last path is inside the temp folder and does not exist, so it is not taken
        // as a bare file to send.
        val cases = listOf(
            listOf("encode", "x", "-b", "7") to "-b must be 1, 2 or 3, got 7",
            listOf("encode") to "encode needs some text",
            listOf("encode", "two", "words") to "quote it",
            listOf("encode", "x", "-s", "65") to "-s must be 1..64",
            listOf("encode", "x", "-v", "1") to "Prism starts at version 2",
            listOf("encode", "x", "-g", "5x1") to "-g must look like",
            listOf("encode", "x", "-e", "Z") to "-e must be L, M, Q or H",
            listOf("encode", "x", "-b") to "-b needs a value",
            listOf("encode", "x", "-b", "two") to "-b must be a number, got two",
            listOf("encode", "@" + File(dir, "missing.bin").path) to "no such file",
            listOf("embed") to "embed needs a video",
            listOf("embed", "clip.mp4") to "embed needs at least one file to carry",
            listOf("embed", "clip.mp4", "a.bin", "--layout", "grid") to "--layout must be serial or parallel",
            listOf("embed", "clip.mp4", "a.bin", "--codes", "5") to "--codes must be auto or 1..4",
            listOf("embed", "clip.mp4", "a.bin", "--loop", "31") to "--loop must be auto, once or 1..30",
            listOf("send", "f", "-v", "1") to "-v must be 2..40",
            listOf("ladder", "clip.mp4") to "ladder needs a file to carry, or --hard",
            listOf("audiocast", "talk.wav", "--preset", "rugged") to "--preset must be one of steady/",
            listOf(File(dir, "not-a-command").path) to "Unknown command",
        )
        for ((args, message) in cases) {
            val (code, _, err) = runCaptured(*args.toTypedArray())
            assertEquals(1, code, "$args")
            assertTrue(err.contains(message), "$args printed: $err")
        }
    }

    @Test
    fun `audio commands take the first preset when none is named`() {
        for (command in listOf("audiocast", "audioembed")) {
            // The missing file makes each command fail after option parsing: stderr must not
            // complain about --preset, and the missing file is reported on stdout.
            val (_, out, err) = runCaptured(command, File(dir, "missing.wav").path)
            assertTrue(!err.contains("--preset"), err)
            assertTrue(out.contains("no such"), "$command printed: $out")
        }
    }

    @Test
    fun `flags take their values and leave the rest positional`() {
        // Expected result: -n takes 3, the first -o takes -dash even though it starts with a dash,
        // the second -o replaces it with last, and in.png and --hard stay positional. A flag that
        // is absent, such as -d, falls back to the default it is asked with.
        val flags = Flags(listOf("in.png", "-n", "3", "-o", "-dash", "--hard", "-o", "last"))
        assertEquals(listOf("in.png", "--hard"), flags.positional)
        assertEquals(3, flags.int("-n", 2))
        assertEquals("last", flags.string("-o"))
        assertEquals(150, flags.int("-d", 150))
    }
}
