package dev.prism.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Decode side. The capture pipeline:
 *
 *  1. Detect the symbol and sample every module centre through its perspective transform.
 *  2. Sample the calibration ring and build a calibration from it, or a field only one.
 *  3. Correct every module colour at its own position and match it to the nearest level per channel.
 *  4. Read the base plane to recover the frame header, which says how many planes the symbol carries.
 *  5. Decode every plane, concatenate the slices and verify the payload CRC.
 */
object PrismDecoder {

    /** Mirrors [Calibrator.unbleedRingAtEveryScale]. */
    var measureRingAtEveryScale: Boolean
        get() = Calibrator.unbleedRingAtEveryScale
        set(value) {
            // This writes a flag on the shared Calibrator object, so it affects every decode that
            // runs after it.
            Calibrator.unbleedRingAtEveryScale = value
        }

    /** [thorough] is passed through to symbol detection. */
    fun decode(image: PrismImage, thorough: Boolean = true): DecodeResult = finish(image, scan(image, thorough))

    /** Everything [decode] does after [scan], for callers that already hold a scan. */
    internal fun finish(image: PrismImage, scan: Scan): DecodeResult {
        val quality = usableQuality(scan.calibration)
        // No frame header means the base plane is read as a plain QR code: its text as UTF-8 and
        // one bit per channel. crcOk is true because no CRC is carried.
        val headerProbe = Framing.parseHeader(scan.basePlane.bytes)
        if (headerProbe == null) {
            return DecodeResult(
                kind = SymbolKind.PLAIN_QR,
                payload = scan.basePlane.text.toByteArray(Charsets.UTF_8),
                bitsPerChannel = 1,
                version = scan.version,
                matrixModules = scan.matrixModules,
                ecLevel = scan.basePlane.ecLevel,
                crcOk = true,
                mirrored = scan.basePlane.mirrored,
                quality = null,
                planes = listOf(PlaneReport(0, true, scan.basePlane.errorsCorrected)),
                symbolPixels = symbolPixels(scan.geometry),
                symbolCentreX = symbolCentre(scan.geometry)[0],
                symbolCentreY = symbolCentre(scan.geometry)[1],
            )
        }
        // The header of the detected matrix decides whether the whole symbol is a mosaic.
        if (headerProbe.matrixCount > 1) return decodeMosaic(image, scan, headerProbe)

        val bits = headerProbe.bitsPerChannel
        val loading = headerProbe.loading
        val planeCount = loading.planeCount
        val planeGrids = extractPlanes(scan.raw, scan.matrixModules, scan.calibration, loading)

        val planeReports = ArrayList<PlaneReport>(planeCount)
        val planeBytes = arrayOfNulls<ByteArray>(planeCount)
        // A capture counts as mirrored if the base plane or any later plane decoded mirrored.
        var mirrored = scan.basePlane.mirrored
        var ecLevel: EcLevel? = null
        for (p in 0 until planeCount) {
            try {
                val pr = QrPlanes.decodePlane(planeGrids[p])
                planeBytes[p] = pr.bytes
                planeReports += PlaneReport(p, true, pr.errorsCorrected)
                mirrored = mirrored || pr.mirrored
                // The EC level is taken from the first plane that decodes.
                ecLevel = ecLevel ?: pr.ecLevel
            } catch (e: Exception) {
                planeReports += PlaneReport(p, false, 0, e.javaClass.simpleName)
            }
        }

        // A single failed plane aborts the decode. No partial payload is returned.
        val failed = planeReports.filter { !it.decoded }
        if (failed.isNotEmpty())
            throw PrismDecodeException(
                "symbol carries $bits bits per channel but ${failed.size} of $planeCount planes " +
                    "failed error correction (planes ${failed.joinToString(", ") { it.index.toString() }})" +
                    qualityHint(quality, bits),
                quality = quality,
                planes = planeReports,
            )

        // Deinterleave: concat per plane slices. Slice length must agree across the planes.
        val sliceLen = planeBytes[0]!!.size
        // Every entry is non-null here because any failed plane threw above. The length of plane 0
        // is the reference.
        if (planeBytes.any { it!!.size != sliceLen })
            throw PrismDecodeException("planes disagree on slice length, which means the symbol is damaged or not a Prism Code", quality = quality, planes = planeReports)

        // Planes are joined in plane order, so 3 planes of 100 bytes give 300 bytes, with plane p
        // at offset p * 100.
        val full = ByteArray(planeCount * sliceLen)
        for (p in 0 until planeCount) planeBytes[p]!!.copyInto(full, p * sliceLen)

        // The 9-byte frame header precedes the payload, a 4-byte CRC follows it.
        val payloadEnd = Framing.HEADER_SIZE + headerProbe.payloadLength
        // The header takes 9 bytes and the CRC 4. A 250 byte payload ends at 259 and needs full to
        // hold at least 263 bytes; the message reports full.size - 13 as the capacity.
        if (payloadEnd + Framing.CRC_SIZE > full.size)
            throw PrismDecodeException(
                "header claims a ${headerProbe.payloadLength} byte payload but the symbol only holds ${full.size - Framing.OVERHEAD}",
                quality = quality, planes = planeReports,
            )

        val payload = full.copyOfRange(Framing.HEADER_SIZE, payloadEnd)
        val stored = Framing.readInt32(full, payloadEnd)
        // A CRC mismatch does not throw. It is only reported through crcOk.
        val crcOk = stored == Framing.crc32(payload)

        return DecodeResult(
            kind = SymbolKind.PRISM,
            payload = payload,
            bitsPerChannel = bits,
            version = scan.version,
            matrixModules = scan.matrixModules,
            ecLevel = ecLevel,
            crcOk = crcOk,
            mirrored = mirrored,
            quality = quality,
            planes = planeReports,
            symbolPixels = symbolPixels(scan.geometry),
            symbolCentreX = symbolCentre(scan.geometry)[0],
            symbolCentreY = symbolCentre(scan.geometry)[1],
        )
    }

