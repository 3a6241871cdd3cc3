package dev.prism.desktop

import dev.prism.core.EcLevel
import dev.prism.core.EncodeOptions
import dev.prism.core.Envelope
import dev.prism.core.PrismEncoder
import dev.prism.core.Transfer
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

internal class EmbedPlan(
    val video: VideoInfo,
    val side: Side,
    val version: Int,
    val loops: Int,
    val repeats: Int,
    val scale: Double,
    val scaledWidth: Int,
    val scaledHeight: Int,
    val stripWidth: Int,
    val stripHeight: Int,
    val rows: Int,
    val cols: Int,
    val cells: Int,
    val modulePixels: Int,
    val labelBand: Int,
    val canvasModules: Int,
    val dwellMillis: Int,
    /** Distinct frames in a cycle - per file, or all files one after another. */
    val totalFrames: Int,
    /** True when every file shares one cycle rather than taking turns. */
    val parallel: Boolean,
    val files: List<PlannedFile>,
    val notes: List<String>,
) {
    /**
     * Mutable, so bytesPerFrame is worked out again from the current bits and ec on every read.
     */
    internal var bits: Int = 1

    internal var ec: EcLevel = EcLevel.M

    /** Half the module size in pixels; below 3 counts as tight. */
    val chromaPixels: Double get() = modulePixels / 2.0
    val chromaIsTight: Boolean get() = chromaPixels < CHROMA_FLOOR
    val symbolPixels: Int get() = modulePixels * canvasModules

    /**
     * A vertical side puts the strip beside the video and widens the output; otherwise it adds
     * height. For example, 1280x720 with a 200-pixel strip gives 1480 wide.
     */
    val outputWidth: Int get() = if (side.vertical) scaledWidth + stripWidth else scaledWidth
    val outputHeight: Int get() = if (side.vertical) scaledHeight else scaledHeight + stripHeight

    /**
     * For example, 120 frames at a 250 ms dwell give 30.0 seconds.
     */
    val totalSeconds: Double get() = totalFrames * dwellMillis / 1000.0

    /** Payload bytes per frame across all cells, 13 bytes per cell held back. */
    val bytesPerFrame: Int get() = cells * (PrismEncoder.maxPayloadBytes(version, ec, bits) - Transfer.HEADER_SIZE)
}

/** Default pattern for output names. */
internal const val DEFAULT_OUTPUT_NAME = "{video}.prism.{ext}"

/** Path separators and the other characters least welcome in a filename. */
private const val ILLEGAL_IN_NAME = "\\/:*?\"<>|"

/** Versions tried when none is pinned. */
val AUTO_VERSIONS: List<Int> = listOf(6, 8, 10, 12)

/** Chroma pixels per module below which the colours risk smearing. */
const val CHROMA_FLOOR = 3.0

/** Frames planned per page of a file. */
const val LOOP_MARGIN = 1.5

/** Upper bound for rotations of the files and plays of the footage. */
const val MAX_LOOPS = 30

/**
 * The default output beside [video]: [tag] goes before the extension, so clip.mp4 becomes
 * clip.<tag>.mp4. A path with no dot at all gets .<tag>.mp4 added, so it never names the video.
 */
fun taggedOutput(video: File, tag: String): String =
    video.path.replaceAfterLast('.', "$tag.${video.extension}", "${video.path}.$tag.mp4")

/**
 * Ask ffprobe for a video's dimensions and length.  Null when it cannot.
 */
fun probeVideo(path: String): VideoInfo? {
    val file = File(path)
    if (!file.isFile) return null
    val streamProbe = runCatching {
        ProcessBuilder(
            "ffprobe", "-v", "error", "-select_streams", "v:0",
            "-show_entries", "stream=width,height:format=duration",
            "-of", "csv=p=0", file.path,
        ).redirectErrorStream(false).start()
    }.getOrNull() ?: return null
    // Stdout is read to the end before waitFor, so a full pipe cannot stall ffprobe. With csv=p=0
    // the first line is "width,height" and the last is the duration. A one-line reply fails the
    // duration parse and gives null.
    val out = String(streamProbe.inputStream.readBytes(), Charsets.UTF_8).trim().lines()
    streamProbe.waitFor()
    val dims = out.firstOrNull()?.split(",") ?: return null
    val width = dims.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
    val height = dims.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
    val duration = out.lastOrNull()?.trim()?.toDoubleOrNull() ?: return null
    // A zero or negative width, height or duration gives null, just as a failed parse does.
    if (width <= 0 || height <= 0 || duration <= 0) return null
    return VideoInfo(width, height, duration)
}

