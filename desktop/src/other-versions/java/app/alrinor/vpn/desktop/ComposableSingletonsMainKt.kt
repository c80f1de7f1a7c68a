/*
 * Builds the desktop app's composition: one dependency container, main and auth view models built
 * from it, a tray icon and a fixed-size 440 by 800 dp window. The tray and window share the
 * windowVisible state, so closing the window hides it and either tray action shows it again, while
 * the tray's quit item calls exitApplication. The language starts from DesktopLocale.load(), and
 * the string set s is derived from it on every recomposition.
 */
package app.alrinor.vpn.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.ui.DesktopAuthViewModel
import app.alrinor.vpn.desktop.ui.stringsFor
import app.alrinor.vpn.ui.MainViewModel

object ComposableSingletonsMainKt {
    /**
     * The remember blocks keep the container and view models across recompositions, so both view
     * models keep working against the same container instance.
     */
    internal val appContent: @Composable ApplicationScope.() -> Unit = {
        val container = remember { DesktopAppContainer() }
        val viewModel = remember { MainViewModel(container) }
        val authViewModel = remember {
            DesktopAuthViewModel(
                container.authRepository,
                container.googleSignIn,
                container.yandexSignIn
            )
        }
        val appIcon = painterResource("alrinor-icon.png")
        val wState = rememberWindowState(size = DpSize(440.dp, 800.dp))
        var windowVisible by remember { mutableStateOf(true) }

        var lang by remember { mutableStateOf(DesktopLocale.load()) }
        val s = stringsFor(lang)

        // The tray stays alive while the window is hidden; its action brings the window back.
        Tray(
            icon = appIcon,
            tooltip = "AlriNor VPN",
            onAction = { windowVisible = true },
            menu = {
                Item(
                    s.trayOpen,
                    onClick = { windowVisible = true }
                )

                Item(
                    s.trayQuit,
                    onClick = { exitApplication() }
                )
            }
        )

        // Closing the window only hides it; the application keeps running in the tray.
        Window(
            onCloseRequest = { windowVisible = false },
            state = wState,
            visible = windowVisible,
            title = "AlriNor VPN",
            icon = appIcon,
            resizable = false
        ) {
            AlriNorTheme {
                // The last argument replaces lang, which recomputes s, so the tray labels change
                // language along with the window content.
                AlriNorDesktopRoot(
                    viewModel,
                    authViewModel,
                    s,
                    { lang = it }
                )
            }
        }
    }
}
