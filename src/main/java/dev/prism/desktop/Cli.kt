/*
 * Parses the command-line arguments and dispatches on the first one to a subcommand, returning a
 * process exit code. Each branch reads its options through Flags, checks ranges and throws
 * UsageException or InputException on bad input, then calls an encode, decode, display or video
 * routine. runCli turns every failure into a message on standard error and EXIT_FAIL. encode,
 * decode and measure have their own helper functions. readImage and parseEc are shared by several
 * commands.
 */
package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.PrismDecodeException
import dev.prism.core.PrismDecoder
import dev.prism.core.PrismEncodeException
import dev.prism.core.PrismEncoder
import dev.prism.core.PrismImage
import dev.prism.core.Transfer

import java.io.File
import java.io.IOException
import java.util.Locale

import javax.imageio.ImageIO

/**
 * The value runCli returns when a command completes. Branches that call out to a runner return
 * that runner's own code instead.
 */
private const val EXIT_OK = 0
/**
 * Every caught failure maps to this value, as does decode with a bad CRC and an unrecognised
 * command.
 */
private const val EXIT_FAIL = 1
/**
 * The upper bound for encode's -s flag. The error text on the -s check repeats the same 64, so
 * both must change together.
 */
private const val MAX_MODULE_PIXELS = 64

/** The command-line front end: argument handling and entry points. */

private val USAGE = """
  PrismShare, PS Codes: colour codes that stack several QR planes into one symbol.

  Usage:
    prism                              start the desktop app
    prism encode <text|@file> [flags]  write a PS Code PNG
    prism decode <image> [-o out.bin]  read a PS Code
    prism measure <image>              report what the capture will bear
prism bench [-d <ms>]              display the density sweep full screen, for a phone to read
prism send < file> [-b -e -v -d --size]  animate a file as a fountain page sequence for a phone to read
prism embed <video> <file...> [flags]   put file transfers beside a video; several files ride as spans
prism audiocast <audio> [-o out] [--preset steady|standard|dense|long]
                                        an audio-only broadcast video: the pair on black IS the picture
prism audioembed <video> [-o out] [--preset steady|standard|dense|long]
                                        bake the video's own soundtrack into a live-audio strip beside it
prism ladder <video> [file] [flags]     a file at every robustness rung, labelled, for compression tests
                                        --hard: dual-code pairs, v20..v6, self-generated per-rung files
prism video < file> [-o out.mp4]    a sender video from nothing: the fountain pair on black, ready to share
(encode also takes -g <RxC>, e.g. -g 3x4: tile a grid of matrices for high resolution still captures)
    prism help                         this text

  embed flags:
    -o < file>       output video, default <video>.prism.<ext>
    -b -e -v -d     as for send; -v defaults to auto, chosen with the code
                    count to carry the most bytes per frame
    --strip <pct>   strip width as a share of the video's width, default 33
    --shroud <0..100>  strip surround, black to white, default 0
    --label <mode>  name (default), numbered ("2/3 name"), or none
    --layout <mode> serial (default): one file at a time, biggest modules
                    parallel: all files at once in a grid, up to 4, smaller modules
    --side <edge>   auto (default): the edge that fits the most; or right,
                    left, top, bottom to pin it
    --upscale on|off  on (default): enlarge small FOOTAGE until a pair of
                    codes survives chroma subsampling; codes stay native
    --loop <n>      auto (default): loop footage until every file fits once;
                    once: keep the video's own length, files may be cut short;
                    2..30: rotate the whole SET of files that many times, with
                    fresh repair pages on later turns
    --codes <auto|1..4>  codes on screen at once for ONE file, the video's
                    version of the sender's pair. auto (default) fits as many
                    as survive chroma subsampling

  encode flags:
    -o < file>   output PNG, default prism.png
    -b <1|2|3>  bits per colour channel, default 2 (3, 6 or 9 bits per module)
    -e <L|M|Q|H>  error correction level, default M
    -s <px>     pixels per module, default 10
    -v <2..40>  pin the QR version instead of picking the smallest that fits

  Examples:
    prism encode "https://example.org" -o link.png -b 3
    prism encode @payload.bin -e H -s 6
    prism decode link.png -o payload.bin
    prism measure photo.jpg
""".trimIndent()

