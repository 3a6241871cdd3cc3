/*
 * Declares the four error-correction levels that encode options select and decode results report.
 */
package dev.prism.core

enum class EcLevel { L, M, Q, H }
