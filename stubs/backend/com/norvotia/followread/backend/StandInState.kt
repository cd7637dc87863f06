// Stand-in for the app's backend (NOT the real server): the in-memory state of BackendStandIn —
// users, tokens, materials, tags, import quota, points, invites, messages, orders — and the rules
// that change it. Every answer the stand-in gives is computed from this state.
package com.norvotia.followread.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

internal class ApiError(val http: Int, msg: String, val biz: String? = null) : RuntimeException(msg) {
    val code: Int get() = if (http == 200) 42000 else http * 100
}
internal fun bad(msg: String): Nothing = throw ApiError(400, msg)
internal fun notFound(msg: String): Nothing = throw ApiError(404, msg)
internal fun biz(biz: String, msg: String): Nothing = throw ApiError(200, msg, biz)
internal const val DAY = 86_400_000L

internal class UserRec(val id: Long, val publicId: String, val inviteCode: String, val createdAt: Long, var nickname: String) {
    var phone: String? = null; var password: String? = null; var avatarUrl: String? = null; var wechatOpenId: String? = null
    var channel = "phone_sms"; var inviteCodeUsed: String? = null; var invitedBy: Long? = null; var inviteRewarded = false; var freeInitGranted = false
    var creditBalance = 0; var poolSeconds = 0; var poolUntil = 0L; var planCode: String? = null; var durationType: String? = null
    var totalEarned = 0; var totalSpent = 0; var totalExpired = 0; var studySeconds = 0L
    val batches = mutableListOf<Batch>(); val lots = mutableListOf<PointLot>(); val pointLogs = mutableListOf<PointLog>()
    val checkins = sortedSetOf<LocalDate>(); val exchanges = LinkedHashMap<String, Map<String, Any?>>()
    val exchangeDays = mutableListOf<Pair<LocalDate, Int>>(); val readMsgIds = mutableSetOf<Long>()
    val studies = LinkedHashMap<Long, Long>() // materialId -> last study time
}

internal class Batch(val id: Long, val source: String, val totalSeconds: Int, val expireAt: Long) { var usedSeconds = 0 }
internal class PointLot(var remaining: Int, val expireAt: Long)
internal class PointLog(val change: Int, val reason: String, val bizNo: String?, val remark: String?, val createdAt: Long, val expireAt: Long?)
internal class TokenRec(val userId: Long, val access: String, val refresh: String, var accessExp: Long, val refreshExp: Long)
internal class TagRec(val id: Long, val category: String, val name: String, val sortOrder: Int)
internal class SegRec(val id: Long, var seq: Int, var text: String, var start: Double, var end: Double, var np: Boolean = false)
internal class MatRec(val id: Long, val publicId: String, val ownerId: Long?, var title: String, var fileType: String, val source: String, var durationSec: Int, val createdAt: Long) {
    val segments = mutableListOf<SegRec>(); val tagIds = mutableListOf<Long>(); val hiddenFor = mutableSetOf<Long>(); val objectKeys = mutableListOf<String>()
    var importStatus = "completed"; var importStage: String? = "core_done"; var importError: String? = null; var retryRecommended: Boolean? = null
    var declaredSegmentCount = 0; var partsDone = 0; var contentHash: String? = null
    /** partIndex -> (object key, start offset in seconds) of each direct-upload part the server accepted. */
    val partKeys = sortedMapOf<Int, Pair<String, Double>>()
}
internal class Product(val id: Long, val bizType: String, val code: String, val name: String, val priceCent: Int, val sortOrder: Int,
    val creditCount: Int? = null, val planCode: String? = null, val durationType: String? = null, val durationDays: Int? = null, val importSeconds: Int? = null)
internal class Plan(val id: Long, val code: String, val name: String, val maxMaterials: Int, val maxFileSizeMb: Int, val maxDurationMin: Int, val importQuotaSeconds: Int, val sortOrder: Int)
internal class Rule(val id: Long, val code: String, val name: String, val costPoints: Int, val importSeconds: Int, val sortOrder: Int)
internal class OrderRec(val orderNo: String, val userId: Long, val product: Product, val createdAt: Long) {
    var status = "pending"; var paidAt: Long? = null; var hidden = false
}
internal class MsgRec(val id: Long, val title: String, val body: String, val actionText: String?, val actionUrl: String?, val publishAt: Long, val userId: Long?)

/** One stored feedback submission (readable by tests through BackendStandIn.feedbacks()). */
data class FeedbackRecord(val userId: Long, val content: String, val contact: String, val imageBytes: Int?)

