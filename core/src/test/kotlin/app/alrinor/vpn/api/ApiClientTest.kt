/*
 * Runs the API client built by ApiFactory through AuthRepository sign-in, connect and e-mail
 * registration against a server started for each test, and checks how answers and failures reach
 * the caller. JUnit Jupiter makes a new instance for each test method by default, so every test
 * gets a fresh server and a fresh MemorySecureStore, and stop() shuts that server down afterwards.
 * Two failure shapes are covered: connect returns an ApiResponse whose bodyOrErrorCode throws the
 * server's code, while emailRegister throws ApiException itself.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.ConnectRequest
import app.alrinor.vpn.api.dto.EmailRegisterRequest
import app.alrinor.vpn.auth.AuthRepository
import app.alrinor.vpn.stubs.start
import app.alrinor.vpn.tunnel.TunnelConfigBuilder
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The API client as ApiFactory wires it, against the backend stand-in on loopback. */
class ApiClientTest {
    private val stub = start()
    private val store = MemorySecureStore()
    /**
     * The client writes tokens into the same store the tests read back, and the empty pin map
     * passes no certificate pins to the factory.
     */
    private val api = ApiFactory(stub.baseUrl, store, isDebug = false, certificatePins = emptyMap()).api

    @AfterEach
    fun stop() = stub.stop()

    @Test
    fun `device sign-in stores the tokens and the next call carries them`() = runBlocking {
        // ensureAuthenticated returns the user id it signed in as; that id must already be in the
        // store, and userMe must echo it and the device id from getOrCreateDeviceId, which shows
        // the stored tokens were attached to the next call.
        val userId = AuthRepository(api, store).ensureAuthenticated()
        assertEquals(userId, store.readUserId())
        val me = api.userMe()
        assertEquals(userId to store.getOrCreateDeviceId(), me.userId to me.deviceId)
    }

    @Test
    fun `connect returns its payload or the server's error code in an ApiResponse`() = runBlocking {
        AuthRepository(api, store).ensureAuthenticated()
        // A 32-byte key, Base64-encoded, sent with protocol 0, the code that goes with an AWG
        // payload in these tests.
        val key = Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
        val ok = api.connect(ConnectRequest(publicKey = key, serverId = "fi-1", protocol = 0))
        assertTrue(ok.isSuccessful)
        val session = ok.bodyOrErrorCode()
        // The endpoint read back from the rendered AWG config must equal the one in the response,
        // which ties the API payload to TunnelConfigBuilder.
        assertEquals(session.awg!!.endpoint, TunnelConfigBuilder.endpointOf(TunnelConfigBuilder.build(session, "PRIV")))

        val refused = api.connect(ConnectRequest(publicKey = key, serverId = "nowhere", protocol = 0))
        // A refused connect does not throw by itself: the ApiResponse holds status 404 and no
        // body, and only bodyOrErrorCode turns the server's code into an IllegalStateException
        // message.
        assertEquals(404 to null, refused.code to refused.body)
        assertEquals("server_not_found", assertThrows<IllegalStateException> { refused.bodyOrErrorCode() }.message)
    }

    @Test
    fun `a refused call throws ApiException with the status and the server's error code`() = runBlocking {
        AuthRepository(api, store).ensureAuthenticated()
        // Unlike connect, emailRegister throws on a non-2xx status; runCatching captures the
        // exception so its type can be checked.
        val e = assertInstanceOf(ApiException::class.java, runCatching { api.emailRegister(EmailRegisterRequest("a@b.test", "weak")) }.exceptionOrNull())
        assertEquals(400 to "weak_password", e.statusCode to e.apiErrorCode())
    }

    @Test
    fun `error codes come only from an identifier-like error field, else from the status`() {
        // A body that is not JSON gives no error code at all.
        assertNull(ApiException(502, "<html>Bad Gateway</html>").apiErrorCode())
        // Of the two error fields, the identifier-like value is the one reported, so "not an id",
        // which has spaces, is skipped.
        assertEquals("second", ApiException(400, """{"error": "not an id", "error":"second"}""").apiErrorCode())
        // Only 2xx counts as success; a 3xx without a code reports its status.
        assertEquals("http_304", assertThrows<IllegalStateException> { ApiResponse<Unit>(304, null, """{"error":"bad!"}""").bodyOrErrorCode() }.message)
        // A 2xx with no body is reported as empty_response instead of handing back a null payload.
        assertEquals("empty_response", assertThrows<IllegalStateException> { ApiResponse<Unit>(204, null, null).bodyOrErrorCode() }.message)
    }
}