/**
 * The when is the value of the try, so each branch must end in an Int exit code. The catch clauses
 * run from the most specific exception to Throwable, which keeps the general handler last. args
 * must hold at least one element: with none, args[0] throws, and only the Throwable clause reports
 * it.
 */
fun runCli(args: Array<String>): Int = try {
    val command = args[0].lowercase()
    val commandArgs = args.drop(1)
    when (command) {
        "encode" -> encodeCommand(commandArgs)
        "decode" -> decodeCommand(commandArgs)
        "measure" -> measureCommand(commandArgs)
        "bench" -> {
            // -d defaults to 2500 ms per frame. -c defaults to -1 and is passed through unchanged.
            val flags = Flags(commandArgs)
            runBenchDisplay(flags.int("-d", 2500), flags.int("-c", -1))
        }
        "send" -> {
            val flags = Flags(commandArgs)
            val file = flags.positional.firstOrNull()
                ?: throw UsageException("send needs a file path")
            // send defaults to 1 bit per channel, while encode defaults to 2.
            val bits = flags.int("-b", 1)
            if (bits !in 1..3) throw UsageException("-b must be 1, 2 or 3, got $bits")
            // 0 is kept as its own value outside 2..40. The error text says it sizes the code from
            // the panel.
            val version = flags.int("-v", 0)
            if (version != 0 && version !in 2..40) {
                throw UsageException("-v must be 2..40, or 0 to size from the panel")
            }
            runSendDisplay(
                file,
                bits,
                parseEc(flags.string("-e") ?: "M"),
                version,
                flags.int("-d", 150),
                flags.int("--size", 100),
            )
        }
        "embed" -> {
            val flags = Flags(commandArgs)
            val video = flags.positional.getOrNull(0)
                ?: throw UsageException("embed needs a video and at least one file to carry")
            // Every positional after the video is a file to carry, in the order given. At least
            // one is required.
            val payload = flags.positional.drop(1)
            if (payload.isEmpty()) throw UsageException("embed needs at least one file to carry after the video")
            val out = flags.string("-o")
            val bits = flags.int("-b", 1)
            val ec = parseEc(flags.string("-e") ?: "M")
            // 0 stands for automatic choice, matching the -v error text.
            val fixedVersion = flags.int("-v", 0)
            if (fixedVersion != 0 && fixedVersion !in 2..40) {
                throw UsageException("-v must be 2..40, or 0 for auto")
            }
            val frameMs = flags.int("-d", 150)
            // The percentage is divided by 100.0 so the result is a fraction without integer
            // truncation: 33 becomes 0.33.
            val strip = flags.int("--strip", 33) / 100.0
            val shroud = flags.int("--shroud", 0)
            val label = flags.string("--label") ?: "name"
            val parallel = when (val layout = flags.string("--layout") ?: "serial") {
                "parallel" -> true
                "serial" -> false
                else -> throw UsageException("--layout must be serial or parallel, got $layout")
            }
            val side = flags.string("--side") ?: "auto"
            // null means the edge is left to runEmbed. A named edge that Side.parse rejects is a
            // usage error that lists the accepted names.
            val chosenSide =
                if (side == "auto") null
                else Side.parse(side) ?: throw UsageException(
                    "--side must be auto or one of ${Side.names.joinToString("/")}, got $side",
                )
            val codesArg = flags.string("--codes") ?: "auto"
            // auto maps to 0, which sits outside the accepted 1..4. That lets the callee tell it
            // apart from a pinned count. "5" or "two" fail with a usage error.
            val codes = if (codesArg == "auto") 0
            else codesArg.toIntOrNull()?.takeIf { it in 1..4 }
                ?: throw UsageException("--codes must be auto or 1..4, got $codesArg")
            val upscale = when (val upscaleArg = flags.string("--upscale") ?: "on") {
                "on" -> true
                "off" -> false
                else -> throw UsageException("--upscale must be on or off, got $upscaleArg")
            }
            // auto/on map to 0 and once/off map to 1. A number is accepted from 1 up to MAX_LOOPS,
            // so "1" gives the same value as once.
            val loop = when (val loopArg = flags.string("--loop") ?: "auto") {
                "auto", "on" -> 0
                "once", "off" -> 1
                else -> loopArg.toIntOrNull()?.takeIf { it in 1..MAX_LOOPS }
                    ?: throw UsageException("--loop must be auto, once or 1..30, got $loopArg")
            }
            // Every embed option has been validated by this point. runEmbed's result becomes the
            // exit code.
            runEmbed(video, payload, out, bits, ec, fixedVersion, frameMs, strip, shroud, label, parallel, chosenSide, codes, upscale, loop)
        }
        "video" -> {
            val flags = Flags(commandArgs)
            val path = flags.positional.firstOrNull()
                ?: throw UsageException("video needs a file to carry")
            // The whole file is read into memory before the video is generated.
            val file = File(path)
            if (!file.isFile) throw InputException("no such file: $path")
            // With no -o, the output sits next to the input with ".prism.mp4" appended, e.g.
            // "notes.txt" becomes "notes.txt.prism.mp4". -v defaults to 10 here, where send and
            // embed default to 0.
            runGenerateVideo(
                file.name,
                file.readBytes(),
                flags.string("-o") ?: "${file.path}.prism.mp4",
                flags.int("-b", 1),
                parseEc(flags.string("-e") ?: "M"),
                flags.int("-v", 10),
                flags.int("-d", 150),
            )
        }
        "ladder" -> {
            // A file at every robustness rung, labelled, for compression tests.
            // Give a payload file to carry it, or --hard to self-generate the
            // per-rung files; --hard also defaults to two codes, a wider strip
            // and two loops.
            val flags = Flags(commandArgs)
            val video = flags.positional.getOrNull(0) ?: throw UsageException("ladder needs a video")
            // --hard is looked for in the raw argument list rather than through Flags. A second
            // positional is then optional.
            val hard = commandArgs.contains("--hard")
            val payload = flags.positional.getOrNull(1)
            if (payload == null && !hard)
                throw UsageException("ladder needs a file to carry, or --hard to self-generate per-rung files")
            // --hard changes four defaults together: strip 60% instead of 45%, two codes instead
            // of one, two footage loops instead of one, and the hard ladder. Unlike embed, --side
            // has no auto: it defaults to right, and an unknown edge is a usage error.
            runLadder(
                video,
                payload,
                flags.string("-o"),
                flags.int("-d", 150),
                flags.int("--strip", if (hard) 60 else 45) / 100.0,
                Side.parse(flags.string("--side") ?: "right")
                    ?: throw UsageException("--side must be one of ${Side.names.joinToString("/")}"),
                flags.int("--shroud", 0),
                if (hard) HARD_LADDER else DEFAULT_LADDER,
                flags.int("--codes", if (hard) 2 else 1),
                autoFill = hard,
                footageLoops = flags.int("--loop", if (hard) 2 else 1),
            )
        }
        "audioembed" -> {
            // The video's own soundtrack, baked into a live-audio strip beside it.
            val flags = Flags(commandArgs)
            val video = flags.positional.getOrNull(0) ?: throw UsageException("audioembed needs a video whose soundtrack to carry")
            // The default preset is the first entry of VOICE_PRESETS. A given name must equal a
            // key exactly, since find compares with ==.
            val presetName = flags.string("--preset") ?: VOICE_PRESETS.first().key
            val preset = VOICE_PRESETS.find { it.key == presetName }
                ?: throw UsageException("--preset must be one of ${VOICE_PRESETS.joinToString("/") { it.key }}")
            runAudioEmbed(video, flags.string("-o"), preset)
        }
        "audiocast" -> {
            // An AUDIO-ONLY broadcast video: the pair on BLACK IS the picture.
            val flags = Flags(commandArgs)
            val source = flags.positional.getOrNull(0) ?: throw UsageException("audiocast needs an audio file to broadcast")
            // Preset handling matches audioembed: the first entry is the default, and names are
            // matched exactly.
            val presetName = flags.string("--preset") ?: VOICE_PRESETS.first().key
            val preset = VOICE_PRESETS.find { it.key == presetName }
                ?: throw UsageException("--preset must be one of ${VOICE_PRESETS.joinToString("/") { it.key }}")
            runAudioVideo(source, flags.string("-o"), preset)
        }
        "diagnose" -> {
            val flags = Flags(commandArgs)
            val path = flags.positional.firstOrNull() ?: throw UsageException("diagnose needs an image path")
            // The report text is printed as returned. The command reports and exits 0 rather than
            // failing.
            print(diagnoseReport(readImage(path)))
            EXIT_OK
        }
        "survey" -> {
            // List every symbol sighted in a frame: where it sits, how sharp
            // it is, and which transfer page, if any, it decodes to.
            val flags = Flags(commandArgs)
            val path = flags.positional.firstOrNull() ?: throw UsageException("survey needs an image path")
            val image = readImage(path)
            // -n defaults to 2 and is passed straight to sight.
            val sightings = PrismDecoder.sight(image, flags.int("-n", 2))
            println("frame ${image.width}x${image.height}, ${sightings.size} symbol(s)")
            for ((i, sighting) in sightings.withIndex()) {
                // The symbol's height as a share of the frame's shorter side. A symbol spanning
                // rows 100 to 400 in a 1920x1080 frame gives 300/1080 ≈ 0.28, printed as "28%".
                val frac = (sighting.bottom - sighting.top).toDouble() / minOf(image.width, image.height)
                // Each sighting is decoded on its own, and any exception becomes text. One
                // unreadable symbol does not stop the listing of the rest.
                val page = try {
                    val bytes = PrismDecoder.decodeOne(image, sighting).payload
                    val id = Transfer.pageTransferId(bytes)
                    if (id == null) "decoded, not a transfer page"
                    else "transfer $id page ${Transfer.pageIndex(bytes)} of ${Transfer.pageCount(bytes)}"
                } catch (e: Exception) {
                    "did not decode: ${e.message}"
                }
                // The version comes from the QR size rule, side = 17 + 4 × version. A 57-module
                // matrix prints as v10.
                println(
                    "  [$i] v${(sighting.matrixModules - 17) / 4} " +
                        "${"%.2f".format(sighting.pixelsPerModule)} px/module, " +
                        "centre ${sighting.centreX.toInt()},${sighting.centreY.toInt()}, " +
                        "sharpness ${"%.1f".format(sighting.sharpness)}, " +
                        "${"%.0f".format(frac * 100)}% of the short edge, $page",
                )
            }
            EXIT_OK
        }
        "ringcheck" -> {
            // Measure the ring at every scale before reporting on it.
            val flags = Flags(commandArgs)
            val path = flags.positional.firstOrNull() ?: throw UsageException("ringcheck needs an image path")
            // This sets shared decoder state before the report runs. The flag stays set for the
            // rest of the process.
            PrismDecoder.measureRingAtEveryScale = true
            print(PrismDecoder.ringReport(readImage(path)))
            EXIT_OK
        }
        "audit" -> {
            val flags = Flags(commandArgs)
            val path = flags.positional.firstOrNull() ?: throw UsageException("audit needs an image path")
            val image = readImage(path)
            print(PrismDecoder.audit(image))
            // The audit always prints. Quality is appended only when a full decode succeeds, and a
            // failed decode adds nothing and does not change the exit code.
            runCatching { PrismDecoder.decode(image).quality }
                .getOrNull()
                ?.let { print(describeQuality(it)) }
            EXIT_OK
        }
        "show" -> {
            // Display an image full screen.
            val flags = Flags(commandArgs)
            val path = flags.positional.firstOrNull() ?: throw UsageException("show needs an image path")
            // The display routine's return value is this branch's exit code.
            showImageFullScreen(path)
        }
        "reel" -> {
            val flags = Flags(commandArgs)
            val path = flags.positional.getOrNull(0) ?: throw UsageException("reel needs a video")
            runReel(path, flags.string("-o"))
        }
        "-h", "--help", "help" -> {
            println(USAGE)
            EXIT_OK
        }
        else -> {
            // A first argument that is no known command but names an existing file acts as a
            // shortcut for send. It uses 1 bit per channel, EC level M, version 12 and 150 ms
            // frames, and leaves out the size argument.
            val file = File(args[0])
            if (file.isFile) {
                runSendDisplay(file.path, 1, EcLevel.M, 12, 150)
            } else {
                System.err.println("Unknown command: ${args[0]}")
                System.err.println(USAGE)
                EXIT_FAIL
            }
        }
    }
} catch (e: UsageException) {
    // Usage errors repeat the full help text. Input errors below print only their message.
    System.err.println(e.message)
    System.err.println(USAGE)
    EXIT_FAIL
} catch (e: InputException) {
    System.err.println(e.message)
    EXIT_FAIL
} catch (e: PrismEncodeException) {
    System.err.println("Encode failed: ${e.message}")
    EXIT_FAIL
} catch (e: PrismDecodeException) {
    // describeFailure's text is trimmed of trailing whitespace because println adds its own line
    // end.
    System.err.println(describeFailure(e).trimEnd())
    EXIT_FAIL
} catch (e: IOException) {
    System.err.println("I/O error: ${e.message}")
    EXIT_FAIL
} catch (e: Throwable) {
    // Never die silently: anything else still reports and exits non-zero.
    System.err.println("Prism failed: ${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}")
    // Reached for anything not matched above, including errors thrown by the runners. Its message
    // names the exception class, followed by ": message" when one exists.
    EXIT_FAIL
}

