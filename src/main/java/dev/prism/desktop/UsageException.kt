package dev.prism.desktop

/** A bad command-line invocation. */
internal class UsageException(message: String) : Exception(message)