    private class Tile(
        val header: Framing.Header,
        val geometry: SymbolGeometry,
        val sampler: Sampler,
        val raw: Array<Array<DoubleArray?>>,
    )

    /**
     * Decode a multi-matrix mosaic.
     *
     * Every matrix is located and identified by the header in its own base plane; slots nobody detected
     * are predicted through a homography fitted to the found ones. Each matrix's stream, minus its 9-byte
     * header, is concatenated in grid order and the payload is checked against one CRC.
     */
    private fun decodeMosaic(image: PrismImage, first: Scan, firstHeader: Framing.Header): DecodeResult {
        /**
         * The mosaic shape, depth and loading all come from the first matrix's header. Other tiles
         * must match its rows, cols and bits.
         */
        val rows = firstHeader.rows
        val cols = firstHeader.cols
        val total = firstHeader.matrixCount
        val bits = firstHeader.bitsPerChannel
        val loading = firstHeader.loading
        val planeCount = loading.planeCount
        val matrixModules = first.matrixModules

        // Mirrored mosaics are refused rather than guessed at.
        if (first.basePlane.mirrored)
            throw PrismDecodeException(
                "mirrored mosaic captures are not supported yet; rescan with a rear camera or unmirror the image",
            )

        // Every detected matrix of the right size whose base plane reads a header for this mosaic.
        val tiles = HashMap<Int, Tile>()
        for (geometry in SymbolDetector.detectAll(image, total)) {
            if (geometry.matrixModules != matrixModules) continue
            val sampler = Sampler(image, geometry.transform)
            val raw = Array(matrixModules) { y -> Array(matrixModules) { x -> sampler.sample(x, y) } }
            // A field only calibration is enough to read the base plane and its header.
            val cheap = Calibrator.fieldOnly(first.version, matrixModules, raw)
            val base = try {
                QrPlanes.decodePlane(extractPlanes(raw, matrixModules, cheap, Loading.uniform(1))[0])
            } catch (e: Exception) {
                continue
            }
            val header = Framing.parseHeader(base.bytes) ?: continue
            if (header.rows != rows || header.cols != cols) continue
            if (header.bitsPerChannel != bits) continue
            // The first matrix read for a grid slot keeps it.
            if (header.matrixIndex in tiles) continue
            tiles[header.matrixIndex] = Tile(header, geometry, sampler, raw)
        }

        // Predict the slots nobody detected: one homography, fitted from the slots that were found, maps
        // the mosaic grid onto the image. Each prediction is only taken if it reads as that slot's index.
        if (tiles.isNotEmpty() && tiles.size < total) {
            // Slots sit one pitch apart in mosaic module space, a matrix plus two modules. With 25
            // module matrices, slot column 2 starts at module 54.
            val pitch = (matrixModules + 2).toDouble()
            val srcPts = ArrayList<DoubleArray>(tiles.size * 4)
            val dstPts = ArrayList<DoubleArray>(tiles.size * 4)
            for ((index, tile) in tiles) {
                // Source and destination corners are paired index by index, so both corner lists
                // must come in the same order.
                srcPts += mosaicGridCorners(cols, pitch, matrixModules, index)
                dstPts += SymbolDetector.corners(tile.geometry)
            }
            val h = LinAlg.homography(srcPts, dstPts)
            // Debug output to stderr is enabled by the mere presence of PRISM_DEBUG, whatever its
            // value.
            val debug = System.getenv("PRISM_DEBUG") != null
            if (debug) {
                if (h == null) System.err.println("debug: homography fit FAILED from ${srcPts.size} points")
                else {
                    val err = srcPts.indices.maxOf { i ->
                        val p = LinAlg.applyHomography(h, srcPts[i][0], srcPts[i][1])
                        hypot(p[0] - dstPts[i][0], p[1] - dstPts[i][1])
                    }
                    System.err.println("debug: homography from ${tiles.size} tiles, worst corner error %.1f px".format(err))
                }
            }
            if (h != null) {
                for (index in 0 until total) {
                    if (index in tiles) continue
                    val corners = mosaicGridCorners(cols, pitch, matrixModules, index)
                        .map { LinAlg.applyHomography(h, it[0], it[1]) }
                    val xs = corners.map { it[0] }
                    val ys = corners.map { it[1] }
                    // Search half the predicted extent again in every direction.
                    val padX = (xs.max() - xs.min()) / 2
                    val padY = (ys.max() - ys.min()) / 2
                    // Two candidates, in order: a symbol hunted around the prediction, then the
                    // prediction itself.
                    val hunted = SymbolDetector.detectInRegion(
                        image, matrixModules,
                        (xs.min() - padX).toInt(), (ys.min() - padY).toInt(),
                        (xs.max() + padX).toInt(), (ys.max() + padY).toInt(),
                    )

                    val why = StringBuilder()
                    // The hunted geometry is tried before the raw prediction. The first candidate
                    // whose base plane carries this slot's index fills the slot.
                    for ((label, geometry) in listOfNotNull(
                        hunted?.let { "hunted" to it },
                        "predicted" to SymbolDetector.fromCorners(matrixModules, corners),
                    )) {
                        val sampler = Sampler(image, geometry.transform)
                        val raw = Array(matrixModules) { y ->
                            Array(matrixModules) { x -> sampler.sample(x, y) }
                        }
                        val cheap = Calibrator.fieldOnly(first.version, matrixModules, raw)
                        val base = try {
                            QrPlanes.decodePlane(extractPlanes(raw, matrixModules, cheap, Loading.uniform(1))[0])
                        } catch (e: Exception) {
                            why.append("$label=${e.javaClass.simpleName} ")
                            continue
                        }
                        val hdr = Framing.parseHeader(base.bytes)
                        if (hdr == null) { why.append("$label=noHeader "); continue }
                        // A readable header with another index belongs to a neighbour, so it must
                        // not fill this slot.
                        if (hdr.matrixIndex != index) {
                            why.append("$label=wrongIndex${hdr.matrixIndex} ")
                            continue
                        }
                        tiles[index] = Tile(hdr, geometry, sampler, raw)
                        why.append("$label=OK ")
                        break
                    }
                    if (debug) System.err.println(
                        "debug: slot $index hunt=${hunted != null} $why predicted=" +
                            corners.joinToString { "(%.0f,%.0f)".format(it[0], it[1]) },
                    )
                }
            }
        }

        // A missing matrix is missing bytes in the middle of the message, nothing can reassemble past that.
        val missing = (0 until total).filter { it !in tiles }
        if (missing.isNotEmpty())
            throw PrismDecodeException(
                "found ${tiles.size} of $total matrices in the ${rows}x$cols mosaic; " +
                    "missing grid slots ${missing.joinToString(", ")}",
            )

        // Pick the ring layout whose pooled cells, across every matrix, fit best by prescore.
        var ring: Map<Int, List<RingSample>> = emptyMap()
        var best = Double.MAX_VALUE
        for (layout in RingLayout.SUPPORTED) {
            val cellsByTile = sampleMosaicRing(tiles, matrixModules, layout, rows, cols)
            val cells = cellsByTile.values.flatten()
            // 32 matches the cutoff in prescore and the 32 cell palette cycle.
            if (cells.size < Ring.PALETTE_SIZE) continue
            val score = prescore(cells)
            if (score < best) { best = score; ring = cellsByTile }
        }

        // Calibrate each matrix from its own ring cells where it has enough of them, and remember the
        // calibration with the lowest total sigma as the donor for the others.
        val calibrations = HashMap<Int, Calibration>()
        var donor: Calibration? = null
        for ((index, tile) in tiles) {
            val cells = ring[index].orEmpty()
            if (cells.size < Ring.PALETTE_SIZE) continue // too few cells: the fallback below calibrates it
            val cal = Calibrator.build(
                first.version, matrixModules, tile.raw, cells,
                tile.sampler.moduleSizeAt(matrixModules / 2, matrixModules / 2),
            )
            calibrations[index] = cal
            // The donor is the calibration with the lowest summed sigma over the three channels.
            // Calibrations without a quality never become donor.
            if (cal.quality != null && (donor?.quality == null ||
                    cal.quality.channels.sumOf { it.sigma } < donor.quality.channels.sumOf { it.sigma })
            ) donor = cal
        }

        for ((index, tile) in tiles) {
            if (index in calibrations) continue
            // Field only calibration of the matrix itself, with the donor's chroma where it lends one.
            val itsOwn = Calibrator.fieldOnly(first.version, matrixModules, tile.raw)
            // Without a donor, the matrix keeps its own field only calibration unchanged.
            calibrations[index] = donor?.let { itsOwn.withChromaFrom(it) } ?: itsOwn
        }

        var ecLevel: EcLevel? = null
        val reports = ArrayList<PlaneReport>(total * planeCount)
        val streams = arrayOfNulls<ByteArray>(total)
        var sliceBytes = -1
        for (index in 0 until total) {
            val tile = tiles.getValue(index)
            val cal = calibrations.getValue(index)
            val planeGrids = extractPlanes(tile.raw, matrixModules, cal, loading)
            val planeBytes = arrayOfNulls<ByteArray>(planeCount)
            var okMatrix = true
            for (p in 0 until planeCount) {
                // Mosaic plane reports are numbered across matrices. Matrix 2, plane 1 of 3 is
                // report 7.
                val flat = index * planeCount + p
                try {
                    val pr = QrPlanes.decodePlane(planeGrids[p])
                    planeBytes[p] = pr.bytes
                    ecLevel = ecLevel ?: pr.ecLevel
                    reports += PlaneReport(flat, true, pr.errorsCorrected)
                } catch (e: Exception) {
                    reports += PlaneReport(flat, false, 0, e.javaClass.simpleName)
                    okMatrix = false
                }
            }
            // A matrix with any failed plane, or with planes that disagree on length, leaves its
            // stream null. It is reported below as silent.
            if (!okMatrix) continue
            val sliceLen = planeBytes[0]!!.size
            if (planeBytes.any { it!!.size != sliceLen }) continue
            if (sliceBytes < 0) sliceBytes = sliceLen
            val buf = ByteArray(planeCount * sliceLen)
            for (p in 0 until planeCount) planeBytes[p]!!.copyInto(buf, p * sliceLen)
            // Drop the matrix's own 9-byte frame header.
            streams[index] = buf.copyOfRange(Framing.HEADER_SIZE, buf.size)
        }

        val silent = streams.indices.filter { streams[it] == null }
        /**
         * The mosaic quality comes from the donor, or from the first scan's calibration when no
         * matrix calibrated from its ring.
         */
        val quality = usableQuality(donor ?: first.calibration)
        if (silent.isNotEmpty())
            throw PrismDecodeException(
                "mosaic matrices ${silent.joinToString(", ")} failed error correction" +
                    qualityHint(quality, bits),
                quality = quality,
                planes = reports,
            )

        // Concatenate the matrices in grid order: payload, then its 4-byte CRC.
        val stream = ByteArray(streams.sumOf { it!!.size })
        var at = 0
        for (chunk in streams) {
            chunk!!.copyInto(stream, at)
            at += chunk.size
        }

        /**
         * Each stream had its own header stripped, so the payload starts at 0 and ends at
         * payloadLength. A 1000 byte payload needs the stream to hold at least 1004 bytes.
         */
        val payloadEnd = firstHeader.payloadLength
        if (payloadEnd + Framing.CRC_SIZE > stream.size)
            throw PrismDecodeException(
                "header claims a $payloadEnd byte payload but the mosaic only holds ${stream.size - Framing.CRC_SIZE}",
                quality = quality,
                planes = reports,
            )

        val payload = stream.copyOfRange(0, payloadEnd)
        val crcOk = Framing.readInt32(stream, payloadEnd) == Framing.crc32(payload)
        return DecodeResult(
            kind = SymbolKind.PRISM,
            payload = payload,
            bitsPerChannel = bits,
            version = first.version,
            matrixModules = matrixModules,
            ecLevel = ecLevel,
            crcOk = crcOk,
            mirrored = false,
            quality = quality,
            planes = reports,
        )
    }

