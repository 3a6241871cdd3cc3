package dev.prism.core

/**
 * What was decoded: a PRISM colour symbol or a plain QR code.
 */
enum class SymbolKind { PRISM, PLAIN_QR }
