// Stand-in for the app's backend (NOT the real server): text and audio computations used by
// BackendStandIn — a small glossary translator, the core analysis derived from segment text,
// practice feedback scoring, subtitle parsing and WAV helpers.
package com.norvotia.followread.backend

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

internal object StandInText {
    private val GLOSSARY: Map<String, String> = (
        "hello:你好,hi:嗨,bye:再见,goodbye:再见,yes:是的,no:不,not:不,please:请,thank:谢谢,thanks:谢谢," +
            "sorry:对不起,i:我,me:我,my:我的,mine:我的,you:你,your:你的,he:他,him:他,his:他的,she:她," +
            "her:她的,it:它,its:它的,we:我们,us:我们,our:我们的,they:他们,them:他们,their:他们的,this:这," +
            "that:那,these:这些,those:那些,here:这里,there:那里,what:什么,who:谁,where:哪里,when:什么时候," +
            "why:为什么,how:怎么,which:哪个,am:是,is:是,are:是,was:是,were:是,be:是,do:做,does:做,did:做," +
            "have:有,has:有,had:有,can:能,could:能,will:将,would:会,should:应该,must:必须,go:去,come:来," +
            "get:得到,make:做,take:拿,give:给,see:看见,look:看,watch:观看,listen:听,hear:听见,say:说,tell:告诉," +
            "speak:说,talk:谈话,read:读,write:写,sing:唱,dance:跳舞,play:玩,run:跑,walk:走,jump:跳,swim:游泳," +
            "eat:吃,drink:喝,sleep:睡觉,like:喜欢,love:爱,want:想要,need:需要,know:知道,think:认为,feel:感觉," +
            "help:帮助,find:找到,open:打开,close:关上,sit:坐,stand:站,wake:醒,put:放,turn:转,pick:捡,name:名字," +
            "friend:朋友,mother:妈妈,mom:妈妈,father:爸爸,dad:爸爸,family:家庭,brother:兄弟,sister:姐妹," +
            "baby:宝宝,boy:男孩,girl:女孩,teacher:老师,school:学校,home:家,house:房子,room:房间,book:书," +
            "apple:苹果,water:水,milk:牛奶,food:食物,cat:猫,dog:狗,bird:鸟,fish:鱼,star:星星,sun:太阳," +
            "moon:月亮,sky:天空,tree:树,flower:花,day:天,night:夜晚,morning:早上,time:时间,today:今天," +
            "tomorrow:明天,now:现在,good:好的,great:很棒的,nice:好的,happy:快乐的,sad:难过的,big:大的," +
            "little:小的,small:小的,new:新的,old:旧的,red:红色,blue:蓝色,green:绿色,yellow:黄色,one:一," +
            "two:二,three:三,four:四,five:五,and:和,or:或者,but:但是,with:和,to:到,in:在里面,on:在上面," +
            "at:在,for:为了,of:的,from:从,up:上,down:下,out:出,all:所有,very:非常,too:也,so:所以,again:再," +
            "let:让,together:一起,everyone:大家,world:世界,way:方式,car:汽车,ball:球,game:游戏," +
            "a:一个,an:一个,the:,some:一些,many:许多,much:很多,more:更多,lot:许多,well:好,fine:好").split(',')
        .map { it.split(':', limit = 2) }.associate { it[0] to it[1] }
    private val STOP = ("a an the and or but is are am was were be to of in on at for it its i you he she we they me my your his her our this that " +
        "do does did not so with from have has had will can what who how there here them him us oh yes no").split(' ').toSet()
    private val PARTICLES = setOf("up", "down", "out", "off", "on", "in", "at", "over", "back", "away", "around")
    private val PUNCT = mapOf(',' to "，", '.' to "。", '?' to "？", '!' to "！", ';' to "；", ':' to "：")
    fun sha256Hex(s: String): String = sha256Hex(s.toByteArray(Charsets.UTF_8))
    fun sha256Hex(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /** Same normalization the app hashes segment text with (trim, collapse whitespace). */
    fun textHash(text: String): String = sha256Hex(text.trim().replace(Regex("\\s+"), " "))
    fun expand(text: String): String = text.replace('’', '\'')
        .replace(Regex("(?i)\\bcan't\\b"), "can not").replace(Regex("(?i)\\bwon't\\b"), "will not")
        .replace(Regex("(?i)n't\\b"), " not").replace(Regex("(?i)'m\\b"), " am").replace(Regex("(?i)'re\\b"), " are")
        .replace(Regex("(?i)'s\\b"), " is").replace(Regex("(?i)'ll\\b"), " will").replace(Regex("(?i)'ve\\b"), " have")
        .replace(Regex("(?i)'d\\b"), " would")
    fun words(text: String): List<String> = Regex("[A-Za-z]+").findAll(expand(text)).map { it.value.lowercase() }.toList()
    /** Glossary meaning of a word, also trying it without an -ing/-ed/-es/-s ending. */
    private fun lookup(w: String): String? = w.lowercase().let { l ->
        GLOSSARY[l] ?: listOf("ing", "ed", "es", "s").filter { l.length > it.length + 2 && l.endsWith(it) }
            .firstNotNullOfOrNull { l.removeSuffix(it).let { stem -> GLOSSARY[stem] ?: GLOSSARY[stem + "e"] } }
    }
    /** Word-by-word English→Chinese rendering through the glossary; unknown words (names) stay. */
    fun translateEnZh(text: String): String {
        val sb = StringBuilder()
        for (m in Regex("[A-Za-z]+|[0-9]+|\\S").findAll(expand(text))) {
            val t = m.value
            val zh = if (t[0].isLetter()) lookup(t) else null
            when {
                zh != null -> sb.append(zh)
                t[0].isLetterOrDigit() -> { if (sb.isNotEmpty()) sb.append(' '); sb.append(t) }
                else -> PUNCT[t[0]]?.let { sb.append(it) }
            }
        }
        return sb.toString().replace(Regex(" (?=[\\p{IsHan}，。？！；：])"), "").trim()
    }
    /** Part of speech guessed from the ending. */
    private fun pos(w: String): String = when {
        w.endsWith("ly") -> "adv."; w.endsWith("ing") || w.endsWith("ed") -> "v."
        listOf("ful", "ous", "able", "ive", "y").any { w.endsWith(it) } -> "adj."; else -> "n."
    }
    data class SegText(val id: Long, val text: String)
    /** The core analysis of a material, computed from its segment texts. */
    fun coreAnalysis(segs: List<SegText>): Map<String, Any?> {
        val sentences = segs.filter { it.text.isNotBlank() }
        val freq = LinkedHashMap<String, Int>()
        sentences.forEach { s -> words(s.text).filter { it.length >= 3 && it !in STOP }.forEach { freq[it] = (freq[it] ?: 0) + 1 } }
        val keywords = freq.entries.sortedByDescending { it.value }.take(20).mapIndexed { i, e ->
            mapOf("id" to "k_${i + 1}", "word" to e.key, "pos" to pos(e.key), "meaningZh" to lookup(e.key),
                "sentence" to sentences.firstOrNull { e.key in words(it.text) }?.text, "importance" to min(5, e.value))
        }
        val phrases = LinkedHashMap<String, String>()
        for (s in sentences) {
            val ws = words(s.text)
            for (i in 0 until ws.size - 1) {
                val p = when {
                    ws[i] !in STOP && ws[i + 1] in PARTICLES -> "${ws[i]} ${ws[i + 1]}"
                    i + 2 < ws.size && ws[i] == "a" && ws[i + 1] == "lot" && ws[i + 2] == "of" -> "a lot of"
                    ws[i] !in STOP && ws[i + 1] !in STOP && lookup(ws[i]) != null -> "${ws[i]} ${ws[i + 1]}"
                    else -> null
                }
                if (p != null && p !in phrases) phrases[p] = s.text
            }
        }
        val patterns = sentences.map { it.text }.filter { words(it).size >= 3 }.distinctBy { words(it).take(2) }.take(5)
        return mapOf(
            "contentHash" to sha256Hex(sentences.joinToString("\n") { it.text.trim() }), "keywords" to keywords,
            "phrases" to phrases.entries.take(10).mapIndexed { i, e ->
                mapOf("id" to "ph_${i + 1}", "phrase" to e.key, "meaningZh" to translateEnZh(e.key), "originalSentence" to e.value,
                    "example" to e.value, "sentence" to e.value, "importance" to max(1, 5 - i / 2), "translationZh" to translateEnZh(e.value))
            },
            "patterns" to patterns.mapIndexed { i, s ->
                val head = expand(s).trim().split(Regex("\\s+")).take(2).joinToString(" ").trimEnd(',', '.', '?', '!')
                mapOf("id" to "pt_${i + 1}", "pattern" to "$head ...", "originalSentence" to s, "example" to s,
                    "explanationZh" to "以「$head」开头，后面接具体内容：${translateEnZh(s)}", "importance" to max(1, 5 - i), "translationZh" to translateEnZh(s))
            },
            "sentences" to sentences.map {
                mapOf("id" to "s_${it.id}", "segmentId" to it.id, "textHash" to textHash(it.text), "original" to it.text,
                    "textEn" to it.text, "translationZh" to translateEnZh(it.text))
            },
        )
    }
    /** Word-level similarity (1 - edit distance / longer length) between two utterances. */
    fun similarity(a: String, b: String): Double {
        val x = words(a); val y = words(b)
        if (x.isEmpty() && y.isEmpty()) return 1.0
        val d = Array(x.size + 1) { IntArray(y.size + 1) }
        for (i in 0..x.size) d[i][0] = i
        for (j in 0..y.size) d[0][j] = j
        for (i in 1..x.size) for (j in 1..y.size) {
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + if (x[i - 1] == y[j - 1]) 0 else 1)
        }
        return 1.0 - d[x.size][y.size].toDouble() / max(x.size, y.size)
    }
    fun tidySentence(s: String): String {
        val t = s.trim().replace(Regex("\\s+"), " ").replace(Regex("\\bi\\b"), "I").replaceFirstChar { it.uppercase() }
        return if (t.isEmpty() || t.last() in ".?!") t else "$t."
    }
    fun phraseFeedback(phraseEn: String, asr: String): Map<String, Any?> {
        val sim = similarity(phraseEn, asr)
        val missing = words(phraseEn).filter { it !in words(asr).toSet() }.distinct()
        val level = if (sim >= 0.85) "L1" else if (sim >= 0.5) "L2" else "L3"
        val comment = when (level) {
            "L1" -> "读得很准确（匹配度 ${(sim * 100).toInt()}%），继续保持！"
            "L2" -> "大体正确（匹配度 ${(sim * 100).toInt()}%），注意这些词：${missing.joinToString(", ")}"
            else -> "和目标短语差别较大（匹配度 ${(sim * 100).toInt()}%），请再听一遍原音后跟读。"
        }
        return mapOf("level" to level, "commentZh" to comment, "correctedEn" to phraseEn.trim(), "qaReplyZh" to null)
    }
    fun sentenceFeedback(pattern: String?, asr: String, followup: String?): Map<String, Any?> {
        val frame = words(pattern?.replace("...", " ").orEmpty())
        val said = words(asr)
        val usesFrame = frame.isEmpty() || said.windowed(frame.size).any { it == frame }
        val level = when { usesFrame && said.size >= frame.size + 3 -> "good"; usesFrame -> "ok"; else -> "retry" }
        val comment = when (level) {
            "good" -> "用上了句型「${pattern.orEmpty()}」，句子完整，共 ${said.size} 个词。"
            "ok" -> "用上了句型，但内容还可以更丰富一些（现在只有 ${said.size} 个词）。"
            else -> "没有听到句型「${pattern.orEmpty()}」，试着用它开头再说一次。"
        }
        val qa = followup?.takeIf { it.isNotBlank() }?.let { "针对「${it.trim()}」，你的回答是：${translateEnZh(asr)}" }
        return mapOf("level" to level, "commentZh" to comment, "correctedEn" to tidySentence(asr), "qaReplyZh" to qa)
    }
    data class Cue(val start: Double, val end: Double, val text: String)
    /** Parses SRT / WebVTT cues or LRC lines. */
    fun parseSubtitle(raw: String, durationSec: Double): List<Cue> {
        val time = "((?:\\d{1,2}:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})"
        val arrow = Regex("$time\\s*-->\\s*$time")
        fun sec(t: String): Double = t.replace(',', '.').split(':').fold(0.0) { acc, v -> acc * 60 + v.toDouble() }
        val lines = raw.replace("\uFEFF", "").lines()
        val cues = mutableListOf<Cue>()
        var i = 0
        while (i < lines.size) {
            val m = arrow.find(lines[i++]) ?: continue
            val text = StringBuilder()
            while (i < lines.size && lines[i].isNotBlank()) { text.append(lines[i].trim()).append(' '); i++ }
            val t = text.toString().replace(Regex("<[^>]+>"), "").trim()
            if (t.isNotEmpty()) cues += Cue(sec(m.groupValues[1]), sec(m.groupValues[2]), t)
        }
        if (cues.isNotEmpty()) return cues
        val lrc = Regex("^\\[(\\d+):(\\d+(?:\\.\\d+)?)](.*)$")
        val marks = lines.mapNotNull { lrc.find(it.trim()) }.map { it.groupValues[1].toDouble() * 60 + it.groupValues[2].toDouble() to it.groupValues[3].trim() }
        return marks.mapIndexedNotNull { k, (s, t) ->
            val end = marks.getOrNull(k + 1)?.first ?: max(durationSec, s + 2.0)
            if (t.isEmpty()) null else Cue(s, end, t)
        }
    }
    /** Duration in seconds of a PCM WAV (null when [b] is not one). */
    fun wavDurationSec(b: ByteArray): Double? {
        if (b.size < 44 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(b, 8, 4, Charsets.ISO_8859_1) != "WAVE") return null
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12
        var rate = 0; var ch = 0; var bits = 0
        while (p + 8 <= b.size) {
            val id = String(b, p, 4, Charsets.ISO_8859_1)
            val len = bb.getInt(p + 4)
            if (id == "fmt ") { ch = bb.getShort(p + 10).toInt(); rate = bb.getInt(p + 12); bits = bb.getShort(p + 22).toInt() }
            if (id == "data" && rate > 0) return min(len.coerceAtLeast(0), b.size - p - 8).toDouble() / (rate * ch.coerceAtLeast(1) * (bits / 8).coerceAtLeast(1))
            p += 8 + len + (len and 1)
        }
        return null
    }
    /** Peaks synthesized from the segment timeline: speech inside segments, quiet in the gaps. */
    fun timelinePeaks(durationSec: Double, cues: List<Cue>, perSecond: Int): List<Float> =
        (0 until (durationSec * perSecond).toInt().coerceAtLeast(0)).map { k ->
            val t = k.toDouble() / perSecond
            val cue = cues.firstOrNull { t >= it.start && t < it.end }
            if (cue == null) 0.04f else {
                val c = cue.text[((t - cue.start) / (cue.end - cue.start) * cue.text.length).toInt().coerceIn(0, cue.text.length - 1)]
                (0.35 + 0.55 * abs(sin(c.code * 0.7 + k * 0.3))).toFloat()
            }
        }
    /** An 8-bit mono silent WAV of the given length, served as a material's media. */
    fun silentWav(durationSec: Int, rate: Int = 4000): ByteArray {
        val n = rate * durationSec.coerceIn(1, 1800)
        val bb = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        repeat(n) { bb.put(128.toByte()) }
        return bb.array()
    }
}
