package dev.prism.core

/** The payload or options cannot be encoded, such as a payload too large for any version. */
public class PrismEncodeException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