    /**
     * Every ring cell of the mosaic, sampled through the sampler of the found tile whose centre is
     * nearest, in that tile's module coordinates, keyed by the tile's grid index.
     */
    private fun sampleMosaicRing(
        tiles: Map<Int, Tile>,
        n: Int,
        layout: RingLayout,
        rows: Int,
        cols: Int,
    ): Map<Int, List<RingSample>> {
        val out = HashMap<Int, MutableList<RingSample>>()
        val origins = tiles.keys.associateWith { index -> Ring.matrixOrigin(n, layout, index / cols, index % cols) }

        for ((i, centre) in Ring.cellCentresInModuleSpace(n, layout, rows, cols).withIndex()) {
            val cx = centre[0] + layout.margin
            val cy = centre[1] + layout.margin
            // Each ring cell goes to the found tile whose centre, its origin plus n/2 in both
            // axes, is nearest. Cells nearest a missing slot therefore go to a neighbour.
            val nearest = tiles.keys.minByOrNull { index ->
                val origin = origins.getValue(index)
                val dx = cx - (origin[0] + n / 2.0)
                val dy = cy - (origin[1] + n / 2.0)
                dx * dx + dy * dy
            } ?: continue
            val origin = origins.getValue(nearest)
            val lx = cx - origin[0]
            val ly = cy - origin[1]
            val rgb = tiles.getValue(nearest).sampler.sampleAt(lx, ly) ?: continue
            out.getOrPut(nearest) { ArrayList() }
                .add(RingSample(i % Ring.PALETTE_SIZE, lx / n, ly / n, rgb))
        }
        return out
    }

