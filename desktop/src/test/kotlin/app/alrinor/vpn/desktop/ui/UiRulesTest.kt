/*
 * Checks the connect gate, the two string tables and the bottom bar's routing. Connect cases start
 * from one ready state and change a single field each, testing canConnectNow and the reason
 * connectBlock gives. The string tables are checked through reflection and every key enum, so a
 * text added to Strings is covered without editing the test. The bottom bar is rendered in an
 * off-screen ImageComposeScene and clicked at the middle of each third, and the test compares the
 * callback names it recorded.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.ui.ErrorKey
import app.alrinor.vpn.ui.MaintenanceUiState
import app.alrinor.vpn.ui.StatusKey
import app.alrinor.vpn.ui.UiState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UiRulesTest {
    /**
     * A free, unlocked server that every connect case but two selects.
     */
    private val free = ServerItem("de1", "Germany", "DE", "Berlin", availableOnFree = true, recommended = false, locked = false)
    /**
     * Holds two servers: "de1" (selected) and "nl1". "nl1" copies de1 and so keeps availableOnFree
     * = true, but is locked. That makes the nl1 cases depend on the locked flag alone.
     */
    private val ready = UiState(isLoggedIn = true, servers = listOf(free, free.copy(id = "nl1", locked = true)), selectedServerId = "de1")

    @Test
    fun `a connect starts only signed in, idle, on a server the tier may use, without blocking maintenance`() {
        // With nothing changed, the state must allow a connect; each line below breaks exactly one
        // condition.
        assertTrue(canConnectNow(ready))
        assertFalse(canConnectNow(ready.copy(isLoggedIn = false)))
        assertFalse(canConnectNow(ready.copy(connecting = true)))
        assertFalse(canConnectNow(ready.copy(refreshing = true)))
        assertFalse(canConnectNow(ready.copy(selectedServerId = null)))
        // A locked server refuses a non-premium user even though availableOnFree is true; the next
        // line shows premium lifts that.
        assertFalse(canConnectNow(ready.copy(selectedServerId = "nl1")))
        assertTrue(canConnectNow(ready.copy(selectedServerId = "nl1", isPremium = true)))
        // Only maintenance whose first argument is true blocks; the same object with false does
        // not.
        assertFalse(canConnectNow(ready.copy(maintenance = MaintenanceUiState(true, null, null, null))))
        assertTrue(canConnectNow(ready.copy(maintenance = MaintenanceUiState(false, null, null, null))))
        // connectBlock gives a nullable function of the string table rather than a text, so the
        // reason is resolved in whichever language is passed; !! fails the test if no reason comes
        // back.
        assertEquals(EnStrings.connectNeedsPremium, connectBlock(ready.copy(selectedServerId = "nl1"))!!(EnStrings))
        assertEquals(EnStrings.connectBlockedMaintenance, connectBlock(ready.copy(maintenance = MaintenanceUiState(true, null, null, null)))!!(EnStrings))
    }

    @Test
    fun `both string tables hold a text for every member and every key`() {
        for (s in listOf(EnStrings, RuStrings)) {
            // Takes every method of Strings with no parameters that returns String, which includes
            // Kotlin property getters. The texts are read through reflection on each table.
            Strings::class.java.methods.filter { it.parameterCount == 0 && it.returnType == String::class.java }.forEach {
                // The message names the table class and member, so a blank text is found without a
                // debugger.
                assertTrue((it.invoke(s) as String).isNotBlank(), "${s.javaClass.simpleName}.${it.name}")
            }
            // Null is passed as the second argument, so every key must give a non-blank text even
            // without that argument.
            StatusKey.entries.forEach { assertTrue(s.status(it, null).isNotBlank(), "$it") }
            ErrorKey.entries.forEach { assertTrue(s.error(it, null).isNotBlank(), "$it") }
            AuthError.entries.forEach { assertTrue(s.authError(it).isNotBlank(), "$it") }
            DomainRuleError.entries.forEach { assertTrue(s.domainRuleError(it).isNotBlank(), "$it") }
        }
        // stringsFor must return the same table objects that are checked above.
        assertEquals(RuStrings, stringsFor(Lang.RU))
        assertEquals(EnStrings, stringsFor(Lang.EN))
        // Guards against one table being a copy of the other: at least the connect text must
        // differ.
        assertNotEquals(EnStrings.connect, RuStrings.connect)
    }

    /** Clicks the three items of the bottom bar (300 px wide, one item a third) and returns what each asked for. */
    private fun clickTabs(state: UiState, tab: String): List<String> {
        val asked = ArrayList<String>()
        // 300 × 80 px, so each of the three items is 100 px wide.
        val scene = ImageComposeScene(300, 80) {
            AlriNorDesktopTheme {
                CompositionLocalProvider(LocalStrings provides EnStrings) {
                    // The first callback records "premium"; the second records whatever name the
                    // bar passes.
                    DesktopBottomNav(state, EnStrings, tab, Color.Gray, NavigationBarItemDefaults.colors(), { asked += "premium" }, { asked += it })
                }
            }
        }
        // The first render lays the bar out; pointer events sent before it would hit nothing.
        scene.render()
        // 50, 150 and 250 are the centres of the 0–100, 100–200 and 200–300 px thirds, and y 40 is
        // half the 80 px height.
        for (x in listOf(50f, 150f, 250f)) {
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, 40f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(x, 40f))
            // A render after each press/release pair lets the click be processed before the next
            // one.
            scene.render()
        }
        scene.close()
        return asked
    }

    @Test
    fun `the bottom bar routes to home and settings, opens premium through its loader, and hides while connecting`() {
        // Clicking the tab that is already current ("settings") still reports it; the order
        // follows left to right.
        assertEquals(listOf("home", "premium", "settings"), clickTabs(UiState(), "settings"))
        // While connecting on home, no click reports anything.
        assertEquals(emptyList<String>(), clickTabs(UiState(connecting = true), "home"))
        // The same connecting state on the premium tab keeps the bar working, so hiding depends on
        // both the connecting flag and the current tab.
        assertEquals(listOf("home", "premium", "settings"), clickTabs(UiState(connecting = true), "premium"))
    }
}