/**
 * Validates every encode flag before reading the payload. Bad options therefore fail without
 * touching the input file or writing output. After writing the PNG, it prints the chosen version,
 * canvas, planes and the share of capacity used.
 */
private fun encodeCommand(args: List<String>): Int {
    val flags = Flags(args)
    val source = flags.positional.firstOrNull()
        ?: throw UsageException("encode needs some text, or @path to read bytes from a file")
    // Any second positional is refused, so unquoted text split by the shell is caught rather than
    // silently cut.
    if (flags.positional.size > 1) {
        throw UsageException("encode takes one payload argument; quote it if it contains spaces")
    }
    val outPath = flags.string("-o") ?: "prism.png"
    val bits = flags.int("-b", 2)
    if (bits !in 1..3) throw UsageException("-b must be 1, 2 or 3, got $bits")
    val ecLevel = parseEc(flags.string("-e") ?: "M")
    val modulePx = flags.int("-s", 10)
    if (modulePx !in 1..MAX_MODULE_PIXELS) throw UsageException("-s must be 1..64, got $modulePx")
    val versionArg = flags.string("-v")
    // null leaves the version to the encoder. Version 1 is refused even though it parses as a
    // number.
    val version = if (versionArg != null) {
        val v = versionArg.toIntOrNull() ?: throw UsageException("-v must be a number, got $versionArg")
        if (v !in 2..40) {
            throw UsageException("-v must be 2..40, got $v (Prism starts at version 2)")
        }
        v
    } else {
        null
    }
    val gridArg = flags.string("-g")
    val (gridRows, gridCols) = if (gridArg != null) {
        // Matching is case-insensitive: "3X4" becomes ["3", "4"], giving 3 rows and 4 columns.
        // "3x" leaves the column null and is refused. Without -g the result is a single 1x1
        // matrix.
        val parts = gridArg.lowercase().split("x")
        val r = parts.getOrNull(0)?.toIntOrNull()
        val c = parts.getOrNull(1)?.toIntOrNull()
        if (r == null || c == null || r !in 1..4 || c !in 1..4)
            throw UsageException("-g must look like 2x2 or 3x4, each side 1..4, got $gridArg")
        r to c
    } else 1 to 1

    val options = EncodeOptions(
        bitsPerChannel = bits,
        ecLevel = ecLevel,
        forcedVersion = version,
        modulePixels = modulePx,
        mosaicRows = gridRows,
        mosaicCols = gridCols,
    )

    // A leading '@' means a path whose raw bytes are the payload, as in "@payload.bin". Any other
    // argument is encoded as its UTF-8 bytes.
    val payload = if (source.startsWith("@")) {
        val file = File(source.substring(1))
        if (!file.isFile) throw InputException("no such file: ${file.path}")
        file.readBytes()
    } else {
        source.toByteArray(Charsets.UTF_8)
    }

    val encoded = PrismEncoder.encode(payload, options)
    val outFile = File(outPath)
    // absoluteFile gives a bare name such as "prism.png" a real parent directory to create. The
    // safe call covers a path with no parent.
    outFile.absoluteFile.parentFile?.mkdirs()
    // ImageIO.write returns false, rather than throwing, when no writer handles the format. That
    // is turned into an IOException so the I/O handler reports it.
    if (!ImageIO.write(encoded.image.toBufferedImage(), "png", outFile)) {
        throw IOException("no PNG writer available")
    }

    val isMosaicOut = encoded.matrixCount > 1
    // Capacity is computed from the values the encoder actually used, which can differ from the
    // requested options when the version was auto-picked.
    val maxPayload = PrismEncoder.maxPayloadBytes(
        encoded.version,
        encoded.ecLevel,
        encoded.bitsPerChannel,
        encoded.mosaicRows,
        encoded.mosaicCols,
    )
    // Guards against division by zero. 500 bytes of a 2000-byte capacity prints "25.0 %".
    // Locale.ROOT keeps the decimal point a dot whatever the system locale.
    val usedPct = if (maxPayload == 0) 0.0 else 100.0 * payload.size / maxPayload
    println("Wrote ${outFile.path}")
    println("  QR version:      ${encoded.version} (matrix ${encoded.matrixModules} modules, canvas " +
        "${encoded.canvasWidth}x${encoded.canvasHeight} modules" +
        (if (isMosaicOut) ", ${encoded.mosaicRows}x${encoded.mosaicCols} grid" else "") +
        ")")
    println("  Image:           ${encoded.image.width} x ${encoded.image.height} px at ${encoded.modulePixels} px per module")
    println("  Bits per module: ${encoded.bitsPerModule} (${encoded.bitsPerChannel} per channel), EC level ${encoded.ecLevel}")
    println("  Planes:          ${encoded.planeCount} at ${encoded.sliceBytes} bytes each")
    println("  Payload:         ${payload.size} of $maxPayload bytes (${"%.1f".format(Locale.ROOT, usedPct)} % of capacity)")
    return EXIT_OK
}