    internal class Scan(
        val version: Int,
        val matrixModules: Int,
        val raw: Array<Array<DoubleArray?>>,
        val calibration: Calibration,
        val ring: List<RingSample>,
        val basePlane: QrPlanes.PlaneResult,
        val geometry: SymbolGeometry,
    )

    /** The capture quality the calibration ring measures, without decoding the payload. */
    fun measure(image: PrismImage, thorough: Boolean = true): CaptureQuality? = usableQuality(scan(image, thorough).calibration)

    /** Above this sigma in any channel, the ring's quality reading is not reported. */
    private const val NO_USABLE_RING_SIGMA = 0.5

    /** The calibration's quality, or null when any channel is noisier than [NO_USABLE_RING_SIGMA]. */
    private fun usableQuality(calibration: Calibration): CaptureQuality? {
        val quality = calibration.quality ?: return null
        // The quality is withheld entirely if any single channel has sigma above the limit.
        return if (quality.channels.any { it.sigma > NO_USABLE_RING_SIGMA }) null else quality
    }

    /**
     * Diagnostic only: re read a benchmark symbol against its own ideal render and report, per channel,
     * which levels are misread as which. Returns a human readable report.
     */
    fun audit(image: PrismImage): String {
        val found = scan(image, thorough = true)
        if (Framing.parseHeader(found.basePlane.bytes) == null)
            return "not a Prism symbol (no frame header), nothing to audit\n"
        // The bytes after the 9 byte frame header identify the benchmark case.
        val case = Bench.caseOf(found.basePlane.bytes.copyOfRange(Framing.HEADER_SIZE, found.basePlane.bytes.size))
            ?: return "not a benchmark symbol, nothing to audit\n"
        val ideal = Bench.render(case, maxOf(image.width, image.height))
            ?: return "case ${case.id} does not render, nothing to audit\n"

        val bits = ideal.bitsPerChannel
        // For example, 3 bits gives 8 levels.
        val levels = 1 shl bits
        val N = found.matrixModules
        require(N == ideal.matrixModules) { "frame shows a $N module symbol, ideal is ${ideal.matrixModules}" }

        val thresholds = found.calibration.candidates(Loading.uniform(bits))

        // Confusion: for every channel and true level, the histogram of what the capture reads back.
        val confusion = Array(3) { Array(levels) { IntArray(levels) } }
        var total = 0
        var wrong = 0
        val worstPairs = HashMap<Long, Int>()

        for (y in 0 until N) for (x in 0 until N) {
            val rawRgb = found.raw[y][x] ?: continue
            val margin = ideal.layout.margin
            // A mirrored capture is compared against the ideal at the transposed module.
            val idealArgb = if (found.basePlane.mirrored) {
                ideal.image.argb((margin + y) * ideal.modulePixels + ideal.modulePixels / 2,
                    (margin + x) * ideal.modulePixels + ideal.modulePixels / 2)
            } else {
                ideal.image.argb((margin + x) * ideal.modulePixels + ideal.modulePixels / 2,
                    (margin + y) * ideal.modulePixels + ideal.modulePixels / 2)
            }
            val truth = IntArray(3) { c ->
                val v = ((idealArgb shr (16 - 8 * c)) and 0xFF) / 255.0
                (0 until levels).minByOrNull { abs(v - PrismEncoder.levelIntensity(it, bits)) } ?: 0
            }
            val observed = found.calibration.correct(rawRgb, Calibrator.normalise(x, N), Calibrator.normalise(y, N))
            val read = thresholds.nearest(observed)
            total++
            var moduleWrong = false
            for (c in 0 until 3) {
                confusion[c][truth[c]][read[c]]++
                if (truth[c] != read[c]) moduleWrong = true
            }
            if (moduleWrong) {
                wrong++
                val key = (((truth[0] * levels + truth[1]) * levels + truth[2]).toLong() shl 24) or
                    ((read[0] * levels + read[1]) * levels + read[2]).toLong()
                worstPairs[key] = (worstPairs[key] ?: 0) + 1
            }
        }

        fun unpack(p: Int): IntArray = intArrayOf(p / (levels * levels), (p / levels) % levels, p % levels)

        val sb = StringBuilder()
        sb.append("case ${case.id}: ${case.label}, v${ideal.version}, mirrored=${found.basePlane.mirrored}\n")
        // coerceAtLeast(1) avoids dividing by zero when no module was sampled.
        sb.append("audit against case symbol: $total modules, $wrong misread (${wrong * 100 / total.coerceAtLeast(1)}%)\n")
        found.calibration.quality?.let {
            sb.append("ring says ${it.maxBitsPerModule} bits/module at %.1f px/module".format(it.pixelsPerModule)).append("\n")
        }
        for (c in 0 until 3) {
            val chName = arrayOf("red", "green", "blue")[c]
            var misreads = 0
            for (t in 0 until levels) for (r in 0 until levels) if (t != r) misreads += confusion[c][t][r]
            sb.append("\n$chName: $misreads misread. confusion true level (rows) x read level (cols):\n")
            for (t in 0 until levels) {
                sb.append("    ")
                for (r in 0 until levels) sb.append(String.format("%6d", confusion[c][t][r]))
                sb.append("\n")
            }
        }
        sb.append("\nworst colour confusions (true -> read, count):\n")
        for ((key, count) in worstPairs.entries.sortedByDescending { it.value }.take(8)) {
            val t = unpack((key shr 24).toInt())
            val r = unpack((key and 0x00FFFFFFL).toInt())
            sb.append("    (${t[0]},${t[1]},${t[2]}) -> (${r[0]},${r[1]},${r[2]})  x$count\n")
        }
        return sb.toString()
    }

