package dev.prism.desktop

/** A bad command-line invocation. */
private class UsageException(message: String) : Exception(message)
