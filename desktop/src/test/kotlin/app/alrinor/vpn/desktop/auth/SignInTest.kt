/*
 * Drives each sign-in way through the view models against a backend started by `start()`, with
 * tokens kept in a `DesktopSecureStore` under the temp directory. `outcome` races the view model's
 * first event against its first error state, so one call answers either way. The OAuth tests take
 * the place of the browser by reading the authorize URL from the log. The Telegram test confirms
 * the nonce on the backend. The backend's `lastCode` and `advanceClock` give the tests the mailed
 * codes and let them expire sessions and attempts.
 */
package app.alrinor.vpn.desktop.auth

import app.alrinor.vpn.api.ApiException
import app.alrinor.vpn.api.ApiFactory
import app.alrinor.vpn.auth.AccountSessionExpiredException
import app.alrinor.vpn.auth.AuthRepository
import app.alrinor.vpn.desktop.storage.DesktopSecureStore
import app.alrinor.vpn.desktop.ui.AuthError
import app.alrinor.vpn.desktop.ui.DesktopAuthViewModel
import app.alrinor.vpn.desktop.ui.DesktopAuthViewModel.AuthEvent
import app.alrinor.vpn.desktop.ui.DesktopTelegramLoginViewModel
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.stubs.start
import java.io.File
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each sign-in way through the view model the gate drives and AuthRepository, against the backend stand-in. */
class SignInTest {
    @TempDir
    lateinit var dir: File
    /**
     * Started while the test instance is being constructed, so each test gets its own backend,
     * stopped in `stop`.
     */
    private val stub = start()
    /**
     * Lazy because `dir` is injected only after construction; an eager initializer would read it
     * before it is set.
     */
    private val store by lazy { DesktopSecureStore(dir) }
    private val auth by lazy { repository() }
    /**
     * Keeps the original global sink, because `browseWhenLogged` replaces it and `stop` must put
     * it back.
     */
    private val sink = AppLog.sink

    @AfterEach
    fun stop() {
        AppLog.sink = sink
        stub.stop()
    }

    /**
     * Builds a repository on any store. Passing a new store over the same `dir` is how a test
     * checks what a restart would read from disk.
     */
    private fun repository(s: DesktopSecureStore = store) = AuthRepository(ApiFactory(stub.baseUrl, s, isDebug = false, certificatePins = emptyMap()).api, s)

    /** Runs [action] and answers with the event it emits, or the error it leaves on the screen. */
    private suspend fun DesktopAuthViewModel.outcome(action: DesktopAuthViewModel.() -> Unit): Any = coroutineScope {
        // Clears any earlier error, because a stale error would satisfy `state.first { it.error !=
        // null }` at once.
        clearError()
        val got = CompletableDeferred<Any>()
        // `UNDISPATCHED` runs both collectors up to their first suspension before `action` runs,
        // so an early event or error is not missed. Whichever finishes first completes `got`; a
        // later `complete` does nothing.
        val jobs = listOf(
            launch(start = CoroutineStart.UNDISPATCHED) { got.complete(events.first()) },
            launch(start = CoroutineStart.UNDISPATCHED) { got.complete(state.first { it.error != null }.error!!) },
        )
        action()
        // After the first result both collectors are cancelled, so that `coroutineScope` can
        // return.
        withTimeout(20_000) { got.await() }.also { jobs.forEach { it.cancel() } }
    }

    /** Plays the browser: opens the authorize URL the sign-in logs, redirects and all. */
    private fun browseWhenLogged(tag: String, loginHint: String) {
        AppLog.sink = AppLog.Sink { level, t, message, e ->
            sink.log(level, t, message, e)
            if (t == tag && "opening browser at " in message) {
                // The URL is read on a new thread so the logging call returns at once and the
                // sign-in goes on to receive the redirect. The hint is added with '&', so the
                // logged URL must already carry a query string.
                Thread { URI(message.substringAfter("opening browser at ") + "&login_hint=$loginHint").toURL().readBytes() }.start()
            }
        }
    }

    /**
     * Leaves a verified account behind and the repository logged out, so that the test signs in
     * through the view model itself.
     */
    private suspend fun account(email: String, password: String) {
        auth.registerEmail(email, password)
        auth.verifyEmail(email, stub.lastCode(email)!!)
        auth.logout()
    }

