/*
 * Checks how the API client from ApiFactory renews tokens: an expired access token is refreshed
 * and the call repeated, concurrent 401s share one renewal, and a refused renewal clears the
 * tokens. The server started for each test keeps a request log in its data directory. refreshCalls
 * counts the refresh lines in that log, so every test can assert how many refreshes actually
 * reached the server.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.auth.AuthRepository
import app.alrinor.vpn.stubs.start
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** KtorAuthPlugin + AuthAuthenticator as ApiFactory wires them, against the backend stand-in. */
class TokenRefreshTest {
    private val stub = start()
    private val store = MemorySecureStore()
    private val api = ApiFactory(stub.baseUrl, store, isDebug = false, certificatePins = emptyMap()).api

    @AfterEach
    fun stop() = stub.stop()

    /** Refresh calls the stand-in answered, from its request log. */
    private fun refreshCalls() = File(stub.dataDir, "stub.log").readLines().count { "/api/v1/auth/refresh ->" in it }

    @Test
    fun `a 401 triggers one refresh and the call is retried with the new token`() = runBlocking {
        AuthRepository(api, store).ensureAuthenticated()
        val before = store.readAccessToken() to store.readRefreshToken()
        // expireAccessTokens makes the server reject the stored access token, so the next userMe
        // gets a 401 and has to go through refresh.
        stub.expireAccessTokens()
        assertEquals(store.readUserId(), api.userMe().userId)
        assertEquals(1, refreshCalls())
        val after = store.readAccessToken() to store.readRefreshToken()
        // Both tokens change, so the refresh hands out a new refresh token as well and the store
        // now holds the new pair.
        assertNotEquals(before.first, after.first)
        assertNotEquals(before.second, after.second)
    }

    @Test
    fun `concurrent 401s share a single refresh`() = runBlocking {
        AuthRepository(api, store).ensureAuthenticated()
        stub.expireAccessTokens()
        // Four calls on IO threads hit the 401 at about the same time; all must return the same
        // user, and the log may show only one refresh.
        val users = (1..4).map { async(Dispatchers.IO) { api.userMe().userId } }.awaitAll()
        assertEquals(listOf(store.readUserId()), users.distinct())
        assertEquals(1, refreshCalls())
    }

    @Test
    fun `a refused refresh clears the tokens and the caller gets the 401`() = runBlocking {
        // The server never issued these tokens, so the refresh attempt is refused.
        store.saveTokens("stale-access", "stale-refresh", "u_stale")
        val e = assertInstanceOf(ApiException::class.java, runCatching { api.userMe() }.exceptionOrNull())
        assertEquals(401, e.statusCode)
        assertEquals(1, refreshCalls())
        assertNull(store.readAccessToken())
        assertNull(store.readRefreshToken())
    }
}
