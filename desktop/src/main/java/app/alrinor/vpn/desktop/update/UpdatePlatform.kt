package app.alrinor.vpn.desktop.update

import java.io.File

/**
 * The platform calls the updater needs: which sessions have the UI, closing
 * and launching it, running the installer and checking on its process.
 *
 * Kept behind an interface so the update flow can be driven above a fake.
 */
interface UpdatePlatform {

    /** Sessions running our UI. */
    fun uiSessions(): List<Int>

    /**
     * Takes a pid of the kind launchInstaller returns, so the installer can be polled.
     */
    fun isAlive(pid: Long): Boolean

    /**
     * Session is one of the Ints from uiSessions or activeConsoleSession.
     */
    fun launchUi(session: Int, reconnect: Boolean): Boolean

    /** Close our UI processes before the installer runs. */
    fun closeUi()

    /** Launch the installer for [msi], logging to [log]; returns its pid, or null if it did not start. */
    fun launchInstaller(msi: File, log: File): Long?

    /** The active console session, or null if there is none. */
    fun activeConsoleSession(): Int?
}
