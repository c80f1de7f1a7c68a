package app.alrinor.vpn.desktop.storage

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.storage.DeviceIdFactory
import app.alrinor.vpn.storage.SecureStoreContract

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinReg

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64

/**
 * Securely stores auth tokens, device ID, and the tunnel config on desktop.
 *
 * Platform backing store:
 *  - macOS   → the Keychain via [MacKeychain]. Secrets never touch the filesystem.
 *  - Windows → DPAPI via JNA [Crypt32Util], Base64 on-disk. Bound to the Windows user.
 *  - Linux   → Base64 on disk (no system-level secret store here).
 */
class DesktopSecureStore(baseDir: File) : SecureStoreContract {
    private val dir = File(baseDir, "secure").apply { mkdirs() }
    private val isWindows = DesktopPlatform.isWindows
    private val isMacOs = DesktopPlatform.isMacOs
    private val keychain: MacKeychain? = if (isMacOs) MacKeychain(KEYCHAIN_SERVICE) else null

    init {
        // With the Keychain in use, any file left here was written by an older
        // macOS build as plaintext — wipe it so no secrets stay on disk.
        if (keychain != null) purgeLegacyPlaintext()
        if (DesktopPlatform.isLinux) {
            // On Linux the secrets are stored unencrypted - restrict the dir to its owner.
            runCatching {
                // This throws on file systems without POSIX attributes; the failure is only
                // logged, and the store keeps working.
                Files.setPosixFilePermissions(
                    dir.toPath(),
                    PosixFilePermissions.fromString("rwx------"),
                )
            }.onFailure { AppLog.w(TAG, "could not restrict ${dir.absolutePath} to its owner: ${it.message}") }
        }
    }

    private fun file(key: String) = File(dir, key)

    private fun write(key: String, value: String) {
        // The non-local return leaves write() once the Keychain has the value, so on macOS no file
        // is ever created.
        keychain?.let { it.write(key, value); return } // macOS: the Keychain stores it.
        val raw = value.toByteArray(Charsets.UTF_8)
        // DPAPI ties the ciphertext to the current Windows user. Elsewhere the raw UTF-8 bytes go
        // to disk, and Base64 only encodes them.
        val bytes = if (isWindows) Crypt32Util.cryptProtectData(raw) else raw
        file(key).writeBytes(Base64.getEncoder().encode(bytes))
    }

    private fun read(key: String): String? {
        keychain?.let { return it.read(key) }
        val f = file(key).takeIf { it.exists() } ?: return null
        // A corrupt file, or a DPAPI blob this user cannot unprotect, reads as null, exactly like
        // a missing key.
        return runCatching {
            val decoded = Base64.getDecoder().decode(f.readBytes())
            val bytes = if (isWindows) Crypt32Util.cryptUnprotectData(decoded) else decoded
            String(bytes, Charsets.UTF_8)
        }.getOrNull()
    }

    private fun delete(key: String) {
        keychain?.let { it.delete(key); return }
        file(key).delete()
    }

    /** Removes every file directly under `secure/`: with the Keychain in use,
     *  anything here was stored in plaintext by an older build. */
    private fun purgeLegacyPlaintext() {
        // listFiles() gives null when the directory cannot be read. Subdirectories are left alone.
        val leftovers = dir.listFiles()?.filter { it.isFile }.orEmpty()
        if (leftovers.isEmpty()) return
        leftovers.forEach { it.delete() }
        AppLog.w(TAG, "удалено ${leftovers.size} файл(ов) с секретами от старой macOS-сборки: " +
            "они лежали открытым текстом; потребуется повторный вход")
    }

    /**
     * The device ID, derived by [app.alrinor.vpn.storage.DeviceIdFactory] from the
     * OS machine ID (random when none is available). Persisted so it stays stable
     * across restarts.
     */
    @Synchronized
    override fun getOrCreateDeviceId(): String {
        // Serving from the cache skips the Keychain or file read on repeat calls.
        cachedDeviceId?.let { return it }
        // A stored ID wins over derivation, so a later change in the machine ID never alters an
        // existing ID.
        read(DEVICE_ID)?.let { cachedDeviceId = it; return it }
        val machineId = machineId()
        val id = if (machineId != null) {
            // the generation is bumped by clearDeviceId
            val generation = read(DEVICE_GENERATION)?.toIntOrNull() ?: 0
            // When derive gives null, the random fallback is still persisted below, so it stays
            // stable across restarts.
            DeviceIdFactory.derive(machineId, generation) ?: DeviceIdFactory.random()
        } else DeviceIdFactory.random()
        write(DEVICE_ID, id)
        cachedDeviceId = id
        return id
    }

    /** The in-memory device ID. Cleared together with the stored one so the next
     *  [getOrCreateDeviceId] derives a NEW id instead of returning the old one. */
    @Volatile
    private var cachedDeviceId: String? = null

    /**
     * Forgets the stored device ID AND bumps the generation persisted next to
     * it, so [getOrCreateDeviceId] derives a NEW id from the same machine ID.
     */
    @Synchronized
    override fun clearDeviceId() {
        // Bump the generation BEFORE deleting: if it cannot be written, the id
        // goes untouched.
        val next = (read(DEVICE_GENERATION)?.toIntOrNull() ?: 0) + 1
        write(DEVICE_GENERATION, next.toString())
        delete(DEVICE_ID)
        cachedDeviceId = null
    }

