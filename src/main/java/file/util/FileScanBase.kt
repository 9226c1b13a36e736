package file.util

/** Base of the file-listing helpers (PathGlobs). */
internal abstract class FileScanBase