    class Diagnosis(
        val version: Int,
        val matrixModules: Int,
        val quality: CaptureQuality?,
        val ring: List<RingReading>,
        /** Per channel bleed last measured by the calibrator (see [Calibrator.lastBleed]), null when unmeasured. */
        val bleed: DoubleArray? = null,
    )

    class RingReading(
        val paletteIndex: Int,
        /** The transmitted signal, as the code interprets it. */
        val ideal: DoubleArray,
        /** Raw pixel, with no correction at all. */
        val raw: DoubleArray,
        /** After correction at the cell's own position. */
        val corrected: DoubleArray,
        /** The calibration's expected reading of this cell's ideal colour. */
        val expected: DoubleArray,
    )

    /** What the ring resolved to on the scanned symbol, cell by cell. */
    fun diagnose(image: PrismImage, thorough: Boolean = true): Diagnosis {
        val found = scan(image, thorough)
        val cal = found.calibration
        val bleed = Calibrator.lastBleed
        return Diagnosis(
            version = found.version,
            matrixModules = found.matrixModules,
            quality = usableQuality(cal),
            ring = found.ring.map { cell ->
                RingReading(
                    paletteIndex = cell.paletteIndex,
                    ideal = DoubleArray(3) { c -> Ring.normalised(cell.paletteIndex, c) },
                    raw = cell.rgb,
                    corrected = cal.correct(cell.rgb, cell.nx, cell.ny),
                    expected = cal.expected(DoubleArray(3) { c -> Ring.normalised(cell.paletteIndex, c) }),
                )
            },
            bleed = bleed,
        )
    }

    /** At most this many distinct candidate geometries are tried per scan. */
    private const val MAX_GEOMETRIES = 3

    /**
     * Try candidate geometries in turn and return the first that decodes its base plane.
     *
     * [reuse]/[reuseRing]: a calibration built earlier, used as is when the base plane read through it
     * carries a Prism header.
     */
    internal fun scan(
        image: PrismImage,
        thorough: Boolean,
        reuse: Calibration? = null,
        reuseRing: List<RingSample> = emptyList(),
    ): Scan {
        val candidates = SymbolDetector.candidates(image, thorough)
        var attempts = 0
        var lastError: PrismDecodeException? = null
        val seen = HashSet<Long>()
        for (geometry in candidates) {
            val fingerprint = geometry.fingerprint()
            // Duplicate geometries are skipped before the limit check, so only distinct geometries
            // count toward MAX_GEOMETRIES.
            if (!seen.add(fingerprint)) continue // geometry already tried
            if (attempts >= MAX_GEOMETRIES) break
            attempts++
            try {
                return scanWith(image, geometry, reuse, reuseRing)
            } catch (e: PrismDecodeException) {
                lastError = e
            }
        }
        // No geometry was tried at all, so no symbol was found, unlike a symbol that was found but
        // failed.
        if (attempts == 0)
            throw PrismDecodeException(
                "no QR finder patterns found; the symbol may be too small in frame, blurred, or cropped",
                symbolFound = false,
            )
        throw lastError ?: PrismDecodeException("found a symbol but could not read it")
    }

