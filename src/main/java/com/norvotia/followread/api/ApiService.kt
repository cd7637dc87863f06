/*
 * Declares the Retrofit endpoints the app calls on its backend, covering login and account,
 * materials and uploads, tags and study, membership orders and payment, featured content, system
 * messages, points, and practice feedback. Each method maps one HTTP verb to a relative path,
 * which resolves against the base URL of the Retrofit instance that builds the implementation.
 * Every suspend method returns Response wrapping ApiResponse, so a non-2xx status comes back as an
 * unsuccessful Response rather than an exception, while network failures still throw.
 * refreshTokenSync is the only method that is neither suspend nor Response-returning.
 */
package com.norvotia.followread.api

import com.norvotia.followread.api.models.AppAndroidVersionInfo
import com.norvotia.followread.api.models.AuthResult
import com.norvotia.followread.api.models.CoreAnalysisResponse
import com.norvotia.followread.api.models.DirectUploadPrepareBody
import com.norvotia.followread.api.models.DirectUploadPrepareResponse
import com.norvotia.followread.api.models.FeaturedContentDetailDto
import com.norvotia.followread.api.models.FeaturedHomeDto
import com.norvotia.followread.api.models.ImportQuotaDetail
import com.norvotia.followread.api.models.Material
import com.norvotia.followread.api.models.User
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds a proxy from these annotations; a method with bad or mismatched annotations
 * fails when Retrofit first parses it, not at compile time.
 */
interface ApiService {

    // --- Auth ---
    @POST("auth/sms/send")
    suspend fun sendSmsCode(@Body body: Map<String, String>): Response<ApiResponse<Map<String, Int>>>

    /**
     * Map-based bodies are serialized key by key as given, so key names are not checked by the
     * compiler and a misspelled key is sent unchanged.
     */
    @POST("auth/phone-oneclick")
    suspend fun loginPhoneOneClick(@Body body: Map<String, String>): Response<ApiResponse<AuthResult>>

    @POST("auth/sms/login")
    suspend fun loginSms(@Body body: Map<String, String>): Response<ApiResponse<AuthResult>>

    /**
     * Password login and password change use typed body classes instead of maps, so their JSON
     * field names come from those classes.
     */
    @POST("auth/password/login")
    suspend fun loginPassword(@Body body: PasswordLoginBody): Response<ApiResponse<AuthResult>>

    @POST("auth/me/password")
    suspend fun setOrChangePassword(@Body body: SetOrChangePasswordBody): Response<ApiResponse<User>>

    @POST("auth/me/password/sms/send")
    suspend fun sendPasswordSetupSms(): Response<ApiResponse<Unit>>

    @POST("auth/wechat")
    suspend fun loginWechat(@Body body: Map<String, String>): Response<ApiResponse<AuthResult>>

    /**
     * The Authorization header is passed per call, so the caller supplies the full header value,
     * including any scheme prefix the server expects.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Header("Authorization") authorization: String): Response<ApiResponse<AuthResult>>

    /**
     * Same endpoint as refreshToken, but returns an unexecuted Call: nothing is sent until
     * execute() or enqueue() runs, and execute() blocks the calling thread, so this form suits
     * code that cannot suspend.
     */
    @POST("auth/refresh")
    fun refreshTokenSync(@Header("Authorization") authorization: String): Call<ApiResponse<AuthResult>>

    @GET("auth/me")
    suspend fun getCurrentUser(): Response<ApiResponse<User>>

    /**
     * Shares the auth/me path with getCurrentUser and deactivateCurrentUser; only the HTTP verb
     * tells read, partial update and delete apart.
     */
    @PATCH("auth/me")
    suspend fun updateProfile(@Body body: UpdateProfileBody): Response<ApiResponse<User>>

    @GET("auth/me/import-quota-detail")
    suspend fun getImportQuotaDetail(): Response<ApiResponse<ImportQuotaDetail>>

