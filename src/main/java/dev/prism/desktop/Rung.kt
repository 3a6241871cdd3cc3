package dev.prism.desktop

import dev.prism.core.EcLevel

/**
 * One decode attempt - a symbol geometry plus the error-correction level to
 * read it at - and the label it is reported under.
 */
internal class Rung(val version: Int, val ec: EcLevel, val name: String)