    private fun scanWith(
        image: PrismImage,
        geometry: SymbolGeometry,
        reuse: Calibration? = null,
        reuseRing: List<RingSample> = emptyList(),
    ): Scan {
        val N = geometry.matrixModules
        val version = QrPlanes.versionForDimension(N)

        val sampler = Sampler(image, geometry.transform)
        // Deblurring happens once here, so tracking, ring calibration and field only reads all see
        // the same modules.
        val rawModules = Array(N) { y -> Array(N) { x -> sampler.sample(x, y) } }
            // Undo blur on the sampled modules before any read.
            .let { Calibrator.deblur(version, N, it) }

        // Tracking: reuse the previous calibration IF the new frame reads under it to a valid header.
        if (reuse != null && N == reuse.matrixModules) {
            try {
                val planes = extractPlanes(rawModules, N, reuse, Loading.uniform(1))
                val base = QrPlanes.decodePlane(planes[0])
                // A base plane that decodes but has no header is not proof the calibration fits,
                // so it falls through to a rebuild.
                if (Framing.parseHeader(base.bytes) != null)
                    return Scan(version, N, rawModules, reuse, reuseRing, base, geometry)
            } catch (e: Exception) {
                // Calibration mismatch for this frame, fall through to a full rebuild.
            }
        }

        val ppm = sampler.moduleSizeAt(N / 2, N / 2)
        // Sample the ring for every layout in both orientations, calibrate from the two best prescores,
        // and try those in order of residual.
        val allRings = RingLayout.SUPPORTED.flatMap { layout ->
            listOf(false, true).map { mirrored -> layout to mirrored }
        }.map { (layout, mirrored) -> sampleRing(sampler, N, layout, mirrored) }
        val ringCandidates = allRings.sortedBy { prescore(it) }.take(2)
            .map { it to Calibrator.build(version, N, rawModules, it, ppm) }
            .sortedBy { scored -> residual(scored.second) }
        val finalists = ArrayList<Pair<List<RingSample>, Calibration>>(3)
        finalists += ringCandidates
        // Field only calibration is always last, so finalists holds at most 3 entries and never
        // none.
        finalists += (emptyList<RingSample>() to Calibrator.fieldOnly(version, N, rawModules))

        var firstScan: Scan? = null
        var lastError: Exception? = null
        for ((ring, calibration) in finalists) {
            val planes = extractPlanes(rawModules, N, calibration, Loading.uniform(1))
            val base = try {
                QrPlanes.decodePlane(planes[0])
            } catch (e: Exception) {
                lastError = e
                continue
            }
            val scan = Scan(version, N, rawModules, calibration, ring, base, geometry)
            // A base plane that carries a Prism header settles it.
            if (Framing.parseHeader(base.bytes) != null) return scan
            // Otherwise keep the first decoded base plane as the result if nothing better turns up.
            if (firstScan == null) firstScan = scan
        }
        // No candidate carried a Prism header: the first decoded base plane is returned as is.
        firstScan?.let { return it }
        val reason = lastError?.javaClass?.simpleName ?: "no candidate calibration fit"
        throw PrismDecodeException(
            "found a symbol but could not decode its base plane: $reason" +
                "; the capture is probably too blurred, too small in frame or too dark",
            cause = lastError,
            quality = usableQuality(finalists.first().second),
            symbolPixels = symbolPixels(geometry),
            symbolCentreX = symbolCentre(geometry)[0],
            symbolCentreY = symbolCentre(geometry)[1],
        )
    }

    /** Largest extent of the symbol's corners, in image pixels. */
    internal fun symbolPixels(geometry: SymbolGeometry): Double {
        val c = SymbolDetector.corners(geometry)
        val xs = c.map { it[0] }
        val ys = c.map { it[1] }
        return maxOf(xs.max() - xs.min(), ys.max() - ys.min())
    }

    /** Mean of the symbol's four corners, in image pixels. */
    internal fun symbolCentre(geometry: SymbolGeometry): DoubleArray {
        val c = SymbolDetector.corners(geometry)
        return doubleArrayOf(c.sumOf { it[0] } / 4, c.sumOf { it[1] } / 4)
    }

    /**
     * A calibration without a quality reading scores Double.MAX_VALUE, so it sorts after every
     * measured one.
     */
    internal fun residual(cal: Calibration): Double =
        cal.quality?.channels?.map { it.sigma }?.average() ?: Double.MAX_VALUE