/**
 * A name for the output, built from a pattern of tokens.
 *
 * The pattern is what the user sees, not a single fixed rule:
 *
 * `{video}` `{ext}` `{file}` the first payload's name
 * `{count}` `{layout}` `{side}` `{version}` `{codes}` `{date}` `{time}`
 *
 * Anything not recognised is left where it stands, so a typo is visible in
 * the result instead of silently becoming an empty string.  The extension is
 * added when the pattern carries none, so the field is never mandatory.
 *
 * Pure: `stamp` is taken as a parameter so this is a function of its inputs.
 */
fun resolveOutputName(
    pattern: String,
    video: File,
    payloads: List<File>,
    parallel: Boolean,
    side: Side,
    version: Int,
    codes: Int,
    stamp: LocalDateTime,
): String {
    val ext = video.extension.ifEmpty { "mp4" }
    var name = pattern.trim().ifEmpty { DEFAULT_OUTPUT_NAME }

    val tokens = mapOf(
        "video" to video.nameWithoutExtension,
        "ext" to ext,
        "file" to (payloads.firstOrNull()?.nameWithoutExtension ?: "payload"),
        "count" to payloads.size.toString(),
        "layout" to if (parallel) "parallel" else "serial",
        "side" to side.label,
        "version" to if (version > 0) "v$version" else "vauto",
        "codes" to "${if (parallel) payloads.size else codes}code",
        "date" to stamp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
        "time" to stamp.format(DateTimeFormatter.ofPattern("HHmm")),
    )
    // Keys are replaced in map order, so a "{key}" written inside an earlier value, such as a
    // video named "{ext}", is expanded by a later key.
    for ((key, value) in tokens) name = name.replace("{$key}", value)

    // This runs after substitution, so slashes from the pattern or a file name become '_' too. The
    // result is always a bare name, never a subdirectory.
    name = name.map { if (it in ILLEGAL_IN_NAME) '_' else it }.joinToString("")
    if (name.isBlank()) name = "prism.$ext"
    // Any dot counts as an extension, so "clip" becomes "clip.mp4" but "out.v2" is left as it is.
    if ('.' !in name) name = "$name.$ext"
    return name
}

/** Pages these bytes need at this chunk size. */
private fun pagesFor(file: File, chunk: Int): Int {
    // The name is cut to 200 characters before UTF-8 encoding. Five fixed bytes plus the name plus
    // the content, rounded up: 1000 bytes at chunk 300 makes 4 pages.
    val nameBytes = file.name.take(Envelope.MAX_NAME).toByteArray(Charsets.UTF_8).size
    val total = 5 + nameBytes + file.length()
    return ((total + chunk - 1L) / chunk).toInt().coerceAtLeast(1)
}

/** Round to the nearest even number, at least 2. */
private fun even(value: Double): Int = ((value / 2).roundToInt() * 2).coerceAtLeast(2)
/**
 * Floors to even with no minimum: 33 gives 32, 1 gives 0.
 */
private fun even(value: Int): Int = (value / 2) * 2

/**
 * Plan an embed.
 *
 * What is decided and in what order:
 *  1. Which version(s) can hold a page at this b and EC.
 *  2. How many codes are shown at once, the side of the video the strip goes
 *     on, and how far the video is scaled up.
 *  3. Only then the frames: how often the footage plays and each file's share
 *     of it.
 */
