/*
 * Reads the machine's IOPlatformUUID by running ioreg and extracting it with a regex. A found
 * value is kept in a volatile field for later calls. Failures are logged and return null, which is
 * not cached, so the next call probes again.
 */
package app.alrinor.vpn.desktop.storage

import app.alrinor.vpn.logging.AppLog
import java.util.concurrent.TimeUnit

internal object MacPlatformUuid {

  private const val IOREG = "/usr/sbin/ioreg"
  private const val TIMEOUT_SECONDS = 10L

  /**
   * Example: the line "IOPlatformUUID" = "ABC-123" gives group 1 as ABC-123.
   */
  private val PATTERN = Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"")

  @Volatile private var cached: String? = null

  fun value(): String? {
    cached?.let { return it }
    return probe()?.also { cached = it }
  }

  private fun probe(): String? {
    val output = try {
      // Stderr is merged into stdout, so a single read drains all of the process output.
      val process = ProcessBuilder(IOREG, "-rd1", "-c", "IOPlatformExpertDevice")
        .redirectErrorStream(true)
        .start()
      val text = process.inputStream.bufferedReader().use { it.readText() }
      // The output has already been read to its end, and the result of waitFor is not checked.
      process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
      text
    } catch (failure: Throwable) {
      AppLog.w(TAG, "не удалось запустить ioreg: ${failure.message}")
      return null
    }
    return PATTERN.find(output)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
      ?: run {
        AppLog.w(TAG, "IOPlatformUUID в выводе ioreg не найден — device_id будет случайным")
        null
      }
  }

  private const val TAG = "MacPlatformUuid"
}