    /**
     * Diagnostic: how every ring layout and orientation calibrates the detected symbol, what the ring
     * says about per channel capacity, and what the real scan does with each candidate geometry.
     */
    fun ringReport(image: PrismImage): String {
        val sb = StringBuilder()
        val geometry = SymbolDetector.detect(image, true)
            ?: return "no symbol found, so nothing to say about its ring"
        val N = geometry.matrixModules
        // QR dimension is 17 + 4 × version, so 25 modules gives version 2.
        val version = (N - 17) / 4
        val sampler = Sampler(image, geometry.transform)
        val raw = Array(N) { y -> Array(N) { x -> sampler.sample(x, y) } }
        val ppm = sampler.moduleSizeAt(N / 2, N / 2)

        fun appendRow(layout: RingLayout, mirrored: Boolean) {
            val ring = sampleRing(sampler, N, layout, mirrored)
            val pre = prescore(ring)
            val cal = try {
                Calibrator.build(version, N, raw, ring, ppm)
            } catch (e: Exception) {
                null
            }
            val res = cal?.let { residual(it) }
            val base = if (cal == null) "no calibration" else try {
                val planes = extractPlanes(raw, N, cal, Loading.uniform(1))
                val p = QrPlanes.decodePlane(planes[0])
                if (Framing.parseHeader(p.bytes) != null) "decodes + header" else "decodes, NO header"
            } catch (e: Exception) {
                e.javaClass.simpleName
            }
            val layoutName = "m${layout.margin}/i${layout.ringInset}/t${layout.ringThickness}"
            sb.append(
                String.format(
                    "%-13s %-9s %-6d %-10s %-10s %s",
                    layoutName, mirrored, ring.size,
                    if (pre == Double.MAX_VALUE) "none" else "%.4f".format(pre),
                    res?.let { "%.4f".format(it) } ?: "none", base,
                ),
            )
            sb.append("\n")
        }

        val columnHeaders = "layout        mirrored  cells  prescore   residual   base plane"
        sb.append("version ${version}, ${N} modules, %.2f px per module\n\n".format(ppm))
        sb.append("$columnHeaders\n")
        for (layout in RingLayout.SUPPORTED) for (m in listOf(false, true)) appendRow(layout, m)
        val fieldOnly = Calibrator.fieldOnly(version, N, raw)
        val fieldBase = try {
            val p = QrPlanes.decodePlane(extractPlanes(raw, N, fieldOnly, Loading.uniform(1))[0])
            if (Framing.parseHeader(p.bytes) != null) "decodes + header" else "decodes, NO header"
        } catch (e: Exception) {
            e.javaClass.simpleName
        }
        sb.append(
            String.format(
                "%-13s %-9s %-6d %-10s %-10s %s",
                "(no ring)", "-", 0, "-", "-", fieldBase,
            ),
        )
        sb.append("\n")
        sb.append("\n")

        val resolved = RingLayout.SUPPORTED
            .flatMap { l -> listOf(false, true).map { l to it } }
            .map { (l, m) -> sampleRing(sampler, N, l, m) }
            .filter { it.size >= Ring.PALETTE_SIZE }
            .minByOrNull { prescore(it) }
        val q = resolved?.let { runCatching { Calibrator.build(version, N, raw, it, ppm).quality }.getOrNull() }
        if (q == null) sb.append("per channel capacity: no ring resolved well enough to say\n")
        else {
            sb.append("per channel capacity, from the ring:\n")
            for ((name, ch) in listOf("red  ", "green", "blue ").zip(q.channels))
                sb.append(String.format("  %s sigma %.4f, %d usable levels, so %d bit(s)\n",
                    name, ch.sigma, ch.usableLevels,
                    if (ch.usableLevels < 2) 0 else 31 - ch.usableLevels.countLeadingZeroBits()))
            sb.append("  uniform reading: ${q.maxBitsPerChannel} bits per channel (${q.maxBitsPerModule} bits per module)\n")
            sb.append("  the uniform reading is the weakest channel, so it hides any spare\n")
            if (q.separation.isNotEmpty())
                sb.append(
                    "  joint separation margin: " + q.separation.mapIndexed { i, m ->
                        String.format("${i + 1}b=%.2f", m)
                    }.joinToString("  ") + "  (verdict threshold 4.5)\n",
                )
        }

        sb.append("\nA ring only gets used if its own base plane decodes AND parses.\n")
        sb.append("A row that decodes without a header was read, believed, and dropped.\n\n")

        sb.append("what the real scan does, candidate by candidate:\n")
        sb.append("  #  px/module  fingerprint            ring cells  outcome\n")
        var attempts = 0; val seen = HashSet<Long>()
        // This mirrors the candidate loop in scan, but calls scanWith without a reused
        // calibration.
        for (cand in SymbolDetector.candidates(image, true)) {
            if (!seen.add(cand.fingerprint())) continue
            if (attempts >= MAX_GEOMETRIES) break
            val cppm = Sampler(image, cand.transform).moduleSizeAt(cand.matrixModules / 2, cand.matrixModules / 2)
            val outcome = try {
                val s = scanWith(image, cand)
                String.format("%-11d %s", s.ring.size, if (s.ring.isEmpty()) "READ, ring discarded" else "read with ring")
            } catch (e: PrismDecodeException) {
                String.format("%-11s %s", "-", "failed: ${e.message?.take(44)}")
            }
            sb.append(String.format("  %-2d %-10.2f %-22d %s", attempts, cppm, cand.fingerprint(), outcome)).append("\n")
            attempts++
        }
        if (attempts == 0) sb.append("  no candidates at all\n")
        sb.append("\nThe scan returns the first candidate that reads. If that one shows\n")
        sb.append("'ring discarded' while a later one reads with its ring, the ladder is\n")
        sb.append("settling for a geometry that fits the matrix and not its surround.\n")
        return sb.toString()
    }

    /**
     * Cheap dispersion proxy used to rank rings: mean distance of every cell from its palette value
     * after stretching between the ring's black and white cells. Lower is better.
     */
    internal fun prescore(ring: List<RingSample>): Double {
        // Fewer than 32 cells cannot cover the 32 entry palette, so such rings rank last.
        if (ring.size < Ring.PALETTE_SIZE) return Double.MAX_VALUE // undersampled rings are rejected
        val blackSum = DoubleArray(3); val whiteSum = DoubleArray(3)
        var bc = 0; var wc = 0
        for (cell in ring) {
            val p = Ring.palette[cell.paletteIndex]
            if (p.all { it == 0 }) { for (c in 0..2) blackSum[c] += cell.rgb[c]; bc++ }
            else if (p.all { it == 255 }) { for (c in 0..2) whiteSum[c] += cell.rgb[c]; wc++ }
        }
        // Without at least one black and one white cell there is nothing to stretch between.
        if (bc == 0 || wc == 0) return Double.MAX_VALUE
        for (c in 0..2) { blackSum[c] /= bc; whiteSum[c] /= wc }
        var err = 0.0
        for (cell in ring) for (c in 0..2) {
            // The span is floored at 8 so a flat or inverted black to white range cannot blow up
            // or flip the normalised values. For example, black 100 and white 104 give a span of
            // 8, not 4.
            val range = (whiteSum[c] - blackSum[c]).coerceAtLeast(8.0)
            val normalised = (cell.rgb[c] - blackSum[c]) / range
            err += abs(normalised - Ring.normalised(cell.paletteIndex, c))
        }
        // The score is the mean absolute error per cell and channel.
        return err / (ring.size * 3)
    }

    private fun sampleRing(sampler: Sampler, N: Int, layout: RingLayout, mirrored: Boolean): List<RingSample> {
        val out = ArrayList<RingSample>()
        val centres = Ring.cellCentresInModuleSpace(N, layout)
        for ((i, p) in centres.withIndex()) {
            // A mirrored capture reads the ring at transposed positions.
            val wx = if (mirrored) p[1] else p[0]
            val wy = if (mirrored) p[0] else p[1]
            val rgb = sampler.sampleAt(wx, wy) ?: continue
            // Cell i uses palette entry i % 32, and positions are divided by N into normalised
            // symbol coordinates.
            out.add(RingSample(i % Ring.PALETTE_SIZE, wx / N, wy / N, rgb))
        }
        return out
    }

