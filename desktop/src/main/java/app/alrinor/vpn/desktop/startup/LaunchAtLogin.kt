package app.alrinor.vpn.desktop.startup

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import java.io.File

/**
 * Автозапуск приложения при входе в систему. Регистрируется штатным для каждой ОС способом:
 *
 *  - **Windows** — ключ автозапуска пользователя в реестре (`HKCU\…\Run`) через `reg.exe`.
 *  - **macOS** — LaunchAgent: plist в `~/Library/LaunchAgents` + `launchctl`.
 *  - **Linux** — .desktop-запись автозапуска в `~/.config/autostart`.
 *
 * Команда автозапуска указывает на исполняемый файл установленной сборки. Если приложение
 * запущено не из установленной сборки, автозапуск недоступен — это сообщается через [isSupported].
 */
object LaunchAtLogin {
    private const val TAG = "LaunchAtLogin"

    private const val WINDOWS_VALUE = "AlriNorVPN"
    private const val WINDOWS_RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val MAC_LABEL = "app.alrinor.vpn"
    /**
     * The Linux file name, the Name= field and the icon file name all reuse WINDOWS_VALUE, so
     * renaming it would leave an existing Linux entry behind.
     */
    private const val LINUX_ENTRY = "alrinor-vpn-$WINDOWS_VALUE.desktop"

    /** true, когда мы запущены из установленной сборки и можем управлять автозапуском. */
    fun isSupported(): Boolean = appExecutable() != null

    /** true, когда автозапуск для этого приложения сейчас включён в системе. */
    fun isEnabled(): Boolean = runCatching {
        when {
            DesktopPlatform.isWindows() -> queryWindows() != null
            DesktopPlatform.isMacOs() -> macPlist().isFile
            else -> linuxEntryEnabled()
        }
    }.getOrElse { e ->
        AppLog.w(TAG, "не удалось прочитать состояние автозапуска", e)
        // Any failure while reading the state is reported as disabled.
        false
    }

    /**
     * Включить или отключить автозапуск и вернуть результат операции. [enabled] = false удаляет
     * регистрацию (возвращает true, если автозапуск успешно отключён).
     */
    fun setEnabled(enabled: Boolean): Boolean {
        // Without an installed build, even disabling returns false and leaves any existing
        // registration in place.
        val exe = appExecutable() ?: run {
            AppLog.i(TAG, "автозапуск недоступен: приложение запущено не из установленной сборки")
            return false
        }
        return runCatching {
            when {
                DesktopPlatform.isWindows() -> if (enabled) enableWindows(exe) else disableWindows()
                DesktopPlatform.isMacOs() -> if (enabled) enableMac(exe) else disableMac()
                else -> if (enabled) enableLinux(exe) else disableLinux()
            }
        }.getOrElse { e ->
            AppLog.e(TAG, "не удалось ${if (enabled) "включить" else "выключить"} автозапуск", e)
            false
        }
    }

    // --- Windows: HKCU Run через reg.exe -------------------------------------

    /** Возвращает сырой вывод `reg query` при наличии значения, null в противном случае. */
    private fun queryWindows(): String? {
        val process = ProcessBuilder(
            "reg", "query", WINDOWS_RUN_KEY, "/v", WINDOWS_VALUE,
        ).redirectErrorStream(true).start()
        // The output is read before waitFor, so a full output pipe cannot stall the child process
        // while we wait.
        val output = process.inputStream.bufferedReader().readText()
        // Exit code 0 and the value name in the output are both required; a missing value exits
        // nonzero and reads as disabled.
        return if (process.waitFor() == 0 && output.contains(WINDOWS_VALUE)) output else null
    }

