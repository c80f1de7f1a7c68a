package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPaths
import app.alrinor.vpn.logging.AppLog

import java.io.File

/**
 * Обёртка над [KillSwitch], которая помечает свою ловушку файлом маркера.
 *
 * Успешный [arm] пишет маркер, неудачный — снимает его. [disarm] снимает
 * маркер и затем снимает маршруты. По маркеру [sweepLeftover] отличает
 * нашу ловушку, пережившую прошлый запуск, от чужой.
 */
class OwnedKillSwitch(
    private val routes: KillSwitch = KillSwitchRoutes,
    private val marker: File = File(DesktopPaths.sharedDataDir, MARKER_NAME),
) : KillSwitch {

    override fun arm(nodeAddress: String?): Boolean {
        val armed = routes.arm(nodeAddress)
        // A failed arm also drops any marker left from earlier, so a stale marker cannot vouch for
        // routes this call did not set.
        if (armed) mark() else unmark("the arm did not succeed")
        return armed
    }

    override fun disarm(): DisarmResult {
        // Маркер снимается до обращения к таблице маршрутов.
        unmark("disarming")
        return routes.disarm()
    }

    override fun isArmed(): Boolean? = routes.isArmed()

    /**
     * Убирает след прошлого запуска.
     *
     * Если маркер есть, ловушка считается нашей и остаётся на месте. Исключение —
     * таблица маршрутов точно не содержит ловушки: тогда снимается только маркер.
     * Без маркера ловушка считается чужой и снимается.
     *
     * @return число снятых маршрутов; 0, если маркер был.
     */
    fun sweepLeftover(): Int {
        if (marker.exists()) {
            // Only a definite false drops the marker; null (table state unknown) keeps the trap as
            // ours.
            if (routes.isArmed() != false) {
                AppLog.i(TAG, "kill switch trap outlived the previous run and is marked as ours — keeping it")
                return 0
            }
            // Маркер есть, а ловушки в таблице нет — устарел сам маркер.
            unmark("the route table holds no trap of ours — the marker outlived it")
            return 0
        }
        // With no marker, any trap in the table is treated as unowned and removed.
        val result = routes.disarm()
        if (result.removed > 0) {
            AppLog.w(TAG, "swept an unowned kill switch trap (${result.removed} routes)")
        }
        if (!result.ok) {
            AppLog.e(TAG, "an unowned kill switch trap could NOT be swept: ${result.leftInPlace} " +
                "route(s) stay in the table and this machine has no way out to the internet until they go")
        }
        return result.removed
    }

    private fun mark() {
        runCatching {
            marker.parentFile?.mkdirs()
            // The content is only a timestamp; sweepLeftover checks existence alone.
            marker.writeText(System.currentTimeMillis().toString())
        }.onSuccess {
            AppLog.i(TAG, "kill switch marker written: ${marker.absolutePath}")
        }.onFailure { e ->
            // Сбой записи не отменяет поднятия: ловушка стоит, но при следующем
            // старте сервиса она будет сочтена чужой.
            AppLog.w(TAG, "kill switch marker ${marker.absolutePath} could not be written: " +
                "${e.javaClass.simpleName}: ${e.message} — this trap will be swept as unowned on the next service start")
        }
    }

    private fun unmark(why: String) {
        // A missing marker is not an error and logs nothing, so unmark can run on every disarm.
        if (!marker.exists()) return

        if (marker.delete()) {
            AppLog.i(TAG, "kill switch marker dropped ($why)")
        } else {
            AppLog.w(TAG, "kill switch marker ${marker.absolutePath} could not be deleted ($why)")
        }
    }

    private companion object {
        const val MARKER_NAME = "killswitch.armed"
        const val TAG = "KillSwitch"
    }
}
