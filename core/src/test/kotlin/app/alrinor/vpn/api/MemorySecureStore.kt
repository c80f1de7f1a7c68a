/*
 * Keeps everything SecureStoreContract asks for in one ConcurrentHashMap of string keys, so tests
 * can run the auth and session code in memory and then read back what it wrote. Tokens, session
 * fields, e-mail, tunnel config and the account and device flags each have their own key; a flag
 * is stored as "1" and tested only by whether its key is present. The map is concurrent because
 * tests such as the concurrent-401 case reach the store from several IO threads at once.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.storage.SecureStoreContract
import java.util.concurrent.ConcurrentHashMap

/** Test helper: the program's store (DesktopSecureStore) lives in the desktop module, out of the core's reach. */
class MemorySecureStore : SecureStoreContract {
    private val v = ConcurrentHashMap<String, String>()
    /**
     * A null value removes the key instead of being stored, since ConcurrentHashMap rejects null
     * values; the matching read then returns null.
     */
    private fun put(key: String, value: String?) { if (value == null) v.remove(key) else v[key] = value }

    /**
     * The first call stores the fixed id, and later calls return it until clearDeviceId removes
     * it.
     */
    override fun getOrCreateDeviceId() = v.getOrPut("device") { "dev-test-1" }
    override fun clearDeviceId() { v.remove("device") }
    /**
     * A null userId erases any user id saved earlier instead of leaving it in place.
     */
    override fun saveTokens(accessToken: String, refreshToken: String, userId: String?) {
        put("access", accessToken); put("refresh", refreshToken); put("user", userId)
    }
    override fun saveSession(sessionId: String, protocol: String, privateKey: String?, expiresAt: String?) {
        put("session", sessionId); put("protocol", protocol); put("key", privateKey); put("expires", expiresAt)
    }
    override fun clearSession() = listOf("session", "protocol", "key", "expires").forEach { v.remove(it) }
    override fun clearTokens() = listOf("access", "refresh", "user").forEach { v.remove(it) }
    override fun markAccountSession() = put("account", "1")
    override fun clearAccountSession() { v.remove("account") }
    override fun hasAccountSession() = v.containsKey("account")
    override fun markDeviceSession() = put("deviceSession", "1")
    override fun clearDeviceSession() { v.remove("deviceSession") }
    override fun hasDeviceSession() = v.containsKey("deviceSession")
    override fun saveEmail(email: String) = put("email", email)
    override fun readEmail() = v["email"]
    override fun clearEmail() { v.remove("email") }
    override fun readAccessToken() = v["access"]
    override fun readRefreshToken() = v["refresh"]
    override fun readUserId() = v["user"]
    override fun readSessionId() = v["session"]
    override fun readSessionProtocol() = v["protocol"]
    override fun readTunnelPrivateKey() = v["key"]
    override fun readSessionExpiresAt() = v["expires"]
    override fun saveTunnelConfig(configText: String) = put("config", configText)
    override fun readTunnelConfig() = v["config"]
}
