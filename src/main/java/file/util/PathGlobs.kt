/*
 * Lists the entries of one directory whose names match a glob, every entry by default, and closes
 * the stream before returning.
 */
package file.util

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal abstract class PathGlobs : FileScanBase() {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun listMatching(path: Path, glob: String = "*"): List<Path> {
            return Files.newDirectoryStream(path, glob).use { stream ->
                stream.toList()
            }
        }
    }
}
