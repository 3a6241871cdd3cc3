package dev.prism.core

/** Minimum Prism wire version. */
const val PRISM_MIN_VERSION: Int = 2
