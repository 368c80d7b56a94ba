/*
 * IO exceptions for a missing file or unsupported access, plus an empty options type.
 */
package files

import java.io.IOException

class FileMissingException(val uri: String, cause: Throwable) : IOException("No file at $uri", cause)

class UnsupportedAccessException(cause: Throwable) : IOException(cause)

class ReadOptions