    /**
     * page and size defaults are Kotlin defaults filled in at the call site; this endpoint's query
     * key is size, while getMaterials and getMyOrders use pageSize.
     */
    @GET("invite/my/relations")
    suspend fun getMyInviteRelations(
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<ApiResponse<MyInviteRelationsDto>>

    @GET("invite/my/pending-bonus")
    suspend fun getMyInvitePendingBonus(): Response<ApiResponse<MyInvitePendingBonusDto>>

    @GET("invite/share-preview")
    suspend fun getInviteSharePreview(): Response<ApiResponse<InviteSharePreviewDto>>

    @POST("auth/me/phone/bind")
    suspend fun bindPhone(@Body body: BindPhoneBody): Response<ApiResponse<User>>

    @POST("auth/me/phone/bind/sms/send")
    suspend fun sendBindPhoneSms(@Body body: Map<String, String>): Response<ApiResponse<Unit>>

    @POST("auth/me/wechat/bind")
    suspend fun bindWechat(@Body body: Map<String, String>): Response<ApiResponse<User>>

    @Multipart
    @POST("auth/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<ApiResponse<User>>

    @POST("auth/logout")
    suspend fun logout(): Response<ApiResponse<Unit>>

    @DELETE("auth/me")
    suspend fun deactivateCurrentUser(): Response<ApiResponse<Unit>>

    // --- Materials ---
    @GET("materials")
    suspend fun getMaterials(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("tagIds") tagIds: String? = null,
    ): Response<ApiResponse<MaterialsResponse>>

    /**
     * Retrofit URL-encodes publicId into the path, so the value always fills exactly one path
     * segment.
     */
    @GET("materials/{publicId}")
    suspend fun getMaterial(@Path("publicId") publicId: String): Response<ApiResponse<Material>>

    @POST("materials/local")
    suspend fun createLocalMaterial(@Body body: CreateLocalMaterialBody): Response<ApiResponse<Material>>

    /**
     * This endpoint takes its own Authorization header argument, so the request carries whatever
     * value the caller passes here.
     */
    @POST("materials/import-from-baidu")
    suspend fun importFromBaidu(
        @Header("Authorization") authorization: String,
        @Body body: ImportFromBaiduBody,
    ): Response<ApiResponse<Material>>

    @POST("materials/{publicId}/import-retry")
    suspend fun retryMaterialImport(@Path("publicId") publicId: String): Response<ApiResponse<Material>>

    @GET("materials/{publicId}/segments")
    suspend fun getSegments(@Path("publicId") publicId: String): Response<ApiResponse<SegmentsResponse>>

    /**
     * Returns the same SegmentsResponse shape as getSegments, so one parsing path can serve both
     * lists.
     */
    @GET("materials/{publicId}/segments/not-proficient")
    suspend fun getNotProficientSegments(
        @Path("publicId") publicId: String,
    ): Response<ApiResponse<SegmentsResponse>>

    /**
     * The play URL arrives as a bare string in ApiResponse, not inside a DTO.
     */
    @GET("materials/{publicId}/play-url")
    suspend fun getPlayUrl(@Path("publicId") publicId: String): Response<ApiResponse<String>>

    @GET("materials/{publicId}/waveform-peaks")
    suspend fun getWaveformPeaks(@Path("publicId") publicId: String): Response<ApiResponse<WaveformPeaksDto>>

    @GET("materials/{publicId}/core-analysis")
    suspend fun getCoreAnalysis(@Path("publicId") publicId: String): Response<ApiResponse<CoreAnalysisResponse>>

    @DELETE("materials/{publicId}")
    suspend fun deleteMaterial(@Path("publicId") publicId: String): Response<ApiResponse<Unit>>

    /**
     * The path key is publicId but the Kotlin parameter is materialPublicId; Retrofit binds by the
     * annotation name, so the parameter can be renamed but the key must match the template.
     */
    @Multipart
    @POST("materials/{publicId}/subtitle")
    suspend fun uploadSubtitle(
        @Path("publicId") materialPublicId: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiResponse<Unit>>

    /**
     * Same path as getSegments, told apart only by the PUT verb and the body.
     */
    @PUT("materials/{publicId}/segments")
    suspend fun updateSegments(
        @Path("publicId") publicId: String,
        @Body body: UpdateSegmentsBody,
    ): Response<ApiResponse<Unit>>

    @PUT("materials/{publicId}/tags")
    suspend fun updateMaterialTags(
        @Path("publicId") publicId: String,
        @Body body: UpdateTagsBody,
    ): Response<ApiResponse<Unit>>

    /**
     * Sits under membership rather than materials, and returns its answer as a Boolean in
     * ApiResponse.
     */
    @GET("membership/can-add-material")
    suspend fun canAddMaterial(): Response<ApiResponse<Boolean>>

    /**
     * Form fields go as named RequestBody parts. subtitle and contentHash default to null, and
     * Retrofit skips null parts, so a call without them omits those fields entirely. partIndex and
     * totalParts have no default, so every call must send both as text bodies.
     */
    @POST("materials/direct-upload/complete")
    @Multipart
    suspend fun completeOssDirectUpload(
        @Part("publicId") publicId: RequestBody,
        @Part("durationSec") durationSec: RequestBody,
        @Part subtitle: MultipartBody.Part? = null,
        @Part("contentHash") contentHash: RequestBody? = null,
        @Part("partIndex") partIndex: RequestBody,
        @Part("totalParts") totalParts: RequestBody,
    ): Response<ApiResponse<UploadTaskResponse>>

    // --- Tags & Study ---
    @GET("tags")
    suspend fun getTags(@Query("category") category: String? = null): Response<ApiResponse<TagsResponse>>

    @POST("study/record")
    suspend fun recordStudy(@Body body: Map<String, String>): Response<ApiResponse<Unit>>

    /**
     * id here is a numeric Long, unlike the string publicId used in material paths; the body is a
     * map of string keys to booleans.
     */
    @PUT("segments/{id}/proficient")
    suspend fun updateProficient(
        @Path("id") id: Long,
        @Body body: Map<String, Boolean>,
    ): Response<ApiResponse<Unit>>

    /**
     * limit defaults to 20 when the caller omits it.
     */
    @GET("study/recent")
    suspend fun getRecentStudy(@Query("limit") limit: Int = 20): Response<ApiResponse<RecentStudyResponse>>

    // --- Membership ---
    @GET("membership/plans")
    suspend fun getMembershipPlans(): Response<ApiResponse<List<MembershipPlanItem>>>

    @GET("membership/products")
    suspend fun getProducts(): Response<ApiResponse<List<ProductItem>>>

    /**
     * The mock-pay, WeChat and Alipay endpoints below each take an orderNo path value, which ties
     * every payment call to one order.
     */
    @POST("membership/orders")
    suspend fun createOrder(@Body body: CreateOrderBody): Response<ApiResponse<OrderDto>>

    @GET("membership/orders/{orderNo}")
    suspend fun getOrder(@Path("orderNo") orderNo: String): Response<ApiResponse<OrderDto>>

    @GET("membership/orders")
    suspend fun getMyOrders(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): Response<ApiResponse<List<OrderDto>>>

    @DELETE("membership/orders/{orderNo}")
    suspend fun hideMyOrderFromList(@Path("orderNo") orderNo: String): Response<ApiResponse<Unit>>

    @POST("membership/orders/{orderNo}/mock-pay")
    suspend fun mockPayOrder(@Path("orderNo") orderNo: String): Response<ApiResponse<OrderDto>>

    @POST("membership/orders/{orderNo}/wechat-prepay")
    suspend fun createWechatPrepay(@Path("orderNo") orderNo: String): Response<ApiResponse<WechatAppPrepayDto>>

    @POST("membership/orders/{orderNo}/alipay-prepay")
    suspend fun createAlipayPrepay(@Path("orderNo") orderNo: String): Response<ApiResponse<AlipayAppPayDto>>

    @GET("featured/home")
    suspend fun getFeaturedHome(): Response<ApiResponse<FeaturedHomeDto>>

    @GET("featured/content/{id}")
    suspend fun getFeaturedContentDetail(@Path("id") id: Long): Response<ApiResponse<FeaturedContentDetailDto>>

    /**
     * platform has no default, so every caller must name it explicitly.
     */
    @GET("app/version")
    suspend fun getAppVersion(
        @Query("platform") platform: String,
    ): Response<ApiResponse<AppAndroidVersionInfo>>

    /**
     * content and contact are required text parts; image defaults to null, and a null part is left
     * out of the multipart body.
     */
    @Multipart
    @POST("feedback")
    suspend fun submitFeedback(
        @Part("content") content: RequestBody,
        @Part("contact") contact: RequestBody,
        @Part image: MultipartBody.Part? = null,
    ): Response<ApiResponse<Unit>>

    @GET("sys-messages")
    suspend fun getSysMessages(): Response<ApiResponse<SysMessageListDto>>

    @GET("sys-messages/unread-count")
    suspend fun getSysMessageUnreadCount(): Response<ApiResponse<SysMessageUnreadDto>>

    @POST("sys-messages/mark-read")
    suspend fun markSysMessagesRead(@Body body: MarkSysMessageReadBody): Response<ApiResponse<Unit>>

    // --- Points Mall ---
    @GET("points/balance")
    suspend fun getPointsBalance(): Response<ApiResponse<PointsBalanceDto>>

    @GET("points/checkin/status")
    suspend fun getPointsCheckinStatus(): Response<ApiResponse<PointsCheckinStatusDto>>

    @POST("points/checkin")
    suspend fun checkinPoints(@Body body: PointsCheckinBody): Response<ApiResponse<PointsCheckinResultDto>>

    /**
     * When month is null, Retrofit drops the query parameter, so the request carries no month key
     * at all.
     */
    @GET("points/checkin/history")
    suspend fun getPointsCheckinHistory(
        @Query("month") month: String? = null,
    ): Response<ApiResponse<PointsCheckinHistoryDto>>

    @GET("points/exchange-rules")
    suspend fun getPointsExchangeRules(): Response<ApiResponse<List<PointsExchangeRuleDto>>>

    @POST("points/exchange")
    suspend fun exchangePoints(@Body body: PointsExchangeBody): Response<ApiResponse<PointsExchangeResultDto>>

    @GET("points/exchange-logs")
    suspend fun getPointsExchangeLogs(
        @Query("limit") limit: Int = 20,
    ): Response<ApiResponse<List<PointsExchangeLogDto>>>

    /**
     * Reuses PointsExchangeLogDto for the general points log, with a larger default limit of 50.
     */
    @GET("points/logs")
    suspend fun getPointsLogs(
        @Query("limit") limit: Int = 50,
    ): Response<ApiResponse<List<PointsExchangeLogDto>>>

    // --- Phrase practice ---
    @POST("phrase-practice/feedback")
    suspend fun phrasePracticeFeedback(
        @Body body: PhrasePracticeFeedbackBody,
    ): Response<ApiResponse<SentencePracticeFeedbackDto>>

    /**
     * Phrase and sentence practice both return SentencePracticeFeedbackDto, so one result type
     * serves both.
     */
    @POST("sentence-practice/feedback")
    suspend fun sentencePracticeFeedback(
        @Body body: SentencePracticeFeedbackBody,
    ): Response<ApiResponse<SentencePracticeFeedbackDto>>

    /**
     * Sends its body as JSON through the typed AsrTranscribeBody, unlike the multipart uploads
     * above.
     */
    @POST("asr/transcribe")
    suspend fun asrTranscribe(
        @Body body: AsrTranscribeBody,
    ): Response<ApiResponse<AsrTranscribeDto>>

    /**
     * Uses a typed JSON body, while completeOssDirectUpload sends multipart form parts.
     */
    @POST("materials/direct-upload/prepare")
    suspend fun prepareOssDirectUpload(@Body body: DirectUploadPrepareBody): Response<ApiResponse<DirectUploadPrepareResponse>>

    @POST("translate/segments/en-zh")
    suspend fun translateSegmentsEnZh(@Body body: TranslateSegmentsBody): Response<ApiResponse<TranslateSegmentsResponse>>

}
