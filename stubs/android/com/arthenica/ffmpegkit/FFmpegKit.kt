// STAND-IN for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves. It is not that library:
// it holds only the members the app calls (FFmpegKit.execute, FFmpegSession's return code and logs,
// ReturnCode.isSuccess) and hands each command on to Debian's `ffmpeg` binary (apt package ffmpeg),
// so conversions, splits and exports really run and their exit codes and logs come back.
package com.arthenica.ffmpegkit

import java.util.concurrent.TimeUnit

class ReturnCode(val value: Int) {
    companion object {
        const val SUCCESS = 0

        @JvmStatic
        fun isSuccess(code: ReturnCode?): Boolean = code?.value == SUCCESS
    }

    override fun toString() = value.toString()
}

class Log(val message: String)

class FFmpegSession internal constructor(val arguments: List<String>) {
    var returnCode: ReturnCode? = null
        internal set
    val logs = mutableListOf<Log>()
    val allLogsAsString: String? get() = logs.joinToString("\n") { it.message }
}

object FFmpegKit {
    /** Runs `ffmpeg` with [command] split as a shell would split it (quotes group, a backslash escapes). */
    @JvmStatic
    fun execute(command: String): FFmpegSession = executeWithArguments(parseArguments(command))

    @JvmStatic
    fun executeWithArguments(arguments: List<String>): FFmpegSession {
        val session = FFmpegSession(arguments)
        try {
            val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-hide_banner") + arguments)
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader().useLines { lines -> lines.forEach { session.logs += Log(it) } }
            if (!process.waitFor(10, TimeUnit.MINUTES)) process.destroyForcibly()
            session.returnCode = ReturnCode(process.exitValue())
        } catch (e: Exception) {
            session.logs += Log(e.toString())
            session.returnCode = ReturnCode(255)
        }
        return session
    }

    internal fun parseArguments(command: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArg = false
        var escaped = false
        for (c in command) {
            when {
                escaped -> { current.append(c); escaped = false }
                quote == null && c == '\\' -> { escaped = true; inArg = true }
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                c == '\'' || c == '"' -> { quote = c; inArg = true }
                c.isWhitespace() -> if (inArg) { args += current.toString(); current.clear(); inArg = false }
                else -> { current.append(c); inArg = true }
            }
        }
        if (inArg) args += current.toString()
        return args
    }
}