/**
 * Decodes one image, prints the result, and with -o writes the payload bytes to that file. The
 * write happens before the CRC check decides the exit code, so a payload with a failed CRC is
 * still saved but the command exits 1.
 */
private fun decodeCommand(args: List<String>): Int {
    val flags = Flags(args)
    val path = flags.positional.firstOrNull() ?: throw UsageException("decode needs an image path")
    val result = PrismDecoder.decode(readImage(path))
    print(describeResult(result))
    flags.string("-o")?.let { outPath ->
        val outFile = File(outPath)
        outFile.absoluteFile.parentFile?.mkdirs()
        outFile.writeBytes(result.payload)
        println("Wrote ${result.payload.size} payload bytes to ${outFile.path}")
    }
    return if (result.crcOk) EXIT_OK else EXIT_FAIL
}

/**
 * A decode exception from measure is turned into a null quality plus its message. The caller then
 * prints advice about the calibration ring and exits 1 instead of going through runCli's
 * decode-failure handler.
 */
private fun measureCommand(args: List<String>): Int {
    val flags = Flags(args)
    val path = flags.positional.firstOrNull() ?: throw UsageException("measure needs an image path")
    val image = readImage(path)
    var reason: String? = null
    val quality = try {
        PrismDecoder.measure(image)
    } catch (e: PrismDecodeException) {
        reason = e.message
        null
    }
    if (quality == null) {
        System.err.println("No calibration ring could be measured in $path" + (reason?.let { ": $it" } ?: "."))
        System.err.println("The ring is the coloured border of the symbol, and it has to be wholly in frame and in focus.")
        return EXIT_FAIL
    }
    print(describeQuality(quality))
    return EXIT_OK
}

/**
 * Shared by every image-reading command. A missing path and an unreadable format both raise
 * InputException, so runCli prints only the message and no usage text.
 */
private fun readImage(path: String): PrismImage {
    val file = File(path)
    if (!file.isFile) throw InputException("no such file: $path")
    // ImageIO.read returns null when no installed reader recognises the file.
    val image = ImageIO.read(file)
        ?: throw InputException("could not read $path as an image (PNG, JPEG, BMP and GIF are supported)")
    return image.toPrismImage()
}

/**
 * Matches the enum names without regard to case, so "q" and "Q" both give Q. Anything else is a
 * usage error naming the four levels.
 */
private fun parseEc(text: String): EcLevel =
    EcLevel.entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
        ?: throw UsageException("-e must be L, M, Q or H, got $text")