    /**
     * The machine's hardware identity derived from the machine ID, or null when
     * the platform offers none.
     */
    override fun readHardwareId(): String? = machineId()?.let(DeviceIdFactory::deriveHardwareId)

    /**
     * A blank or empty machine ID counts as none, so the caller falls back to a random ID.
     */
    private fun machineId(): String? = when {
        isWindows -> runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid",
            ).takeIf { it.isNotBlank() }
        }.getOrNull()

        isMacOs -> MacPlatformUuid.value()

        DesktopPlatform.isLinux -> runCatching {
            // Trim drops the trailing newline of /etc/machine-id.
            File("/etc/machine-id").readText().trim().takeIf { it.isNotEmpty() }
        }.getOrNull()

        else -> null
    }

    override fun saveTokens(accessToken: String, refreshToken: String, userId: String?) {
        write(ACCESS_TOKEN, accessToken)
        write(REFRESH_TOKEN, refreshToken)
        // A null userId keeps any previously stored user ID rather than deleting it.
        if (userId != null) write(USER_ID, userId)
    }

    override fun saveSession(sessionId: String, protocol: String, privateKey: String?, expiresAt: String?) {
        write(SESSION_ID, sessionId)
        write(SESSION_PROTOCOL, protocol)
        // A null value deletes the old entry, so a key or expiry from an earlier session never
        // pairs with the new session.
        if (privateKey != null) write(TUNNEL_PRIVATE_KEY, privateKey) else delete(TUNNEL_PRIVATE_KEY)
        if (expiresAt != null) write(SESSION_EXPIRES_AT, expiresAt) else delete(SESSION_EXPIRES_AT)
    }

    /** Forgets the stored session and tunnel config WITHOUT touching the tokens. */
    override fun clearSession() {
        // The tunnel config counts as session data and goes too. The tokens, email and account
        // marker stay.
        delete(SESSION_ID); delete(SESSION_PROTOCOL); delete(SESSION_EXPIRES_AT)
        delete(TUNNEL_PRIVATE_KEY); delete(TUNNEL_CONFIG)
    }

    override fun clearTokens() {
        // The account-session marker and email survive; clear them separately.
        delete(ACCESS_TOKEN); delete(REFRESH_TOKEN); delete(USER_ID)
    }

    /** Marks that the user is signed in with a real account. */
    override fun markAccountSession() = write(ACCOUNT_SESSION, "1")
    override fun clearAccountSession() = delete(ACCOUNT_SESSION)
    /**
     * Only presence matters: any readable value counts, and an unreadable one counts as absent.
     */
    override fun hasAccountSession(): Boolean = read(ACCOUNT_SESSION) != null
    override fun markDeviceSession() = write(DEVICE_SESSION, "1")
    override fun clearDeviceSession() = delete(DEVICE_SESSION)
    override fun hasDeviceSession(): Boolean = read(DEVICE_SESSION) != null

    // Cached account email.
    override fun saveEmail(email: String) = write(ACCOUNT_EMAIL, email)
    override fun readEmail(): String? = read(ACCOUNT_EMAIL)
    override fun clearEmail() = delete(ACCOUNT_EMAIL)

    override fun readAccessToken(): String? = read(ACCESS_TOKEN)
    override fun readRefreshToken(): String? = read(REFRESH_TOKEN)
    override fun readUserId(): String? = read(USER_ID)
    override fun readSessionId(): String? = read(SESSION_ID)
    override fun readSessionProtocol(): String? = read(SESSION_PROTOCOL)
    override fun readTunnelPrivateKey(): String? = read(TUNNEL_PRIVATE_KEY)
    override fun readSessionExpiresAt(): String? = read(SESSION_EXPIRES_AT)

    // ── tunnel config persistence ────────────────────────────
    override fun saveTunnelConfig(configText: String) = write(TUNNEL_CONFIG, configText)
    override fun readTunnelConfig(): String? = read(TUNNEL_CONFIG)

    private companion object {
        private const val TAG = "DesktopSecureStore"
        // macOS Keychain service name.
        private const val KEYCHAIN_SERVICE = "app.alrinor.vpn"
        // Each key name is both the file name under secure/ and the Keychain account name.
        // Renaming one orphans the value already stored under the old name.
        private const val DEVICE_ID = "device_id"
        // Bumped by clearDeviceId; part of the derivation input, so a reset
        // derives a NEW id on the same machine. Must never be deleted with it.
        private const val DEVICE_GENERATION = "device_id_generation"
        private const val ACCESS_TOKEN = "access_token"
        private const val REFRESH_TOKEN = "refresh_token"
        private const val USER_ID = "user_id"
        private const val ACCOUNT_EMAIL = "account_email"
        private const val ACCOUNT_SESSION = "account_session"
        private const val DEVICE_SESSION = "device_session"
        private const val SESSION_ID = "session_id"
        private const val SESSION_PROTOCOL = "session_protocol"
        private const val SESSION_EXPIRES_AT = "session_expires_at"
        private const val TUNNEL_PRIVATE_KEY = "tunnel_private_key"
        private const val TUNNEL_CONFIG = "tunnel_config"
    }
}
