/*
 * Builds the app's Retrofit services over OkHttp clients; each service is created lazily on first
 * use. On the main API client, an interceptor adds a Bearer token to each request that has none.
 * The token comes from CurrentToken, or else is read once from TokenStore. Its authenticator
 * answers a 401 by retrying with a newer token, or by refreshing through the same apiService. The
 * cloud-drive client uses its own OkHttp client with neither step. Saved tokens can only be read
 * after init has run; before that, only CurrentToken supplies a token.
 */
package com.norvotia.followread.di

import android.content.Context
import com.google.gson.Gson
import com.norvotia.followread.BuildConfig
import com.norvotia.followread.api.ApiService
import com.norvotia.followread.api.baidu.BaiduPanApi
import com.norvotia.followread.data.CurrentToken
import com.norvotia.followread.data.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's HTTP clients. Calls carry the saved access token; a 401 is answered once by
 * refreshing the tokens with the saved refresh token.
 */
object NetworkModule {
    /**
     * Volatile, so a context set by init on one thread is seen by the network threads that read
     * it.
     */
    @Volatile
    private var appContext: Context? = null

    /** Called by the Application, so that the saved tokens are reachable before any screen. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * A new TokenStore is built on each read, and this stays null until init has run.
     */
    private val tokenStore: TokenStore? get() = appContext?.let { TokenStore(it) }

    /**
     * The system property wins over the build value and is read when apiService is first built.
     */
    private val baseUrl: String
        get() = System.getProperty("followread.apiBaseUrl") ?: BuildConfig.API_BASE_URL

    private val baiduBaseUrl: String
        get() = System.getProperty("followread.baiduPanBaseUrl") ?: BuildConfig.BAIDU_PAN_BASE_URL

    private val gson = Gson()

    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        // A request that already carries Authorization, such as the refresh call below, is sent
        // unchanged.
        if (request.header("Authorization") != null) return@Interceptor chain.proceed(request)
        val token = CurrentToken.accessToken
            ?: tokenStore?.let { store -> runBlocking { store.getAccessToken().first() } }
                ?.also { CurrentToken.accessToken = it }
        chain.proceed(
            if (token.isNullOrBlank()) request
            else request.newBuilder().header("Authorization", "Bearer $token").build()
        )
    }

    private val refreshAuthenticator = object : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            // A 401 from the refresh endpoint returns null, so that failure reaches the caller
            // instead of starting another refresh.
            if (response.request.url.encodedPath.endsWith("/auth/refresh")) return null
            // Only one retry: a request that already failed after a refresh gives up.
            if (response.priorResponse != null) return null
            val store = tokenStore ?: return null
            // Serialises concurrent 401s, so only one refresh runs at a time.
            synchronized(this) {
                val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
                val current = CurrentToken.accessToken
                // The token was replaced after this request was sent, so the request is retried
                // with it and no refresh is made.
                if (current != null && current != sent) {
                    return response.request.newBuilder().header("Authorization", "Bearer $current").build()
                }
                val refresh = runBlocking { store.getRefreshToken().first() } ?: return null
                // An exception, a non-2xx status or an empty body all become null.
                val body = runCatching { apiService.refreshTokenSync("Bearer $refresh").execute() }
                    .getOrNull()?.takeIf { it.isSuccessful }?.body()
                // The body's own isSuccess flag must also hold; otherwise null leaves the original
                // 401 as the result.
                val auth = body?.data?.takeIf { body.isSuccess } ?: return null
                runBlocking { store.saveTokens(auth.accessToken, auth.refreshToken) }
                return response.request.newBuilder().header("Authorization", "Bearer ${auth.accessToken}").build()
            }
        }
    }

    private val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .authenticator(refreshAuthenticator)
            .build()
    }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }

    val baiduPanApi: BaiduPanApi by lazy {
        // This client has no auth interceptor or authenticator, so the app token is never sent to
        // this host.
        Retrofit.Builder()
            .baseUrl(baiduBaseUrl)
            .client(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(BaiduPanApi::class.java)
    }
}
