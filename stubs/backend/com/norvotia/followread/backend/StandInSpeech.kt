// Stand-in for the app's backend (NOT the real server): its speech recogniser. It does no recognition of
// its own: Debian's `ffmpeg` makes 16 kHz mono WAV of any audio/video, and Debian's pocketsphinx
// (`pocketsphinx_continuous`, English model of pocketsphinx-en-us) decodes the words with their times.
package com.norvotia.followread.backend

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.TimeUnit

object StandInSpeech {
    data class HeardWord(val word: String, val startMs: Long, val endMs: Long)
    data class HeardSentence(val text: String, val startMs: Long, val endMs: Long)

    /** A pause at least this long between two words ends a sentence. */
    private const val SENTENCE_GAP_MS = 400L
    private const val MODEL = "/usr/share/pocketsphinx/model/en-us"

    /** The words heard in [media], in order, with their times; silence gives none. */
    fun hear(media: File): List<HeardWord> {
        val dir = Files.createTempDirectory("standin-speech").toFile()
        try {
            val wav = File(dir, "speech.wav")
            run(listOf("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", media.absolutePath,
                "-vn", "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", wav.absolutePath), dir)
                .let { (code, log) -> if (code != 0) throw IOException("ffmpeg could not read $media: $log") }
            val (_, out) = run(listOf("pocketsphinx_continuous", "-infile", wav.absolutePath, "-time", "yes",
                "-hmm", "$MODEL/en-us", "-lm", "$MODEL/en-us.lm.bin", "-dict", "$MODEL/cmudict-en-us.dict",
                "-logfn", "/dev/null"), dir)
            // With -time yes each word comes on a line "word start end confidence" (seconds).
            return out.lines().mapNotNull { line ->
                val p = line.trim().split(Regex("\\s+"))
                val start = p.getOrNull(1)?.toDoubleOrNull()
                val end = p.getOrNull(2)?.toDoubleOrNull()
                if (p.size != 4 || start == null || end == null || p[3].toDoubleOrNull() == null) return@mapNotNull null
                val word = p[0].substringBefore('(')
                if (word.isEmpty() || word[0] in "<[+") null
                else HeardWord(word, (start * 1000).toLong(), (end * 1000).toLong())
            }
        } finally {
            dir.deleteRecursively()
        }
    }

    /** The words heard in [media] grouped into sentences, split where the speaker pauses. */
    fun sentences(media: File): List<HeardSentence> {
        val groups = mutableListOf<MutableList<HeardWord>>()
        for (w in hear(media)) {
            val last = groups.lastOrNull()
            if (last == null || w.startMs - last.last().endMs >= SENTENCE_GAP_MS) groups.add(mutableListOf(w))
            else last.add(w)
        }
        return groups.map { g -> HeardSentence(g.joinToString(" ") { it.word }, g.first().startMs, g.last().endMs) }
    }

    /** All the words heard in [media], joined; "" for silence. */
    fun transcribe(media: File): String = hear(media).joinToString(" ") { it.word }

    private fun run(command: List<String>, dir: File): Pair<Int, String> {
        val process = ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        process.outputStream.close()
        val out = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            throw IOException("${command[0]} timed out")
        }
        return process.exitValue() to out
    }
}
