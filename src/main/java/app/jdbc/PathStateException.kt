/*
 * Carries a file path alongside an IllegalStateException message and optional cause.
 */
package app.jdbc

import java.nio.file.Path

class PathStateException(
    private val path: Path,
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
