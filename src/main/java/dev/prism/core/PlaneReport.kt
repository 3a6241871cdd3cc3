package dev.prism.core

/** What Reed-Solomon did to one plane's QR blocks. */
public data class PlaneReport(
    val index: Int,
    val decoded: Boolean,
    val errorsCorrected: Int,
    val failure: String? = null,
)