    @Test
    fun `continue without an account keeps the device session across a restart until logout`() = runBlocking {
        val vm = DesktopAuthViewModel(auth)
        assertFalse(auth.isLoggedIn())
        assertEquals(AuthEvent.LoggedIn, vm.outcome { continueWithoutAccount() })
        // A restart reads the same files afresh.
        assertTrue(repository(DesktopSecureStore(dir)).isLoggedIn())
        auth.logout()
        // The refresh after logout signs the device in again; that alone is no session the gate lets through.
        auth.ensureAuthenticated()
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun `register, a wrong code, resend and the mailed code sign in, and the address is taken afterwards`() = runBlocking {
        val vm = DesktopAuthViewModel(auth)
        // On success, `register` answers with the address that needs a code, and the backend
        // records the code it mailed.
        assertEquals(AuthEvent.OtpRequired("ann@example.test"), vm.outcome { register("ann@example.test", "secret1") })
        val first = stub.lastCode("ann@example.test")
        assertEquals(AuthError.VERIFY_FAILED, vm.outcome { verify("ann@example.test", "000000") })
        // Moves the backend's clock 61 seconds ahead before the resend. `resend()` is called
        // directly, and its effect is seen as a new code different from `first`, polled every 50
        // ms for up to ten seconds.
        stub.advanceClock(61)
        vm.resend()
        withTimeout(10_000) { while (stub.lastCode("ann@example.test") == first) delay(50) }
        assertNull(vm.state.value.error)
        assertEquals(AuthEvent.LoggedIn, vm.outcome { verify("ann@example.test", stub.lastCode("ann@example.test")!!) })
        assertTrue(auth.isLoggedIn())
        auth.logout()
        // The address stays registered after logout, so registering it again is refused as taken.
        assertEquals(AuthError.WEAK_PASSWORD, vm.outcome { register("bob@example.test", "abc") })
        assertEquals(AuthError.EMAIL_TAKEN, vm.outcome { register("ann@example.test", "secret1") })
    }

    @Test
    fun `e-mail login refuses a wrong password, and a reset with the mailed code lets the new one in`() = runBlocking {
        account("ann@example.test", "secret1")
        val vm = DesktopAuthViewModel(auth)
        assertEquals(AuthError.INVALID_CREDENTIALS, vm.outcome { login("ann@example.test", "wrong-one") })
        assertEquals(AuthEvent.ResetCodeSent("ann@example.test"), vm.outcome { requestReset("ann@example.test") })
        // The wrong code leaves the mailed code usable: the next confirm with the real code
        // succeeds.
        assertEquals(AuthError.RESET_FAILED, vm.outcome { confirmReset("ann@example.test", "000000", "newpass7") })
        val code = stub.lastCode("ann@example.test")!!
        assertEquals(AuthEvent.PasswordReset, vm.outcome { confirmReset("ann@example.test", code, "newpass7") })
        assertEquals(AuthEvent.LoggedIn, vm.outcome { login("ann@example.test", "newpass7") })
        assertTrue(auth.isLoggedIn())
        assertEquals("ann@example.test", auth.refreshProfile()?.email)
    }

    @Test
    fun `Google sign-in runs the loopback code flow against the stand-in`() = runBlocking {
        // The authorize and token URLs both point at the test backend's OAuth routes.
        val google = GoogleLoopbackSignIn("stub-google", "", authorizeUrl = "${stub.baseUrl}/stub/oauth/google/authorize", tokenUrl = "${stub.baseUrl}/stub/oauth/google/token")
        // The login hint picks the identity the backend signs in. The test then checks that this
        // address is what ends up in the store.
        browseWhenLogged(GoogleLoopbackSignIn.TAG, "gina@example.test")
        assertEquals(AuthEvent.LoggedIn, DesktopAuthViewModel(auth, googleSignIn = google).outcome { loginWithGoogle() })
        assertTrue(auth.isLoggedIn())
        assertEquals("gina@example.test", store.readEmail())
    }

    @Test
    fun `Yandex sign-in hands the loopback code and verifier to the backend`() = runBlocking {
        // Only an authorize URL is given; the code and verifier go to the backend, as the test
        // name says.
        val yandex = YandexLoopbackSignIn("stub-yandex", "${stub.baseUrl}/stub/oauth/yandex/authorize")
        // The log tag is matched literally here, while the Google test uses
        // `GoogleLoopbackSignIn.TAG`.
        browseWhenLogged("YandexSignIn", "yana@example.test")
        assertEquals(AuthEvent.LoggedIn, DesktopAuthViewModel(auth, yandexSignIn = yandex).outcome { loginWithYandex() })
        assertEquals("yana@example.test", auth.refreshProfile()?.email)
    }

    @Test
    fun `Telegram sign-in polls until the bot confirms, and an expired attempt ends with an error`() = runBlocking {
        val vm = DesktopTelegramLoginViewModel(auth, "test", enabled = true)
        // Plays the user at the bot with the nonce of the link the app opens; answers the error or "logged in".
        suspend fun attempt(user: (String) -> Unit): Any = coroutineScope {
            vm.clearError()
            val got = CompletableDeferred<Any>()
            val jobs = listOf(
                launch(start = CoroutineStart.UNDISPATCHED) {
                    // The nonce is the text after "start=" in the bot link. Any event other than
                    // `OpenBot` is taken as a finished sign-in.
                    vm.events.collect { e ->
                        if (e is DesktopTelegramLoginViewModel.Event.OpenBot) user(e.url.substringAfter("start=")) else got.complete("logged in")
                    }
                },
                launch(start = CoroutineStart.UNDISPATCHED) { got.complete(vm.state.first { it.error != null }.error!!) },
            )
            vm.start()
            withTimeout(30_000) { got.await() }.also { jobs.forEach { it.cancel() } }
        }
        // Moving the clock 301 seconds inside the `OpenBot` handler lets the attempt lapse, and
        // the poll then ends in `GENERIC`.
        assertEquals(AuthError.GENERIC, attempt { stub.advanceClock(301) })
        assertFalse(auth.isLoggedIn())
        // `confirmTelegram` returns true when it accepts the nonce, and the view model's polling
        // then signs in.
        assertEquals("logged in", attempt { assertTrue(stub.confirmTelegram(it)) })
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun `an account whose refresh is refused asks for sign-in instead of falling back to the device`() = runBlocking<Unit> {
        account("ann@example.test", "secret1")
        auth.loginEmail("ann@example.test", "secret1")
        // Moves the backend clock 31 days ahead, after which the account's refresh is refused with
        // 401.
        stub.advanceClock(31L * 24 * 3600)
        // `assertInstanceOf` returns the cast exception, so its status code can be read in the
        // same line.
        assertEquals(401, assertInstanceOf(ApiException::class.java, runCatching { auth.refreshProfile() }.exceptionOrNull()).statusCode)
        assertTrue(auth.accountSessionExpired())
        assertInstanceOf(AccountSessionExpiredException::class.java, runCatching { auth.ensureAuthenticated() }.exceptionOrNull())
    }
}