    // ---- Plane extraction: corrected matrix -> per channel bits -> planes ----

    private fun extractPlanes(
        raw: Array<Array<DoubleArray?>>,
        N: Int,
        calibration: Calibration,
        loading: Loading,
    ): Array<ModuleGrid> {
        val planeCount = loading.planeCount
        val planes = Array(planeCount) { ModuleGrid(N) }
        val candidates = calibration.candidates(loading)
        for (y in 0 until N) for (x in 0 until N) {
            val rawRgb = raw[y][x]
            // An unsampled module reads as level zero in every channel.
            val darkness = if (rawRgb == null)
                IntArray(3)
            else candidates.nearest(
                calibration.correct(rawRgb, Calibrator.normalise(x, N), Calibrator.normalise(y, N)),
            )
            for (c in 0 until 3) {
                val bits = loading.depth(c)
                val codeword = LevelCode.codeword(darkness[c], bits)
                for (b in 0 until bits) {
                    // Bits are written most significant first. With 3 bits, codeword 5 (binary
                    // 101) gives 1, 0, 1 for b = 0, 1, 2.
                    val bit = (codeword ushr (bits - 1 - b)) and 1
                    planes[loading.planeIndex(c, b)][x, y] = (bit == 1)
                }
            }
        }
        return planes
    }

    // ---- Sighting: reason about the symbol WITHOUT reading it ----

    class Sighting(
        val matrixModules: Int,
        val pixelsPerModule: Double,
        val centreX: Double,
        val centreY: Double,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        /** Mean neighbour difference around the symbol's centre. A defocused or moving symbol has little. */
        val sharpness: Double,
    )

    /** Where the symbols are and how sharp each looks, without reading any of them. */
    fun sight(image: PrismImage, wanted: Int = 2): List<Sighting> =
        SymbolDetector.detectAll(image, wanted).map { g ->
            val N = g.matrixModules
            /**
             * These are the module space corners (0,0), (N,0), (N,N) and (0,N). transformPoints
             * overwrites them with image coordinates.
             */
            val corners = floatArrayOf(0f, 0f, N.toFloat(), 0f, N.toFloat(), N.toFloat(), 0f, N.toFloat())
            g.transform.transformPoints(corners)
            val xs = (0..3).map { corners[it * 2].toDouble() }
            val ys = (0..3).map { corners[it * 2 + 1].toDouble() }
            val edges = (0..3).map { i ->
                val j = (i + 1) % 4
                hypot(xs[j] - xs[i], ys[j] - ys[i])
            }
            /**
             * px is the mean side length in pixels, so pixelsPerModule is px / N.
             */
            val px = edges.average()
            val cx = xs.average().toInt()
            val cy = ys.average().toInt()
            // Mean absolute horizontal neighbour difference per channel in a window around the centre.
            // A sharp symbol produces large differences; motion blur or defocus collapses them.
            val half = (px / 4).toInt().coerceAtLeast(8)
            var energy = 0.0
            var count = 0
            /**
             * The upper bounds stop at width - 1 and height - 1, so the neighbour x + 1 stays
             * inside the image.
             */
            for (y in (cy - half).coerceAtLeast(0) until (cy + half).coerceAtMost(image.height - 1))
                for (x in (cx - half).coerceAtLeast(0) until (cx + half).coerceAtMost(image.width - 1)) {
                    val a = image.pixels[y * image.width + x]
                    val b = image.pixels[y * image.width + x + 1]
                    energy += abs(((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)) +
                        abs(((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)) +
                        abs((a and 0xFF) - (b and 0xFF))
                    count++
                }
            Sighting(
                N, px / N,
                centreX = xs.average(), centreY = ys.average(),
                left = floor(xs.min()).toInt(), top = floor(ys.min()).toInt(),
                right = ceil(xs.max()).toInt(), bottom = ceil(ys.max()).toInt(),
                sharpness = if (count > 0) energy / (count * 3) else 0.0,
            )
        }.sortedBy { it.sharpness }

    /** Decode ONE symbol out of an image that may contain several. */
    fun decodeOne(image: PrismImage, sighting: Sighting): DecodeResult {
        // A little of the surrounding field is kept around the symbol.
        val pad = (sighting.pixelsPerModule * 6).toInt().coerceAtLeast(8)
        return decode(image.crop(sighting.left - pad, sighting.top - pad, sighting.right + pad, sighting.bottom + pad))
    }

    /** Where grid slot `index`'s matrix lies in mosaic module space, corners clockwise from top left. */
    private fun mosaicGridCorners(cols: Int, pitch: Double, n: Int, index: Int): List<DoubleArray> {
        // Slots are row major: with 3 columns, index 5 is row 1, column 2.
        val left = (index % cols) * pitch
        val top = (index / cols) * pitch
        return listOf(
            doubleArrayOf(left, top),
            doubleArrayOf(left + n, top),
            doubleArrayOf(left + n, top + n),
            doubleArrayOf(left, top + n),
        )
    }

    private fun qualityHint(q: CaptureQuality?, symbolBits: Int): String {
        if (q == null) return ""
        val capacity = q.maxBitsPerChannel
        val base = "; the calibration ring measures this capture at $capacity bit(s) per channel" +
            " (${q.maxBitsPerModule} bits per module)"
        // A hint to improve the capture is added only when the ring measures fewer bits than the
        // symbol uses.
        return if (capacity < symbolBits)
            base + ", below the $symbolBits this symbol uses, so move closer, steady the shot or improve the light"
        else base
    }
}
