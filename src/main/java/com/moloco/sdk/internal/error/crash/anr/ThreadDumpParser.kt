package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException

/**
 * Parses an Android ANR trace text file (as delivered by
 * `ApplicationExitInfo.getTraceInputStream()`) into threads.
 *
 * Without a limit every thread is kept with all of its frames. With a limit, the first thread named
 * `"main"` is always kept, plus at most `limit` other threads that carry parsed frames; parsing stops
 * once both are found.
 */
internal class ThreadDumpParser {

    /** Returns the first thread named `"main"`, or `null` when there is none. */
    fun findMainThread(threads: List<ThreadInfo>): ThreadInfo? = threads.firstOrNull { it.name == "main" }

    /** Parse [reader] into threads, keeping at most [limit] threads besides `"main"`. */
    fun parse(
        reader: BufferedReader,
        limit: Int,
        maxFrames: Int,
        frameMatcher: (className: String) -> Boolean,
        onReadError: (IOException) -> Unit,
    ): List<ThreadInfo> = parseLines(reader.lineSequence(), limit, maxFrames, frameMatcher, onReadError)

    /** Parse [lines] into threads; a `null` [limit] keeps every thread and every frame. */
    @Suppress("LongMethod", "NestedBlockDepth", "CyclomaticComplexMethod")
    fun parseLines(
        lines: Sequence<String>,
        limit: Int?,
        maxFrames: Int,
        frameMatcher: (className: String) -> Boolean,
        onReadError: (IOException) -> Unit,
    ): List<ThreadInfo> {
        val selected = mutableListOf<ThreadInfo>()
        var currentHeader: MatchResult? = null
        var currentFrames = mutableListOf<StackFrame>()
        // Set when the current main thread carries a frame accepted by frameMatcher.
        var currentIsDaemon = false
        var currentIsMain = false
        var mainEmitted = false
        var otherThreadsEmitted = 0
        var frameLimit = Int.MAX_VALUE

        fun frameLimitForCurrentThread(): Int = when {
            limit == null -> Int.MAX_VALUE
            // Other threads are no longer kept once the limit is reached, so their frames are skipped.
            !currentIsMain && otherThreadsEmitted >= limit -> 0
            else -> maxFrames
        }

        fun isDone(): Boolean = limit != null && mainEmitted && otherThreadsEmitted >= limit

        fun flushThread() {
            currentHeader?.let { header ->
                val thread = ThreadInfo(
                    name = header.groupValues[1],
                    // -1 when the tid does not parse as a Long.
                    tid = header.groupValues[2].toLongOrNull() ?: -1L,
                    state = header.groupValues[3],
                    frames = currentFrames,
                    isDaemon = currentIsDaemon,
                )
                when {
                    limit == null -> selected += thread
                    thread.name == "main" && !mainEmitted -> {
                        mainEmitted = true
                        selected += thread
                    }
                    // Threads with no parsed frames are dropped, including those given a frame
                    // limit of 0.
                    thread.frames.isNotEmpty() && otherThreadsEmitted < limit -> {
                        otherThreadsEmitted++
                        selected += thread
                    }
                }
            }
            currentHeader = null
            // A fresh list is needed because the kept ThreadInfo still holds the previous one.
            currentFrames = mutableListOf()
            currentIsDaemon = false
            currentIsMain = false
        }

        try {
            for (line in lines) {
                val headerMatch = THREAD_HEADER.find(line)
                if (headerMatch != null) {
                    flushThread()
                    // Checked after flushing, so the finished thread is kept before the rest of
                    // the input is skipped.
                    if (isDone()) return selected
                    currentHeader = headerMatch
                    // Only the first thread named main is treated as main; later ones count as
                    // other threads.
                    currentIsMain = headerMatch.groupValues[1] == "main" && !mainEmitted
                    frameLimit = frameLimitForCurrentThread()
                    continue
                }
                // Lines before the first thread header are ignored.
                if (currentHeader == null) continue
                val underFrameLimit = currentFrames.size < frameLimit
                // The main thread is scanned past the frame limit for frameMatcher only.
                if (!underFrameLimit && !currentIsMain) continue
                val frameMatch = FRAME_PATTERN.find(line) ?: continue
                // Only the kept main thread is tested against frameMatcher, and only until the
                // first match.
                if (currentIsMain && !currentIsDaemon && frameMatcher(frameMatch.groupValues[1])) {
                    currentIsDaemon = true
                }
                if (!underFrameLimit) continue
                val fileLine = frameMatch.groupValues[3]
                val sourceMatch = SOURCE_LINE_PATTERN.find(fileLine)
                val fileName = when {
                    sourceMatch != null -> sourceMatch.groupValues[1]
                    fileLine.isBlank() || fileLine == "Native Method" || fileLine == "Unknown Source" -> null
                    else -> fileLine
                }
                // A negative line number, as in Foo.java:-2, keeps the file name but gives a null
                // line.
                currentFrames += StackFrame(
                    className = frameMatch.groupValues[1],
                    methodName = frameMatch.groupValues[2],
                    file = fileName,
                    line = sourceMatch?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 },
                )
            }
        } catch (e: IOException) {
            // Threads read before the failure are still returned, and the one in progress is
            // flushed below.
            onReadError(e)
        }
        flushThread() // trailing thread

        return selected
    }

    internal class ThreadInfo(
        val name: String,
        val tid: Long,
        val state: String,
        val frames: List<StackFrame>,
        val isDaemon: Boolean,
    )

    internal class StackFrame(
        val className: String,
        val methodName: String,
        val file: String?,
        val line: Int?,
    )

    internal companion object {
        /**
         * Example: "main" prio=5 tid=1 Native gives name main, tid 1, state Native; the daemon
         * marker is matched but not captured.
         */
        val THREAD_HEADER = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")
        /**
         * Example: "  at android.os.Looper.loop(Looper.java:193)" gives class android.os.Looper,
         * method loop and source Looper.java:193.
         */
        val FRAME_PATTERN = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")
        val SOURCE_LINE_PATTERN = Regex("""^(.+):(-?\d+)$""")
    }
}
