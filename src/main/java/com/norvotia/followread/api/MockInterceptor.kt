/*
 * Answers every request locally with a canned JSON body instead of calling chain.proceed, so no
 * request reaches the network. intercept reads the encoded path and HTTP method, picks a builder
 * through a first-match when chain, and wraps the chosen string in a 200 OK HTTP/1.1 response tied
 * to the original request. Each builder returns a Pair whose integer is 200 and whose string is an
 * envelope with "code":0 and a "data" payload, and only the string is used. Routes that match no
 * branch get a null-data success.
 */
package com.norvotia.followread.api

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import kotlin.text.Regex

/**
 * Mock 拦截器：按请求路径与方法返回固定 JSON，不访问真实后端。
 */
class MockInterceptor : Interceptor {

    /**
     * Matching uses encodedPath, so percent-escapes stay encoded and the query string is ignored;
     * e.g. GET /api/materials?page=2 still hits the materials list branch.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val path = request.url.encodedPath
        val method = request.method

        // Branches are tried top to bottom and the first true one wins; the status half of the
        // pair is discarded, so the reply code is set only by the builder below.
        val (_, body) = when {
            path.endsWith("/auth/wechat") && method == "POST" -> mockAuth()
            path.endsWith("/auth/phone-oneclick") && method == "POST" -> mockAuth()
            path.endsWith("/auth/sms/send") && method == "POST" -> mockSendSms()
            path.endsWith("/auth/sms/login") && method == "POST" -> mockAuth()
            path.endsWith("/auth/password/login") && method == "POST" -> mockAuth()
            path.endsWith("/auth/refresh") && method == "POST" -> mockAuth()
            path.endsWith("/auth/logout") && method == "POST" -> mockSuccessNull()
            // Paths are compared with endsWith, so any prefix such as a base path or version
            // segment before /auth still matches.
            path.endsWith("/auth/me/import-quota-detail") && method == "GET" -> mockImportQuotaDetail()
            path.endsWith("/auth/me") && method == "GET" -> mockCurrentUser()
            path.endsWith("/auth/me") && method == "PATCH" -> mockCurrentUser()
            path.endsWith("/auth/me") && method == "DELETE" -> mockSuccessNull()
            path.endsWith("/auth/me/password/sms/send") && method == "POST" -> mockSuccessNull()
            path.endsWith("/auth/me/password") && method == "POST" -> mockCurrentUser()
            path.endsWith("/auth/me/avatar") && method == "POST" -> mockUploadAvatar()
            path.endsWith("/study/recent") && method == "GET" -> mockRecentStudy()
            path.endsWith("/study/record") && method == "POST" -> mockSuccessNull()
            path.endsWith("/materials") && method == "GET" -> mockMaterials()
            path.endsWith("/tags") && method == "GET" -> mockTags()
            // 资料详情：GET /materials/:id（排除 /segments 与 /segments/...）
            path.matches(Regex(".*/materials/\\d+")) && !path.contains("/segments") && method == "GET" -> mockMaterialDetail(path)
            // The full segment list and the not-proficient list both get the same three sample
            // segments, one of them flagged as not proficient.
            path.matches(Regex(".*/materials/\\d+/segments")) && !path.contains("not-proficient") && method == "GET" -> mockSegments(path)
            // The contains checks accept any PUT whose path has /segments/ and /proficient
            // anywhere in it, whatever ids sit between them.
            path.contains("/segments/") && path.contains("/proficient") && method == "PUT" -> mockSuccessNull()
            path.contains("/segments/not-proficient") && method == "GET" -> mockSegments(path)
            path.endsWith("/invite/share-preview") && method == "GET" -> mockInviteSharePreview()
            // Uses the same digit-ending pattern as the detail branch, but only DELETE reaches
            // here because the detail branch above requires GET.
            path.matches(Regex(".*/materials/\\d+")) && method == "DELETE" -> mockSuccessNull()
            else -> mockSuccessNull()
        }
        // Building the response here means later interceptors and the network are never reached;
        // request, protocol and message are all set because OkHttp's Response.Builder refuses to
        // build without them.
        return Response.Builder()
            .code(200)
            .protocol(Protocol.HTTP_1_1)
            .request(request)
            .message("OK")
            .body(body.toResponseBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }

    /**
     * Shared by WeChat, one-click phone, SMS and password login and by token refresh, so all of
     * them yield the same fixed token pair, an expiresIn of 7200 and a user with no password and
     * zero import seconds.
     */
    private fun mockAuth(): Pair<Int, String> {
        val json = """{"code":0,"message":"success","data":{
    "accessToken":"mock_access_token_xxx",
    "refreshToken":"mock_refresh_token_xxx",
    "expiresIn":7200,
    "user":{
        "id":1,
        "nickname":"测试用户",
        "avatarUrl":null,
        "phone":null,
        "hasPassword":false,
        "defaultTextMode":"after",
        "baseImportSeconds":0,
        "addonImportSeconds":0,
        "creditImportSeconds":0,
        "totalImportSeconds":0
    }
}}"""
        return 200 to json
    }

    /**
     * The only SMS-send reply with data; the password SMS send route gets the null-data reply
     * instead.
     */
    private fun mockSendSms(): Pair<Int, String> {
        return 200 to """{"code":0,"data":{"expireIn":300}}"""
    }

    /**
     * Serves logout, account deletion, study records, proficiency updates, material deletion and
     * every unmatched route.
     */
    private fun mockSuccessNull(): Pair<Int, String> {
        return 200 to """{"code":0,"data":null}"""
    }

    /**
     * Returns a user object with a non-null avatar URL, unlike the current-user reply where
     * avatarUrl is null.
     */
    private fun mockUploadAvatar(): Pair<Int, String> {
        return 200 to """{"code":0,"data":{
    "id":1,
    "nickname":"测试用户",
    "avatarUrl":"https://example.com/mock-avatar.jpg",
    "phone":"138****8000",
    "defaultTextMode":"after",
    "membershipPlanName":"普通用户",
    "membershipValidUntil":null,
    "isMember":false,
    "creditBalance":0,
    "wechatBound":false,
    "hasPassword":false
}}"""
    }

    /**
     * The figures agree: base 0 plus addon 0 plus credit 600 gives the total of 600, which equals
     * the remainingSeconds of the only active batch, while the exhausted and expired batches each
     * have 0 remaining.
     */
    private fun mockImportQuotaDetail(): Pair<Int, String> {
        val json = """{"code":0,"data":{
    "baseImportSeconds":0,
    "addonImportSeconds":0,
    "creditImportSeconds":600,
    "totalImportSeconds":600,
    "nearestExpireAt":"2026-12-31T23:59:59",
    "membershipPool":null,
    "batches":[
        {"id":3,"source":"points_exchange","totalSeconds":600,"usedSeconds":0,"remainingSeconds":600,"batchStatus":"active","expireAt":"2026-12-31T23:59:59"},
        {"id":2,"source":"free_init_phone","totalSeconds":600,"usedSeconds":600,"remainingSeconds":0,"batchStatus":"exhausted","expireAt":"2025-06-01T00:00:00"},
        {"id":1,"source":"points_exchange","totalSeconds":300,"usedSeconds":100,"remainingSeconds":0,"batchStatus":"expired","expireAt":"2025-01-01T00:00:00"}
    ]
}}"""
        return 200 to json
    }

    /**
     * The invite code here is the same as the inviteCode in the current-user reply, so both
     * sources show one code.
     */
    private fun mockInviteSharePreview(): Pair<Int, String> {
        return 200 to """{"code":0,"data":{
    "inviteCode":"3847291056",
    "shareUrl":"https://example.com/invite/index.html?code=3847291056",
    "shareTitle":"邀请你加入句刻，一起自然习得",
    "shareDescription":"沉浸式精听与跟读，在情境中练习，助力英语启蒙"
}}"""
    }

    /**
     * Served for GET and PATCH on /auth/me and for setting a password, so an edit or password
     * change returns this same unchanged profile, still with hasPassword false.
     */
    private fun mockCurrentUser(): Pair<Int, String> {
        val json = """{"code":0,"data":{
    "id":1,
    "publicId":"mock_pub_invite",
    "inviteCode":"3847291056",
    "nickname":"测试用户",
    "avatarUrl":null,
    "phone":"138****8000",
    "wechatBound":false,
    "defaultTextMode":"after",
    "membershipPlanName":"普通用户",
    "membershipValidUntil":null,
    "isMember":false,
    "creditBalance":0,
    "baseImportSeconds":0,
    "addonImportSeconds":0,
    "creditImportSeconds":0,
    "totalImportSeconds":0,
    "hasPassword":false
}}"""
        return 200 to json
    }

    /**
     * The two items carry materials 1 and 2 as in the list reply; their notProficientCount values
     * of 2 and 0 are fixed and not derived from the segment reply.
     */
    private fun mockRecentStudy(): Pair<Int, String> {
        val json = """{"code":0,"data":{"items":[
    {
        "material":{
            "id":1,
            "title":"Hello Amy 对话.mp4",
            "fileType":"video",
            "fileUrl":"https://example.com/sample.mp4",
            "thumbUrl":null,
            "durationSec":120,
            "segmentCount":8,
            "source":"local",
            "tags":[{"id":1,"category":"level","name":"听力1阶"},{"id":2,"category":"type","name":"对话"}]
        },
        "lastStudyAt":"2025-02-27T10:30:00Z",
        "notProficientCount":2
    },
    {
        "material":{
            "id":2,
            "title":"儿歌 Twinkle Twinkle.mp3",
            "fileType":"audio",
            "fileUrl":"https://example.com/sample.mp3",
            "thumbUrl":null,
            "durationSec":60,
            "segmentCount":4,
            "source":"local",
            "tags":[{"id":1,"category":"level","name":"听力1阶"},{"id":3,"category":"type","name":"儿歌"}]
        },
        "lastStudyAt":"2025-02-26T15:20:00Z",
        "notProficientCount":0
    }
]}}"""
        return 200 to json
    }

    /**
     * total is 2, equal to the item count, and no paging or filtering is applied whatever query
     * parameters are sent.
     */
    private fun mockMaterials(): Pair<Int, String> {
        val json = """{"code":0,"data":{"items":[
    {
        "id":1,
        "title":"Hello Amy 对话.mp4",
        "fileType":"video",
        "fileUrl":"https://example.com/sample.mp4",
        "thumbUrl":null,
        "durationSec":120,
        "segmentCount":8,
        "source":"local",
        "createdAt":"2025-02-20T08:00:00Z",
        "tags":[{"id":1,"category":"level","name":"听力1阶"},{"id":2,"category":"type","name":"对话"}]
    },
    {
        "id":2,
        "title":"儿歌 Twinkle Twinkle.mp3",
        "fileType":"audio",
        "fileUrl":"https://example.com/sample.mp3",
        "thumbUrl":null,
        "durationSec":60,
        "segmentCount":4,
        "source":"local",
        "createdAt":"2025-02-19T10:00:00Z",
        "tags":[{"id":1,"category":"level","name":"听力1阶"},{"id":3,"category":"type","name":"儿歌"}]
    }
],"total":2}}"""
        return 200 to json
    }

    /**
     * sortOrder restarts at 1 within each category, so it orders tags only inside a category; e.g.
     * level runs 1 to 2 and type runs 1 to 3.
     */
    private fun mockTags(): Pair<Int, String> {
        val json = """{"code":0,"data":{"items":[
    {"id":1,"category":"level","name":"听力1阶","sortOrder":1},
    {"id":2,"category":"level","name":"听力2阶","sortOrder":2},
    {"id":3,"category":"type","name":"儿歌","sortOrder":1},
    {"id":4,"category":"type","name":"绘本","sortOrder":2},
    {"id":5,"category":"type","name":"对话","sortOrder":3},
    {"id":6,"category":"scene","name":"自我介绍","sortOrder":1}
]}}"""
        return 200 to json
    }

    /**
     * Only the id varies with the request; title, file, duration, tags and other fields are always
     * those of material 1.
     */
    private fun mockMaterialDetail(path: String): Pair<Int, String> {
        // e.g. "/api/materials/42" splits into "", "api", "materials", "42", of which only 42
        // parses as a Long, so id is 42; if no segment parses the id falls back to 1.
        val id = path.split("/").mapNotNull { it.toLongOrNull() }.lastOrNull() ?: 1L
        val json = """{"code":0,"data":{
    "id":$id,
    "title":"Hello Amy 对话.mp4",
    "fileType":"video",
    "fileUrl":"https://example.com/sample.mp4",
    "thumbUrl":null,
    "durationSec":120,
    "segmentCount":8,
    "source":"local",
    "createdAt":"2025-02-20T08:00:00Z",
    "tags":[{"id":1,"category":"level","name":"听力1阶"},{"id":2,"category":"type","name":"对话"}]
}}"""
        return 200 to json
    }

    /**
     * seq counts from 0 and each segment's endSec comes before the next segment's startSec,
     * leaving short gaps between them.
     */
    private fun mockSegments(path: String): Pair<Int, String> {
        val json = """{"code":0,"data":{"items":[
    {"id":1,"seq":0,"text":"Hello, I'm Amy.","startSec":0.0,"endSec":2.5,"isNotProficient":false},
    {"id":2,"seq":1,"text":"What's your name?","startSec":3.0,"endSec":5.2,"isNotProficient":true},
    {"id":3,"seq":2,"text":"My name is Tom.","startSec":5.5,"endSec":7.8,"isNotProficient":false}
]}}"""
        return 200 to json
    }
}
