package dev.prism.core

/**
 * A decode failure that keeps what the decoder learned along the way: the
 * capture measurements, the per-plane results and where the symbol was found.
 *
 * @property quality the measurements behind the capture report.
 * @property planes what RS did on every plane.
 */
public class PrismDecodeException(
    message: String,
    cause: Throwable? = null,
    public val quality: CaptureQuality? = null,
    public val planes: List<PlaneReport> = emptyList(),
    public val symbolFound: Boolean = true,
    public val symbolPixels: Double = 0.0,
    public val symbolCentreX: Double = 0.0,
    public val symbolCentreY: Double = 0.0,
) : Exception(message, cause)