internal fun planEmbed(
    video: VideoInfo,
    payloads: List<File>,
    bits: Int,
    ec: EcLevel,
    /** Pin a version, or 0 to let planEmbed choose among [AUTO_VERSIONS]. */
    version: Int,
    dwellMillis: Int,
    stripFraction: Double,
    /** Attach to one side, or let planEmbed pick by fit. */
    side: Side?,
    labelMode: String,
    parallel: Boolean,
    /** Codes per frame in serial mode, or 0 to let planEmbed choose.  Ignored for parallel. */
    codesPerFrame: Int,
    /** Scale the video up to make room for fatter codes.  Off means the planner
     *  may not resize the user's footage. */
    upscale: Boolean = true,
    /** Number of times the set of files rotates, at most [MAX_LOOPS].  0 or 1 means
     *  once; 1 also plays the footage only once. */
    loop: Int = 0,
): Result<EmbedPlan> {
    if (payloads.isEmpty()) return Result.failure(IllegalArgumentException("no files to carry"))
    if (parallel && payloads.size > MAX_PARALLEL) {
        return Result.failure(
            IllegalArgumentException(
                "all at once carries at most 4 files, got ${payloads.size}; " +
                    "a reader can only assemble 4 transfers at a time"
            )
        )
    }

    // Step 1: which versions can hold a page at this b and EC.
    val versions = if (version > 0) listOf(version) else AUTO_VERSIONS
    val chunkByVersion = HashMap<Int, Int>()       // v -> chunk bytes
    val canvasByVersion = HashMap<Int, Int>()    // v -> canvas modules
    for (v in versions) {
        val cap = PrismEncoder.maxPayloadBytes(v, ec, bits)
        // Each page keeps 13 bytes of the capacity. A version is only offered when at least 32
        // bytes are left.
        val chunk = cap - Transfer.HEADER_SIZE
        if (chunk >= Transfer.MIN_CHUNK) {
            chunkByVersion[v] = chunk
            // The canvas size is measured by encoding a throwaway 45-byte buffer at scale 1.
            canvasByVersion[v] = PrismEncoder.encode(
                ByteArray(45), EncodeOptions(forcedVersion = v, ecLevel = ec, bitsPerChannel = bits, modulePixels = 1)
            ).canvasModules
        }
    }
    if (chunkByVersion.isEmpty()) {
        return Result.failure(
            IllegalArgumentException(
                "version $version at b=$bits carries too little; pick a bigger version"
            )
        )
    }

    // Step 2: code count, side and scale, solved together.
    class Config(
        val scale: Double, val scaledW: Int, val scaledH: Int,
        val side: Side, val stripW: Int, val stripH: Int,
        val version: Int, val canvas: Int, val chunk: Int,
        val cells: Int, val cols: Int, val module: Int, val band: Int,
    ) {
        val chroma get() = module / 2.0
        /**
         * Since chroma is module / 2, feasible means module >= 6.
         */
        val feasible get() = module >= 1 && chroma >= CHROMA_FLOOR
        /**
         * The score is the payload bytes carried per frame.
         */
        val score get() = cells * chunk
    }

    // Parallel shows one code per file; serial takes the asked count, or tries 1, 2 and 4.
    val cellCandidates = when {
        parallel -> listOf(payloads.size)
        codesPerFrame > 0 -> listOf(codesPerFrame)
        else -> listOf(1, 2, 4)
    }
    val sideCandidates = if (side != null) listOf(side) else listOf(Side.RIGHT, Side.BOTTOM)
    // Upscaling is only tried when it is allowed.
    val scales = when {
        !upscale -> listOf(1.0)
        else -> listOf(1.0, 1.5, 2.0, 2.5, 3.0)
    }

    // Tries every column count for these cells and keeps the one giving the largest
    // modules.  Returns columns, module size and label band height.
    fun pack(stripW: Int, stripH: Int, canvas: Int, cells: Int): Triple<Int, Int, Int> {
        var cols = 1
        var module = 0
        var band = 0
        for (candidate in 1..cells) {
            val rows = (cells + candidate - 1) / candidate
            // In parallel every row has its own label band; serial has one band for the whole
            // strip. For example, serial at 400x1080 gives min(max(14, 40), 180) = 40.
            val thisBand = if (labelMode == "none") 0
            else if (parallel) minOf(maxOf(14, stripW / (candidate * 10)), stripH / (rows * 6))
            else minOf(maxOf(14, stripW / 10), stripH / 6)
            val bandTotal = if (parallel) rows * thisBand else thisBand
            // Only 94% of each side is used. With a 400-wide strip and a 40-module canvas, one
            // column gives 376 / 40 = 9 px modules.
            val thisModule = minOf(
                (stripW * 0.94).toInt() / (candidate * canvas),
                ((stripH * 0.94).toInt() - bandTotal) / (rows * canvas)
            )
            // The comparison is strict, so on a tie the fewer columns are kept.
            if (thisModule > module) {
                module = thisModule
                cols = candidate
                band = thisBand
            }
        }
        return Triple(cols, module, band)
    }

    fun configsAt(scale: Double): List<Config> {
        // 1921 * 1.0 halves to 960.5, which rounds to 961, giving 1922.
        val sw = even(video.width * scale)
        val sh = even(video.height * scale)
        val out = ArrayList<Config>()
        for (s in sideCandidates) {
            val stripW = if (s.vertical) even((sw * stripFraction).toInt()) else sw
            val stripH = if (s.vertical) sh else even((sh * stripFraction).toInt())
            // Strips narrower or shorter than 32 px are never tried.
            if (stripW < 32 || stripH < 32) continue
            for (v in chunkByVersion.keys) {
                for (cells in cellCandidates) {
                    val (cols, module, band) = pack(stripW, stripH, canvasByVersion.getValue(v), cells)
                    out += Config(scale, sw, sh, s, stripW, stripH, v, canvasByVersion.getValue(v),
                        chunkByVersion.getValue(v), cells, cols, module, band)
                }
            }
        }
        return out
    }

    // The smallest scale that fits more than one code, or the single code asked for,
    // is the one taken.  A single code at a smaller scale only counts at the last scale.
    var best: Config? = null
    for (scale in scales) {
        val cs = configsAt(scale)
        // Multi-code configs come first. The single-code fallback is taken only when 1 is the most
        // asked for, or at the last scale.
        best = cs.filter { it.feasible && it.cells > 1 }.maxWithOrNull(compareBy({ it.score }, { it.module }))
            ?: cs.filter { it.feasible }.maxWithOrNull(compareBy({ it.score }, { it.module }))
                .takeIf { cellCandidates.max() == 1 || scale == scales.last() }
        // A multi-code result stops at the smallest scale that yields one. A single code only
        // stops early when nothing more was asked for.
        if (best != null && (best.cells > 1 || cellCandidates.max() == 1)) break
        if (scale == scales.last() && best == null) {
            // Nothing chosen at the largest scale: take whatever feasible config exists there.
            best = cs.filter { it.feasible }.maxWithOrNull(compareBy({ it.score }, { it.module }))
        }
    }
    // Feasibility is dropped here: the largest module wins, even below the chroma floor.
    if (best == null) {
        // Nothing feasible: take the largest modules at native scale, so the error
        // below can say what the strip lacks.
        val cs = configsAt(1.0).filter { it.cells == 1 || it.cells == cellCandidates.first() }
        best = cs.maxWithOrNull(compareBy({ it.module }, { it.score })) ?: return Result.failure(
            IllegalArgumentException("nothing fits that strip")
        )
    }

    // Only modules under 1 px fail. Plans below the chroma floor still succeed, with a note.
    if (best.module < 1) {
        return Result.failure(
            IllegalArgumentException(
                "${best.cells} code(s) of version ${best.version} will not fit a " +
                    "${best.stripW}x${best.stripH} strip; widen the strip or show fewer codes at once"
            )
        )
    }

    // Step 3: now the video, once the strip fixed the code count.
    val totalFrames = kotlin.math.ceil(video.duration * 1000.0 / dwellMillis).toInt().coerceAtLeast(1)

    val sizes = payloads.map { pagesFor(it, best.chunk) }
    // Rotation only happens for loop >= 2, capped at MAX_LOOPS.
    val repeats = if (loop >= 2) loop.coerceAtMost(MAX_LOOPS) else 1
    // A single pass must give every file this much of the video.  Repeats multiply it.
    val minFrames = if (parallel) {
        // The longest transfer sets it.
        sizes.maxOf { kotlin.math.ceil(it * LOOP_MARGIN).toInt() } * repeats
    } else {
        var m = 0
        // Each file needs pages * 1.5 / cells frames, rounded up and at least 1: 10 pages at 2
        // codes needs 8.
        for (pages in sizes) m += (pages * LOOP_MARGIN / best.cells).let { kotlin.math.ceil(it).toInt() }.coerceAtLeast(1)
        m * repeats
    }
    // Enough plays of the footage to carry the rotation; loop = 1 plays it once.
    val loops = if (loop == 1) 1 else kotlin.math.ceil(minFrames.toDouble() / totalFrames).toInt().coerceIn(1, MAX_LOOPS)
    val totalFramesRepeated = totalFrames * loops

    val planned = if (parallel) {
        // Each parallel file spans every frame with one code, in its own slot.
        payloads.mapIndexed { i, f -> PlannedFile(f, sizes[i], 0, totalFramesRepeated, 1, i) }
    } else {
        // Frames are shared in proportion to size, and the set is rotated `repeats` times.
        val totalP = sizes.sum()
        val out = ArrayList<PlannedFile>(payloads.size * repeats)
        // The cursor runs on across rounds, so starts are consecutive over the whole output.
        var cursor = 0
        for (rep in 0 until repeats) {
            // The remainder of the frames goes to the last round.
            val roundFrames = totalFramesRepeated / repeats +
                if (rep == repeats - 1) totalFramesRepeated % repeats else 0
            var used = 0
            for (i in payloads.indices) {
                // The last file takes what is left: at 100 frames with sizes 3 and 1, that is 75
                // then 25. The product is taken in Long to avoid overflow. Because every file gets
                // at least 1 frame, a round can exceed roundFrames.
                val cnt = if (i == payloads.lastIndex) (roundFrames - used).coerceAtLeast(1)
                else ((roundFrames.toLong() * sizes[i] / totalP).toInt()).coerceAtLeast(1)
                out += PlannedFile(payloads[i], sizes[i], startFrame = cursor, frames = cnt, pagesPerFrame = best.cells, fileIndex = i)
                cursor += cnt
                used += cnt
            }
        }
        out
    }

    val notes = ArrayList<String>()
    if (repeats > 1) notes += "the files rotate $repeats times; later turns carry fresh repair pages, not reruns."
    if (loops > 1) notes += "the footage plays $loops times underneath, so the rotation fits."
    if (best.scale != 1.0) {
        notes += ("the footage is upscaled x%.1f to %dx%d so the strip can carry ${best.cells} code(s); " +
            "the codes themselves are rendered at native resolution.").format(best.scale, best.scaledW, best.scaledH)
    }
    // This note is only added when the side was chosen automatically.
    if (side == null && best.side != Side.RIGHT) {
        notes += "the strip goes ${if (best.side.vertical) "beside" else "below"} the video: the ${best.side.label} edge is the one that fits the most."
    }
    if (best.chroma < CHROMA_FLOOR) {
        notes += "%.1f chroma px per module after 4:2:0 subsampling; below about %.0f the colours risk smearing.".format(best.chroma, CHROMA_FLOOR) +
            " A wider strip, a lower version or a larger video helps" +
            (if (best.cells > 1) ", as does showing fewer codes at once." else ".")
    }
    val codesWidth = best.cols * best.module * best.canvas
    // This only applies when the count was pinned, fewer than 4 codes show, and they fill under
    // half the width.
    if (codesWidth * 2 < best.stripW && best.cells < 4 && codesPerFrame > 0) {
        notes += "the codes use ${100 * codesWidth / best.stripW}% of the strip's width; " +
            "more codes per frame would fill it rather than shrink."
    }
    for (p in planned) if (p.needsLooping) {
        notes += "${p.name} gets ${p.frames} frames for ${p.pages} pages, " +
            "so a phone will need the video looped to finish it."
    }

    // Rows are rounded up: 3 codes in 2 columns need 2 rows.
    val rows = (best.cells + best.cols - 1) / best.cols
    return Result.success(
        EmbedPlan(
            video,
            best.side,
            best.version,
            loops,
            repeats,
            best.scale,
            best.scaledW,
            best.scaledH,
            best.stripW,
            best.stripH,
            rows,
            best.cols,
            best.cells,
            best.module,
            best.band,
            best.canvas,
            dwellMillis,
            totalFramesRepeated,
            parallel,
            planned,
            notes,
        ).also { it.bits = bits; it.ec = ec }
    )
}
