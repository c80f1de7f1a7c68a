/*
 * Keeps the chosen UI language as its code in a "lang" file under the app data directory. Loading
 * falls back to the system language when the file is missing or reading fails. Saving writes on a
 * background thread.
 */
package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.ui.Lang

import java.io.File
import java.util.Locale

object DesktopLocale {
  private fun file(): File {
    val dir = DesktopPaths.appDataDir
    dir.mkdirs()
    return File(dir, "lang")
  }

  /** Сохранённый язык, иначе — язык системы. */
  fun load(): Lang =
      runCatching {
            val saved = file()
            if (saved.exists()) Lang.fromCode(saved.readText().trim())
            else Lang.fromSystem(Locale.getDefault().language)
          }
          .getOrElse { Lang.fromSystem(Locale.getDefault().language) }

  /** Запись идёт в фоновом потоке. */
  fun save(lang: Lang) {
    Thread {
          // Ошибки записи молча игнорируются.
          runCatching { file().writeText(lang.code) }
        }
        .apply {
          // As a daemon thread, it does not keep the JVM alive, so a pending write can be lost on
          // exit.
          isDaemon = true
          name = "alrinor-locale-save"
          start()
        }
  }
}
