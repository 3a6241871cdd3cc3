/*
 * Checks the reading side from end to end. Most tests write a symbol with the encode command into
 * the temp folder, alter or rebuild it as an image (mirrored, a plain ZXing QR code, a shrunken,
 * turned, blurred JPEG, a blank page, two symbols in one frame), then run decode, measure,
 * diagnose, ringcheck, survey or audit through runCaptured and search the printed report. Two
 * tests call the core classes directly: one round-trips every supported ring layout in memory, and
 * one counts the cold and warm reads of a WarmDecoder.
 */
package dev.prism.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.prism.core.Bench
import dev.prism.core.EncodeOptions
import dev.prism.core.PrismDecoder
import dev.prism.core.PrismEncoder
import dev.prism.core.RingLayout
import dev.prism.core.Transfer
import dev.prism.core.WarmDecoder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/** The reading jobs through the command line: decode, measure, diagnose, ringcheck, survey, audit. */
class DecoderTest {
    @TempDir
    lateinit var dir: File

    /** The exit code and everything the command printed, stdout then stderr. */
    private fun run(vararg args: String): Pair<Int, String> =
        runCaptured(*args).let { (code, out, err) -> code to out + err }

    /**
     * Writes the image as a PNG under the given name in the temp folder and returns that file.
     */
    private fun png(image: BufferedImage, name: String) = File(dir, name).also { ImageIO.write(image, "png", it) }

    private fun encoded(text: String, vararg flags: String): File {
        // Every call writes the same code.png, so each new symbol overwrites the last one. Callers
        // use the returned file before encoding again.
        val file = File(dir, "code.png")
        assertEquals(0, run("encode", text, "-o", file.path, *flags).first)
        return file
    }

    private fun assertDecodes(file: File, text: String): String {
        val (code, out) = run("decode", file.path)
        assertEquals(0, code, out)
        // The payload must be the last thing printed. Trailing whitespace is dropped before the
        // comparison.
        assertTrue(out.contains("CRC-32: ok") && out.trimEnd().endsWith(text), out)
        return out
    }

    @Test
    fun `encode then decode gives the payload back at every depth, EC level, grid and pinned version`() {
        // 3 depths times 4 EC levels gives 12 round trips, and each report must echo the depth and
        // the level's letter.
        for (bits in 1..3) for (ec in listOf("L", "M", "Q", "H")) {
            val text = "bits $bits at EC $ec"
            val out = assertDecodes(encoded(text, "-b", "$bits", "-e", ec), text)
            assertTrue(out.contains("($bits per channel)") && out.contains("EC level: ${ec.first()}"), out)
        }
        for (grid in listOf("2x2", "3x4")) {
            val text = "a mosaic of $grid matrices ".repeat(20)
            // "a mosaic of 2x2 matrices " is 25 characters, so the repeat gives 500. Its trailing
            // space is lost when the output is trimmed, so the expected text is trimmed too.
            assertDecodes(encoded(text, "-g", grid, "-s", "4"), text.trimEnd())
        }
        // 53 is 17 + 4 x 9, the standard QR matrix size for version 9.
        assertTrue(assertDecodes(encoded("pinned", "-v", "9"), "pinned").contains("QR version: 9 (matrix 53 modules)"))
    }

    @Test
    fun `every supported ring layout reads back`() {
        // This loop runs in memory through the core encoder and decoder, with no command line and
        // no files.
        for (layout in RingLayout.SUPPORTED) {
            val symbol = PrismEncoder.encode("layout with margin ${layout.margin}", EncodeOptions(layout = layout))
            val result = PrismDecoder.decode(symbol.image)
            assertEquals("layout with margin ${layout.margin}", result.text, "$layout")
        }
    }

    @Test
    fun `a mirror image reads as mirrored and a black and white QR code as plain`() {
        val code = ImageIO.read(encoded("seen in a mirror"))
        val mirror = BufferedImage(code.width, code.height, BufferedImage.TYPE_INT_RGB)
        // A negative width with x at the right edge draws the code flipped left to right.
        mirror.createGraphics().apply { drawImage(code, code.width, 0, -code.width, code.height, null); dispose() }
        assertTrue(assertDecodes(png(mirror, "mirror.png"), "seen in a mirror").contains("Mirrored capture: yes"))

        val matrix = QRCodeWriter().encode("plain old QR", BarcodeFormat.QR_CODE, 300, 300)
        val plain = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // A set bit in the ZXing matrix is a dark module and becomes black (0). All other pixels
        // are white.
        for (y in 0 until 300) for (x in 0 until 300) plain.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        assertTrue(assertDecodes(png(plain, "plain.png"), "plain old QR").contains("Kind: plain QR Code"))
    }

