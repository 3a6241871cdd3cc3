package dev.prism.desktop

/** Thrown for bad user input. */
internal class InputException(message: String) : Exception(message)