/** A featured (editorial) content item of the public catalog. */
data class FeaturedItem(val id: Long, val title: String, val titleEn: String?, val contentType: String, val intro: String, val recommendReason: String,
    val cefr: String? = null, val ageMin: Int? = null, val ageMax: Int? = null, val durationLabel: String? = null, val episodesLabel: String? = null,
    val howToPractice: String? = null, val publisher: String? = null, val tags: String? = null, val themeTitle: String? = null, val updatedAt: Long = System.currentTimeMillis())

internal class Store(private val origin: String) {
    val rnd = SecureRandom()
    val zone: ZoneId = ZoneId.systemDefault()
    var clockOffset = 0L
    private var seq = 1000L
    fun nextId(): Long = ++seq
    fun now(): Long = System.currentTimeMillis() + clockOffset
    fun today(): LocalDate = LocalDate.ofInstant(Instant.ofEpochMilli(now()), zone)
    fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).truncatedTo(ChronoUnit.SECONDS).toString() }
    fun hex(n: Int): String = (1..n).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
    val users = LinkedHashMap<Long, UserRec>(); val tokens = HashMap<String, TokenRec>(); val refreshTokens = HashMap<String, TokenRec>()
    val smsCodes = HashMap<String, Triple<String, Long, Int>>() // phone -> (code, expiry, failed tries)
    val wechatCodes = HashMap<String, Pair<String, String?>>(); val usedWechatCodes = mutableSetOf<String>()
    val materials = LinkedHashMap<String, MatRec>(); val tags = mutableListOf<TagRec>(); val blobs = HashMap<String, Pair<ByteArray, String>>()
    val orders = LinkedHashMap<String, OrderRec>(); val messages = mutableListOf<MsgRec>(); val feedbacks = mutableListOf<FeedbackRecord>()
    val featured = mutableListOf<FeaturedItem>(); val usedProofs = mutableSetOf<String>(); val requestLog = mutableListOf<String>()
    val plans = listOf(Plan(1, "free", "普通用户", 20, 200, 30, 600, 1), Plan(2, "standard", "标准会员", 500, 1024, 180, 36000, 2))
    val products = listOf(
        Product(1, "membership", "vip_month", "月度会员", 2800, 1, planCode = "standard", durationType = "month", durationDays = 30, importSeconds = 36000),
        Product(2, "membership", "vip_year", "年度会员", 19800, 2, planCode = "standard", durationType = "year", durationDays = 365, importSeconds = 432000),
        Product(3, "duration_pack", "addon_60m", "加购60分钟导入时长", 990, 3, importSeconds = 3600),
        Product(4, "credit", "credit_10", "精读次数 ×10", 600, 4, creditCount = 10),
    )
    val rules = listOf(Rule(1, "import_10m", "兑换10分钟导入时长", 100, 600, 1), Rule(2, "import_30m", "兑换30分钟导入时长", 280, 1800, 2))

    init {
        listOf("level" to "听力1阶", "level" to "听力2阶", "level" to "听力3阶", "type" to "儿歌", "type" to "绘本",
            "type" to "对话", "type" to "动画", "scene" to "自我介绍", "scene" to "日常生活", "scene" to "校园")
            .forEach { (c, n) -> tags += TagRec(tags.size + 1L, c, n, tags.count { it.category == c } + 1) }
        featured += FeaturedItem(1, "小猪佩奇 第一季", "Peppa Pig S1", "video", "英式家庭日常，句子短、语速慢，适合启蒙跟读。", "生活化对白，每集5分钟",
            cefr = "A1", ageMin = 3, ageMax = 6, durationLabel = "5分钟/集", episodesLabel = "52集", howToPractice = "先整段听，再逐句跟读", publisher = "eOne", tags = "动画,对话", themeTitle = "启蒙动画")
        featured += FeaturedItem(2, "Super Simple Songs", null, "audio", "节奏简单、重复度高的英文儿歌。", "旋律好记，适合磨耳朵",
            cefr = "Pre-A1", ageMin = 2, ageMax = 5, durationLabel = "2-3分钟/首", episodesLabel = "30首", publisher = "Super Simple", tags = "儿歌", themeTitle = "磨耳朵儿歌")
        featured += FeaturedItem(3, "Oxford Reading Tree 1", null, "book", "经典分级绘本第一级。", "分级清晰，句型重复",
            cefr = "A1", ageMin = 4, ageMax = 7, episodesLabel = "24册", howToPractice = "看图说句型", publisher = "OUP", tags = "绘本", themeTitle = "启蒙动画")
    }

    // --- users & tokens ---
    fun userByPhone(phone: String): UserRec? = users.values.firstOrNull { it.phone == phone }
    fun newUser(nickname: String, channel: String, inviteCode: String?): UserRec {
        var code: String
        do { code = (1..10).map { rnd.nextInt(10) }.joinToString("").replaceFirst(Regex("^0"), "1") } while (users.values.any { it.inviteCode == code })
        return UserRec(nextId(), "u_" + hex(12), code, now(), nickname).also { u ->
            u.channel = channel; u.inviteCodeUsed = inviteCode
            u.invitedBy = users.values.firstOrNull { inviteCode != null && it.inviteCode == inviteCode }?.id
            users[u.id] = u
        }
    }
    fun issue(u: UserRec): TokenRec = TokenRec(u.id, "at_" + hex(32), "rt_" + hex(40), now() + 7200_000L, now() + 30 * DAY)
        .also { tokens[it.access] = it; refreshTokens[it.refresh] = it }
    fun revoke(t: TokenRec) { tokens.remove(t.access); refreshTokens.remove(t.refresh) }
    fun authResult(u: UserRec): Map<String, Any?> = issue(u).let { mapOf("accessToken" to it.access, "refreshToken" to it.refresh, "expiresIn" to 7200, "user" to userJson(u)) }
    fun mask(p: String?): String? = p?.let { if (it.length >= 7) it.take(3) + "****" + it.takeLast(4) else it }
    fun sendSms(phone: String) { smsCodes[phone] = Triple("%06d".format(rnd.nextInt(1_000_000)), now() + 300_000L, 0) }
    fun checkSms(phone: String, code: String?) {
        val (expected, exp, tries) = smsCodes[phone] ?: bad("请先获取验证码")
        if (now() > exp) { smsCodes.remove(phone); bad("验证码已过期") }
        if (tries >= 5) { smsCodes.remove(phone); bad("验证码错误次数过多，请重新获取") }
        if (code?.trim() != expected) { smsCodes[phone] = Triple(expected, exp, tries + 1); bad("验证码错误") }
        smsCodes.remove(phone)
    }
    /** A phone became attached to the user: first-phone import gift and invite rewards. */
    fun onPhone(u: UserRec) {
        if (!u.freeInitGranted) { u.freeInitGranted = true; u.batches += Batch(nextId(), "free_init_phone", 600, now() + 30 * DAY) }
        val inviter = u.invitedBy?.let { users[it] }
        if (inviter != null && !u.inviteRewarded) {
            u.inviteRewarded = true
            earn(inviter, 100, "invite_reward", "INV${u.id}", "邀请好友 ${mask(u.phone)} 奖励")
            earn(u, 50, "invite_newcomer", "NEW${u.id}", "新人礼")
            messages += MsgRec(nextId(), "邀请奖励到账", "好友 ${mask(u.phone)} 已加入，100 积分已到账。", null, null, now(), inviter.id)
        }
    }
    fun loginPhone(phone: String, channel: String, inviteCode: String?): UserRec =
        userByPhone(phone) ?: newUser("用户" + phone.takeLast(4), channel, inviteCode).also { it.phone = phone; onPhone(it) }

    // --- membership & import quota ---
    fun isMember(u: UserRec) = u.planCode != null && u.poolUntil > now()
    fun plan(u: UserRec): Plan = plans.first { it.code == (if (isMember(u)) u.planCode else "free") }
    fun batchStatus(b: Batch) = when { b.expireAt <= now() -> "expired"; b.usedSeconds >= b.totalSeconds -> "exhausted"; else -> "active" }
    fun remaining(b: Batch) = if (batchStatus(b) == "active") b.totalSeconds - b.usedSeconds else 0
    fun pool(u: UserRec) = if (isMember(u)) u.poolSeconds else 0
    fun addonSeconds(u: UserRec) = u.batches.filter { it.source == "duration_pack_purchase" }.sumOf { remaining(it) }
    fun creditSeconds(u: UserRec) = u.batches.filter { it.source != "duration_pack_purchase" }.sumOf { remaining(it) }
    fun totalSeconds(u: UserRec) = pool(u) + addonSeconds(u) + creditSeconds(u)
    fun consume(u: UserRec, seconds: Int) {
        if (totalSeconds(u) < seconds) biz("IMPORT_QUOTA_INSUFFICIENT", "导入时长不足（剩余 ${totalSeconds(u)} 秒，需要 $seconds 秒）")
        var left = seconds
        val fromPool = minOf(left, pool(u)); u.poolSeconds -= fromPool; left -= fromPool
        for (b in u.batches.filter { remaining(it) > 0 }.sortedBy { it.expireAt }) {
            val take = minOf(left, remaining(b)); b.usedSeconds += take; left -= take
        }
    }
    fun quotaDetail(u: UserRec): Map<String, Any?> = mapOf(
        "baseImportSeconds" to pool(u), "addonImportSeconds" to addonSeconds(u), "creditImportSeconds" to creditSeconds(u), "totalImportSeconds" to totalSeconds(u),
        "nearestExpireAt" to iso(u.batches.filter { remaining(it) > 0 }.minOfOrNull { it.expireAt }),
        "membershipPool" to if (isMember(u)) mapOf("remainingSeconds" to u.poolSeconds, "validUntil" to iso(u.poolUntil), "planName" to plan(u).name) else null,
        "batches" to u.batches.sortedByDescending { it.id }.map {
            mapOf("id" to it.id, "source" to it.source, "totalSeconds" to it.totalSeconds, "usedSeconds" to it.usedSeconds,
                "remainingSeconds" to remaining(it), "batchStatus" to batchStatus(it), "expireAt" to iso(it.expireAt))
        },
    )
    fun userJson(u: UserRec): Map<String, Any?> = mapOf(
        "id" to u.id, "publicId" to u.publicId, "inviteCode" to u.inviteCode, "nickname" to u.nickname, "avatarUrl" to u.avatarUrl,
        "phone" to mask(u.phone), "wechatBound" to (u.wechatOpenId != null), "hasPassword" to (u.password != null), "defaultTextMode" to "after",
        "membershipPlanName" to plan(u).name, "membershipDurationType" to u.durationType.takeIf { isMember(u) },
        "membershipValidUntil" to iso(u.poolUntil.takeIf { isMember(u) }), "isMember" to isMember(u), "creditBalance" to u.creditBalance,
        "baseImportSeconds" to pool(u), "addonImportSeconds" to addonSeconds(u), "creditImportSeconds" to creditSeconds(u), "totalImportSeconds" to totalSeconds(u),
    )

    // --- points (lots expire 365 days after they are earned, spent nearest-expiry first) ---
    fun sweep(u: UserRec) {
        for (l in u.lots.filter { it.remaining > 0 && it.expireAt <= now() }) {
            u.totalExpired += l.remaining
            u.pointLogs += PointLog(-l.remaining, "expire", null, "积分过期", now(), null)
            l.remaining = 0
        }
    }
    fun balance(u: UserRec): Int { sweep(u); return u.lots.sumOf { it.remaining } }
    fun earn(u: UserRec, points: Int, reason: String, bizNo: String?, remark: String?) {
        val exp = now() + 365 * DAY
        u.lots += PointLot(points, exp); u.totalEarned += points
        u.pointLogs += PointLog(points, reason, bizNo, remark, now(), exp)
    }
    fun spend(u: UserRec, points: Int, reason: String, bizNo: String?, remark: String?) {
        if (balance(u) < points) biz("POINTS_INSUFFICIENT", "积分不足（当前 ${balance(u)}，需要 $points）")
        var left = points
        for (l in u.lots.filter { it.remaining > 0 }.sortedBy { it.expireAt }) { val t = minOf(left, l.remaining); l.remaining -= t; left -= t }
        u.totalSpent += points
        u.pointLogs += PointLog(-points, reason, bizNo, remark, now(), null)
    }
    fun balanceJson(u: UserRec): Map<String, Any?> = mapOf("balance" to balance(u), "totalEarned" to u.totalEarned, "totalSpent" to u.totalSpent,
        "totalExpired" to u.totalExpired, "expiringSoonPoints" to u.lots.filter { it.expireAt <= now() + 7 * DAY }.sumOf { it.remaining }, "expiringSoonDays" to 7,
        "nearestExpireAt" to iso(u.lots.filter { it.remaining > 0 }.minOfOrNull { it.expireAt }))
    fun logJson(l: PointLog) = mapOf("changePoints" to l.change, "reason" to l.reason, "bizNo" to l.bizNo, "remark" to l.remark,
        "createdAt" to iso(l.createdAt), "expireAt" to iso(l.expireAt))
    /** Consecutive check-in days ending at [end]. */
    fun streak(u: UserRec, end: LocalDate): Int { var d = end; var n = 0; while (d in u.checkins) { n++; d = d.minusDays(1) }; return n }
    fun checkinReward(day: Int) = if (day > 0 && day % 7 == 0) 20 else 5

    // --- orders ---
    fun pay(o: OrderRec) {
        if (o.status == "paid") return
        o.status = "paid"; o.paidAt = now()
        val u = users[o.userId] ?: return
        val p = o.product
        when (p.bizType) {
            "membership" -> {
                u.poolUntil = maxOf(u.poolUntil, now()) + (p.durationDays ?: 30) * DAY
                u.poolSeconds = pool(u) + (p.importSeconds ?: 0)
                u.planCode = p.planCode; u.durationType = p.durationType
            }
            "duration_pack" -> u.batches += Batch(nextId(), "duration_pack_purchase", p.importSeconds ?: 0, now() + 365 * DAY)
            "credit" -> u.creditBalance += p.creditCount ?: 0
        }
        messages += MsgRec(nextId(), "支付成功", "订单 ${o.orderNo}（${p.name}）已支付 ¥${"%.2f".format(p.priceCent / 100.0)}。", null, null, now(), u.id)
    }
    fun orderJson(o: OrderRec) = mapOf("orderNo" to o.orderNo, "totalAmountCent" to o.product.priceCent, "status" to o.status,
        "createdAt" to iso(o.createdAt), "paidAt" to iso(o.paidAt),
        "items" to listOf(mapOf("bizType" to o.product.bizType, "productCode" to o.product.code, "productName" to o.product.name,
            "quantity" to 1, "unitPriceCent" to o.product.priceCent, "amountCent" to o.product.priceCent)))

    // --- materials & tags ---
    fun visible(m: MatRec, u: UserRec) = if (m.ownerId == null) u.id !in m.hiddenFor else m.ownerId == u.id
    fun material(publicId: String, u: UserRec): MatRec = materials[publicId]?.takeIf { visible(it, u) } ?: notFound("素材不存在")
    fun tagByName(name: String): TagRec = tags.firstOrNull { it.name == name }
        ?: TagRec(tags.maxOf { it.id } + 1, "custom", name, tags.count { it.category == "custom" } + 1).also { tags += it }
    fun tagJson(t: TagRec) = mapOf("id" to t.id, "category" to t.category, "name" to t.name, "sortOrder" to t.sortOrder)
    fun segJson(s: SegRec) = mapOf("id" to s.id, "seq" to s.seq, "text" to s.text, "startSec" to s.start, "endSec" to s.end, "isNotProficient" to s.np)
    fun setSegments(m: MatRec, items: List<Triple<String, Double, Double>>, np: List<Boolean>? = null) {
        val old = m.segments.sortedBy { it.seq }
        m.segments.clear()
        items.forEachIndexed { i, (t, s, e) -> m.segments += SegRec(old.getOrNull(i)?.id ?: nextId(), i, t, s, e, np?.getOrNull(i) ?: false) }
        m.declaredSegmentCount = m.segments.size
        if (m.objectKeys.isEmpty()) m.contentHash = StandInText.sha256Hex(m.segments.joinToString("\n") { it.text.trim() })
    }
    fun materialJson(m: MatRec) = mapOf(
        "id" to m.id, "publicId" to m.publicId, "title" to m.title, "fileType" to m.fileType,
        "fileUrl" to if (m.source == "local") null else "${origin}/files/media/${m.publicId}", "thumbUrl" to null,
        "durationSec" to m.durationSec, "segmentCount" to if (m.segments.isEmpty()) m.declaredSegmentCount else m.segments.size,
        "source" to m.source, "contentHash" to m.contentHash, "createdAt" to iso(m.createdAt),
        "tags" to m.tagIds.mapNotNull { id -> tags.firstOrNull { it.id == id } }.map { tagJson(it) },
        "importStatus" to m.importStatus, "importStage" to m.importStage, "importErrorMessage" to m.importError, "retryRecommended" to m.retryRecommended,
    )
    fun newMaterial(owner: UserRec?, title: String, fileType: String, source: String, durationSec: Int): MatRec =
        MatRec(nextId(), "m_" + hex(16), owner?.id, title, fileType, source, durationSec, now()).also { materials[it.publicId] = it }
}