    @Test
    fun `a small, turned, blurred JPEG capture still reads at one bit per channel`() {
        val code = ImageIO.read(encoded("a camera capture of a symbol", "-b", "1"))
        // 4.5 pixels per module, averaged down as a sensor does, turned 3 degrees on a grey surround.
        val small = code.getScaledInstance(code.width * 45 / 100, code.height * 45 / 100, Image.SCALE_AREA_AVERAGING)
        // The 60 extra pixels leave a 30 px grey border on each side, which is where the drawImage
        // below places the shrunken code.
        val size = small.getWidth(null) + 60
        val turned = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        turned.createGraphics().apply {
            color = Color(200, 200, 200)
            fillRect(0, 0, size, size)
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            rotate(Math.toRadians(3.0), size / 2.0, size / 2.0)
            drawImage(small, 30, 30, null)
            dispose()
        }
        // The weights add up to 1.0 (4 x 0.025 + 4 x 0.075 + 0.6), so the blur softens edges
        // without changing overall brightness. EDGE_NO_OP leaves the outer one-pixel ring
        // unfiltered.
        val k = floatArrayOf(0.025f, 0.075f, 0.025f, 0.075f, 0.6f, 0.075f, 0.025f, 0.075f, 0.025f)
        val blurred = ConvolveOp(Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null).filter(turned, null)
        val jpeg = File(dir, "capture.jpg")
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        val param = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = 0.85f }
        // use closes the output stream once the writer has written the single image.
        ImageIO.createImageOutputStream(jpeg).use { writer.output = it; writer.write(null, IIOImage(blurred, null, null), param) }
        assertDecodes(jpeg, "a camera capture of a symbol")
    }

    @Test
    fun `measure reports what a clean capture bears and fails where there is no symbol`() {
        val (code, out) = run("measure", encoded("measure me", "-b", "3").path)
        assertEquals(0, code, out)
        assertTrue(out.contains("supports up to 3 bits per channel"), out)

        val blank = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // A plain white page has no calibration ring, so measure must exit 1 and say so.
        blank.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 200, 200); dispose() }
        val (noCode, message) = run("measure", png(blank, "blank.png").path)
        assertEquals(1, noCode)
        assertTrue(message.contains("No calibration ring could be measured"), message)
    }

    @Test
    fun `diagnose, ringcheck, survey and audit print their reports`() {
        val file = encoded("diagnose this", "-b", "2")
        val (code, diagnosis) = run("diagnose", file.path)
        assertEquals(0, code, diagnosis)
        assertTrue(diagnosis.contains("QR version: 2 (matrix 25 modules)") && diagnosis.contains("Bleed:"), diagnosis)
        // Palette index 1 is drawn white: ideal 1, raw 255, corrected and expected 1.
        assertTrue(diagnosis.lines().any { Regex("""\s+1\s+(1\.000\s+){3}(255\.000\s+){3}.*""").matches(it) }, diagnosis)

        val (ringCode, ring) = run("ringcheck", file.path)
        assertEquals(0, ringCode, ring)
        assertTrue(ring.contains("decodes + header"), ring)

        // Two pages of one transfer side by side in one frame.
        val pages = Transfer.buildPages(ByteArray(300) { it.toByte() }, 120, 0x2b2b)
        val symbols = pages.take(2).map { PrismEncoder.encode(it.payload, EncodeOptions(modulePixels = 6)).image.toBufferedImage() }
        // Worked size: 30 px left margin, 30 px gap, 30 px right margin (90 in all), plus 30 px
        // above and below (60).
        val frame = BufferedImage(symbols.sumOf { it.width } + 90, symbols.maxOf { it.height } + 60, BufferedImage.TYPE_INT_RGB)
        frame.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, frame.width, frame.height)
            drawImage(symbols[0], 30, 30, null)
            drawImage(symbols[1], symbols[0].width + 60, 30, null)
            dispose()
        }
        val (surveyCode, survey) = run("survey", png(frame, "two.png").path)
        assertEquals(0, surveyCode, survey)
        assertTrue(survey.contains("2 symbol(s)"), survey)
        for (page in 0..1) assertTrue(survey.contains("transfer ${0x2b2b} page $page of "), survey)

        // The !! asserts that this bench case renders at a 600 px target.
        val bench = Bench.render(Bench.CASES[3], 600)!!.image.toBufferedImage()
        val (auditCode, audit) = run("audit", png(bench, "bench.png").path)
        assertEquals(0, auditCode, audit)
        assertTrue(!audit.contains("nothing to audit") && audit.contains("Capture quality:"), audit)
    }

    @Test
    fun `a warm decoder reuses the first good read's calibration for later frames`() {
        val warm = WarmDecoder()
        // Four frames at three bits per channel. Only the first should need a full calibration,
        // giving 1 cold read and 3 warm ones.
        val frames = (0 until 4).map { PrismEncoder.encode("frame $it", EncodeOptions(bitsPerChannel = 3)).image }
        for ((i, frame) in frames.withIndex()) assertEquals("frame $i", warm.decode(frame).text)
        assertEquals(1, warm.coldReads)
        assertEquals(3, warm.warmReads)
    }
}
