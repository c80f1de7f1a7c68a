/*
 * Stores string values in the macOS keychain as generic passwords by running the /usr/bin/security
 * tool, with one account per key under a single service name. Values are written as Base64 of
 * their UTF-8 bytes and decoded on read. An in-memory map remembers each key's last known value,
 * including null for absent, so repeated reads skip the subprocess. Every operation goes through
 * security(), which returns a Result, and failures other than "not found" are logged by report()
 * instead of thrown.
 */
package app.alrinor.vpn.desktop.storage

import app.alrinor.vpn.logging.AppLog
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class MacKeychain(private val service: String) {

  /**
   * A present Entry holding null means the key is known to be absent, as distinct from a key that
   * has never been looked up.
   */
  private val cache = ConcurrentHashMap<String, Entry>()

  fun read(key: String): String? {
    // A cache hit returns without running the tool, even when the cached value is null.
    cache[key]?.let { return it.value }
    val result = security(
      "find-generic-password", "-a", key, "-s", service, "-w",
    )
    val value = when {
      result.ok -> decode(key, result.stdout.trim())
      // Записи ещё нет — это не ошибка. Молчим.
      result.notFound -> null
      else -> {
        report("чтение", key, result)
        return null
      }
    }
    // Absent and undecodable entries are cached as null as well; an entry stored meanwhile wins.
    cache.putIfAbsent(key, Entry(value))?.let { return it.value }
    return value
  }

  fun write(key: String, value: String) {
    // Example: "hé" becomes the UTF-8 bytes 68 C3 A9, which encode to "aMOp".
    val encoded = Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
    // -U updates an existing item for the same account and service instead of failing on a
    // duplicate.
    val result = security(
      "add-generic-password", "-a", key, "-s", service, "-U", "-w", encoded,
    )
    if (!result.ok) report("запись", key, result)
    // The cache takes the plain value whatever the command's outcome.
    cache[key] = Entry(value)
  }

  fun delete(key: String) {
    val result = security("delete-generic-password", "-a", key, "-s", service)
    // Deleting an item that does not exist is not logged.
    if (!result.ok && !result.notFound) report("удаление", key, result)
    // Null is cached, so later reads report the key as absent without running the tool.
    cache[key] = Entry(null)
  }

  /** Значения хранятся в связке в base64; неразбираемая запись считается отсутствующей. */
  private fun decode(key: String, encoded: String): String? =
    runCatching { String(Base64.getDecoder().decode(encoded), Charsets.UTF_8) }
      .onFailure {
        AppLog.w(
          TAG,
          "запись '$key' в связке не разбирается как base64, считаем её отсутствующей",
        )
      }.getOrNull()

  private fun report(operation: String, key: String, result: Result) {
    val reason = when {
      // A spawn failure is checked first because its stderr holds the exception message rather
      // than tool output.
      !result.spawned ->
        "не удалось запустить $SECURITY: ${result.stderr}"
      result.timedOut ->
        "таймаут ${TIMEOUT_SECONDS}с — связка, вероятно, ждёт разблокировки"
      result.interactionNotAllowed ->
        "связка недоступна без графического сеанса (User interaction is not allowed)"
      else ->
        result.stderr.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
          ?: "код возврата ${result.exitCode}"
    }
    AppLog.w(TAG, "$operation '$key' в связке не удалось: $reason")
  }

  /**
   * Never throws, because any exception while starting or waiting becomes a Result with spawned
   * false.
   */
  private fun security(vararg args: String): Result = try {
    // stdin — /dev/null: утилита не получает ввода с консоли.
    val process = ProcessBuilder(listOf(SECURITY) + args)
      .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
      .start()
    if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      // A killed process yields exit code -1 and empty output, and timedOut makes both ok and
      // notFound false.
      Result(-1, "", "", timedOut = true, spawned = true)
    } else {
      Result(
        exitCode = process.exitValue(),
        stdout = process.inputStream.bufferedReader().use { it.readText() },
        stderr = process.errorStream.bufferedReader().use { it.readText() },
        timedOut = false,
        spawned = true,
      )
    }
  } catch (failure: Throwable) {
    Result(-1, "", failure.message.orEmpty(), timedOut = false, spawned = false)
  }

  /** null — валидное значение «записи нет»; отличается от отсутствия записи в карте. */
  private class Entry(val value: String?)

  private class Result(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val timedOut: Boolean,
    val spawned: Boolean,
  ) {
    val ok get() = spawned && !timedOut && exitCode == 0
    /**
     * Detection relies on this phrase appearing in the tool's stderr.
     */
    val notFound get() = spawned && !timedOut && stderr.contains("could not be found")
    val interactionNotAllowed get() = stderr.contains("User interaction is not allowed")
  }

  private companion object {
    const val TAG = "MacKeychain"
    const val SECURITY = "/usr/bin/security"
    const val TIMEOUT_SECONDS = 15L
  }
}
