/*
 * Logs in through AuthRepository by sending an SMS code and reading it back from the backend, then
 * checks the saved tokens, the refresh after a 401, and how errors are reported. Each test starts
 * with no saved tokens and uses its own phone number.
 */
package com.norvotia.followread.data

import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository through the real NetworkModule (Retrofit, token interceptor, 401 refresh) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * This runs when the test instance is built, so the backend is empty and its base URL is set
     * before any repository call.
     */
    private val backend = TestHost.backend()
    private val tokens = TokenStore(app)
    private val repo = AuthRepository(tokenStore = tokens)

    @Before
    fun loggedOut() = TestHost.resetSession()

    @Test
    fun smsLoginSavesTokensAndAnExpiredAccessTokenIsRefreshedOnce() = runBlocking {
        repo.sendSmsCode("13900000001").getOrThrow()
        val auth = repo.loginSms("13900000001", backend.smsCode("13900000001")!!).getOrThrow()
        assertEquals(auth.accessToken, tokens.getAccessToken().first())
        assertTrue(repo.hasToken())

        // The next call must refresh and retry. The user id stays the same, while both saved
        // tokens change.
        backend.expireAccessTokens()
        assertEquals(auth.user.id, repo.getCurrentUser().getOrThrow().id)
        assertNotEquals(auth.accessToken, tokens.getAccessToken().first())
        assertNotEquals(auth.refreshToken, tokens.getRefreshToken().first())
    }

    @Test
    fun aRejectedRefreshLeavesTheCallFailed() = runBlocking {
        repo.sendSmsCode("13900000003").getOrThrow()
        repo.loginSms("13900000003", backend.smsCode("13900000003")!!).getOrThrow()
        // This keeps the valid access token but swaps in a refresh token the backend refuses. The
        // refresh then fails, and so must the call.
        tokens.saveTokens(tokens.getAccessToken().first()!!, "not-a-refresh-token")
        backend.expireAccessTokens()
        assertTrue(repo.getCurrentUser().isFailure)
    }

    @Test
    fun anHttpErrorGivesTheServersMessage() = runBlocking {
        repo.sendSmsCode("13900000002").getOrThrow()
        val failure = repo.loginSms("13900000002", "000000").exceptionOrNull()!!
        // Sends the same wrong-code login through a plain OkHttpClient to get the raw JSON body.
        // Its message field must equal the repository's exception message.
        val raw = okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(backend.baseUrl + "auth/sms/login")
                .post(okhttp3.RequestBody.create(null, """{"phone":"13900000002","code":"000000"}""")).build()
        ).execute().body!!.string()
        assertTrue(raw, raw.contains("\"message\":\"${failure.message}\""))
        assertFalse(repo.hasToken())
    }
}
