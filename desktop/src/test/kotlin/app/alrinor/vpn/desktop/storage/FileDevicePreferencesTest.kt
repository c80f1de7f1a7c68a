/*
 * Checks that FileDevicePreferences keeps its settings in a properties file that a fresh instance
 * reads back. It also checks that values it cannot parse fall back to their defaults instead of
 * failing.
 */
package app.alrinor.vpn.desktop.storage

import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.ui.ThemeMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileDevicePreferencesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `what one instance writes the next reads, lists in order and per-server values by server`() = runBlocking {
        // The sub directory does not exist yet, so the first write has to create it.
        val file = File(dir, "sub/preferences.properties")
        FileDevicePreferences(file).apply {
            setRecentServerIds(listOf("nl-1", "de-1"))
            setBypassDomains(setOf("example.com", "vk.com"))
            setRoutingMode(RoutingMode.SMART)
            setThemeMode(ThemeMode.LIGHT)
            setKillSwitchEnabled(true)
            setCrashReportsEnabled(false)
            setAwgWorkingPort("de-1", 51820)
            // The fresh instance reads 70000, which lies outside the port range, as no port at
            // all, while it keeps 51820 for de-1.
            setAwgWorkingPort("nl-1", 70000)
            setClaimedReferralCode("FRIEND")
            // Setting null after FRIEND clears the stored code.
            setClaimedReferralCode(null)
        }
        // A second instance over the same file, as after a restart.
        val again = FileDevicePreferences(file)
        assertEquals(listOf("nl-1", "de-1"), again.recentServerIds.first())
        assertEquals(setOf("example.com", "vk.com"), again.bypassDomains.first())
        assertEquals(RoutingMode.SMART, again.routingMode.first())
        assertEquals(ThemeMode.LIGHT, again.themeMode.first())
        assertTrue(again.killSwitchEnabled.value)
        assertFalse(again.crashReportsEnabled.value)
        assertEquals(51820, again.awgWorkingPort("de-1"))
        assertNull(again.awgWorkingPort("nl-1"))
        assertNull(again.claimedReferralCode.first())
    }

    @Test
    fun `unreadable values fall back to their defaults`() = runBlocking {
        val file = File(dir, "preferences.properties")
        // Neither yes nor 0 is read as a boolean, so kill_switch stays off and auto_update stays
        // on. An empty crash_reports also keeps its default, and the list entries are trimmed with
        // blanks dropped.
        file.writeText("kill_switch=yes\nauto_update=0\ncrash_reports=\nrouting_mode=fast\ntheme_mode=x\nrecent_server_ids= a, ,b,\n")
        val prefs = FileDevicePreferences(file)
        assertFalse(prefs.killSwitchEnabled.value)
        assertTrue(prefs.autoUpdateEnabled.value)
        assertTrue(prefs.crashReportsEnabled.value)
        assertEquals(RoutingMode.FULL, prefs.routingMode.first())
        assertEquals(ThemeMode.DEFAULT, prefs.themeMode.first())
        assertEquals(listOf("a", "b"), prefs.recentServerIds.first())
    }
}