    private fun enableWindows(exe: File): Boolean {
        // Кавычки защищают путь к .exe, содержащий пробелы.
        val value = "\"${exe.absolutePath}\""
        val code = ProcessBuilder(
            "reg", "add", WINDOWS_RUN_KEY, "/v", WINDOWS_VALUE, "/t", "REG_SZ", "/d", value, "/f",
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor()
        // Success is confirmed by querying again, not by the add command's exit code alone.
        return code == 0 && isEnabled()
    }

    private fun disableWindows(): Boolean {
        ProcessBuilder(
            "reg", "delete", WINDOWS_RUN_KEY, "/v", WINDOWS_VALUE, "/f",
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor()
        // Удаление отсутствующего значения завершается ошибкой — код возврата не проверяется.
        return !isEnabled()
    }

    // --- macOS: LaunchAgent ------------------------------------------------

    private fun macPlist(): File = File(
        System.getProperty("user.home"),
        "Library/LaunchAgents/$MAC_LABEL.plist",
    )

    private fun enableMac(exe: File): Boolean {
        val plist = macPlist()
        plist.parentFile?.mkdirs()
        // Путь экранируется, чтобы символы & < > не ломали XML.
        val exePath = exe.absolutePath
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        plist.writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
            <dict>
                <key>Label</key>
                <string>$MAC_LABEL</string>
                <key>ProgramArguments</key>
                <array>
                    <string>$exePath</string>
                </array>
                <key>RunAtLoad</key>
                <true/>
                <key>KeepAlive</key>
                <false/>
            </dict>
            </plist>
            """.trimIndent(),
        )
        // A launchctl failure is ignored: success depends only on the plist existing, and
        // RunAtLoad starts it at the next login.
        runCatching { launchctl("load", "-w", plist.absolutePath) }
        return plist.isFile
    }

    private fun disableMac(): Boolean {
        val plist = macPlist()
        // Unload runs while the plist still exists, because launchctl is given its path; the
        // result depends only on the file being gone.
        runCatching { launchctl("unload", "-w", plist.absolutePath) }
        plist.delete()
        return !plist.isFile
    }

    private fun launchctl(vararg args: String) {
        ProcessBuilder(listOf("launchctl") + args)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor()
    }

    // --- Linux: запись ~/.config/autostart -------------------------------------

    private fun linuxEntry(): File {
        // A blank XDG_CONFIG_HOME counts as unset and falls back to ~/.config.
        val config = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("user.home"), ".config").path
        return File(config, "autostart/$LINUX_ENTRY")
    }

    private fun linuxEntryEnabled(): Boolean {
        val entry = linuxEntry()
        if (!entry.isFile) return false
        // Lines are trimmed and then matched exactly, so only the literal forms Hidden=true and
        // X-GNOME-Autostart-enabled=false disable the entry.
        val lines = entry.readLines().map { it.trim() }
        // Отключено = запись удалена или помечена Hidden=true / X-GNOME-Autostart-enabled=false.
        return "Hidden=true" !in lines && "X-GNOME-Autostart-enabled=false" !in lines
    }

    private fun enableLinux(exe: File): Boolean {
        val entry = linuxEntry()
        entry.parentFile?.mkdirs()
        // Путь к иконке строится как ../lib/AlriNorVPN.png относительно каталога исполняемого файла.
        val exePath = exe.absolutePath
        // If the executable has no grandparent directory, Icon= is written empty. Example:
        // /opt/x/bin/AlriNorVPN gives /opt/x/lib/AlriNorVPN.png.
        val icon = exe.parentFile?.parentFile?.resolve("lib/$WINDOWS_VALUE.png")?.absolutePath.orEmpty()
        entry.writeText(
            """
            [Desktop Entry]
            Type=Application
            Name=$WINDOWS_VALUE
            Exec="$exePath"
            Icon=$icon
            Terminal=false
            X-GNOME-Autostart-enabled=true
            """.trimIndent() + "\n",
        )
        // The file just written is read back, so a failed write reports false.
        return linuxEntryEnabled()
    }

    private fun disableLinux(): Boolean {
        // The delete result is ignored; an entry that is already absent counts as disabled.
        linuxEntry().delete()
        return !linuxEntryEnabled()
    }

    // --- Общие --------------------------------------------------------------

    /**
     * Исполняемый файл установленной сборки для записи автозапуска, либо null, когда приложение
     * запущено не из пакета и автозапуск недоступен.
     *
     * На Linux берётся `jpackage.app-path`. На Windows и macOS исполняемый файл выводится из
     * `compose.application.resources.dir`: корень — на два уровня выше каталога ресурсов.
     */
    private fun appExecutable(): File? {
        if (DesktopPlatform.isLinux()) {
            val path = System.getProperty("jpackage.app-path") ?: return null
            // The path must point to an executable file, otherwise autostart is unsupported.
            return File(path).takeIf { it.canExecute() }
        }
        val appDir = System.getProperty("compose.application.resources.dir") ?: return null
        val resources = File(appDir).takeIf { it.isDirectory } ?: return null
        // Two levels above the resources directory, e.g. C:\Apps\FreeSkyVPN\app\resources gives
        // C:\Apps\FreeSkyVPN, and on macOS .../Contents/app/resources gives .../Contents.
        val installRoot = resources.parentFile?.parentFile ?: return null
        val candidate = when {
            DesktopPlatform.isWindows() -> installRoot.resolve("AlriNorVPN.exe")
            DesktopPlatform.isMacOs() -> installRoot.resolve("MacOS/AlriNorVPN")
            else -> null
        }
        return candidate?.takeIf { it.isFile }
    }
}
