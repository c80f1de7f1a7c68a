package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPlatform
import java.io.File

/**
 * Где лежат нативные движки: путь из `ALRINOR_NATIVE_DIR`, ресурсы Compose Desktop
 * (JVM-свойство `compose.application.resources.dir`) либо каталоги относительно рабочей директории.
 */
object NativeBinaries {

    /** Каталог платформы внутри ресурсов (`native/windows-x64`, `native/macos-<arch>`, `native/linux-<arch>`). */
    val platformDir: String = when (DesktopPlatform.current) {
        // Windows always uses the x64 directory, whatever the CPU architecture.
        DesktopPlatform.Os.WINDOWS -> "native/windows-x64"
        DesktopPlatform.Os.MACOS -> "native/macos-${DesktopPlatform.arch}"
        DesktopPlatform.Os.LINUX -> "native/linux-${DesktopPlatform.arch}"
    }

    private val suffix = if (DesktopPlatform.isWindows) ".exe" else ""

    /** Каталог нативных бинарей, резолвится лениво один раз. */
    val dir: File by lazy { resolveDir() }

    /** Бинарник AmneziaWG (`amneziawg`, на Windows с `.exe`). */
    val amneziawg: File get() = File(dir, "amneziawg$suffix")

    /** Ядро sing-box. */
    val singbox: File get() = File(dir, "sing-box$suffix")

    /** wintun.dll в каталоге нативных бинарей. */
    val wintun: File get() = File(dir, "wintun.dll")

    /** Вспомогательный бинарник маршрутов `alrinor-route` (без платформенного суффикса). */
    val routeHelper: File get() = File(dir, "alrinor-route")

    /**
     * Проверяет, что exe на месте, и делает исполняемым (macOS/Linux). При отсутствии — исключение
     * с путём, по которому ожидается недостающий бинарник.
     */
    fun ensure(exe: File): File {
        if (!exe.isFile) {
            throw IllegalStateException(
                "нативный движок не найден: ${exe.absolutePath} " +
                    "(каталог платформы $platformDir). Собрать: scripts/fetch-native-binaries.ps1 " +
                    "-Platform ${DesktopPlatform.current.name.lowercase()}; задать путь вручную можно через ALRINOR_NATIVE_DIR.",
            )
        }
        // The `false` argument makes the file executable for all users, not just the owner. The
        // return value is ignored.
        if (!DesktopPlatform.isWindows && !exe.canExecute()) exe.setExecutable(true, false)
        return exe
    }

    private fun resolveDir(): File {
        // The override is used even if that directory does not exist.
        System.getenv("ALRINOR_NATIVE_DIR")?.let { return File(it) }

        // Ресурсы, разложенные Compose Desktop. Если свойство не задано или каталога нет,
        // [platformDir] ищется относительно рабочей директории.
        System.getProperty("compose.application.resources.dir")?.let { root ->
            val dir = File(root, platformDir)
            if (dir.isDirectory) return dir
        }

        val cwd = File(System.getProperty("user.dir"))
        val candidates = listOf(
            File(cwd, platformDir),
            File(cwd, "desktopApp/$platformDir"),
            File(cwd, "app/$platformDir"),
            File(cwd, "resources/$platformDir"),
        )
        // If no candidate exists, the first one is returned, so `ensure` reports a path under the
        // working directory.
        return candidates.firstOrNull { it.isDirectory } ?: candidates.first()
    }
}
