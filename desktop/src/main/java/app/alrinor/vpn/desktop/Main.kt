package app.alrinor.vpn.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.tray.LinuxStatusNotifierTray
import app.alrinor.vpn.desktop.tray.TrayMenuItem
import app.alrinor.vpn.desktop.tray.TrayStatus
import app.alrinor.vpn.desktop.tray.trayStatusIcon
import app.alrinor.vpn.desktop.service.ServiceInstaller
import app.alrinor.vpn.desktop.service.TunnelService
import app.alrinor.vpn.desktop.ui.App
import app.alrinor.vpn.desktop.ui.DesktopAuthViewModel
import app.alrinor.vpn.desktop.ui.DesktopTelegramLoginViewModel
import app.alrinor.vpn.desktop.ui.AlriNorDesktopTheme
import app.alrinor.vpn.desktop.ui.Lang
import app.alrinor.vpn.desktop.ui.LocalStrings
import app.alrinor.vpn.desktop.ui.SITE_BASE
import app.alrinor.vpn.desktop.ui.Strings
import app.alrinor.vpn.desktop.ui.canConnectNow
import app.alrinor.vpn.desktop.ui.stringsFor
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.StatusKey

import java.awt.Desktop
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.desktop.AppReopenedListener
import java.awt.image.BufferedImage
import java.net.URI

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the content-area size. FitWindowToContent adds the frame insets on top of it.
 */
private val DesignContentSize = DpSize(440.dp, 800.dp)

/** Client manifest re-check period: one hour plus a minute. */
private const val MANIFEST_RECHECK_MS: Long = 61 * 60_000L

/** The tunnel went down on its own. */
private val TunnelDropStatuses = setOf(
    StatusKey.SESSION_ENDED,
    StatusKey.CONNECT_FAILED,
    StatusKey.NETWORK_UNAVAILABLE,
    StatusKey.NETWORK_RESTRICTED,
)

/**
 * States where nothing worth notifying happens: the user-initiated disconnect journey
 * (Disconnecting/Disconnected), the lobby (Ready), resume probes (Starting) and account
 * maintenance.
 */
private val TunnelIdleStatuses = setOf(
    StatusKey.DISCONNECTING,
    StatusKey.DISCONNECTED,
    StatusKey.READY,
    StatusKey.STARTING,
    StatusKey.LOGGING_OUT,
    StatusKey.DELETING_ACCOUNT,
)

/**
 * Service mode: `--service-stop` tells the running service to stop, `--service` runs it.
 * Returns null when neither flag is present.
 */
fun serviceMode(args: Array<String>): String? = when {
    // --service-stop is tested first, so it wins when both flags are given. contains compares
    // whole arguments, so "--service" never matches "--service-stop".
    args.contains("--service-stop") -> "--service-stop"
    args.contains("--service") -> "--service"
    else -> null
}

/**
 * Sets the X11 window class (`awtAppClassName`) so Linux window managers can match the
 * window against its `.desktop` entry. There is no public setter, so reflection is used;
 * failures are only logged.
 */
private fun setX11WindowClass(name: String) {
    runCatching {
        val toolkit = Toolkit.getDefaultToolkit()
        // The field is looked up on the toolkit's runtime class. Toolkits without it throw
        // NoSuchFieldException. On recent JDKs setAccessible can throw when the module is not
        // opened. Both cases end in the warning below.
        val f = toolkit.javaClass.getDeclaredField("awtAppClassName")
        f.isAccessible = true
        f.set(toolkit, name)
    }.onFailure { AppLog.w("Main", "window class not set: ${it.javaClass.simpleName}: ${it.message}") }
}

fun main(args: Array<String>) {
    // Service mode: both run without a GUI and never reach `application` below.
    when (serviceMode(args)) {
        "--service-stop" -> { TunnelService.stop(); return }
        "--service" -> { TunnelService.run(); return }
    }

    // Installer mode: installs the service and exits without creating a window.
    if ("--install-service" in args) {
        // The installer's return value becomes the process exit code.
        kotlin.system.exitProcess(ServiceInstaller.installServiceFromCommandLine())
    }

    val e2eFetch = args.indexOf("--e2e-fetch")
    if (e2eFetch >= 0) {
        // The argument after the flag is taken as-is, even if it is another flag. A missing
        // argument defaults to "xray".
        val which = args.getOrNull(e2eFetch + 1) ?: "xray"
        E2eFetch.run(which)
        return
    }

    if ("--e2e-update" in args) {
        E2eUpdate.run()
        return
    }

    // Only the GUI path reaches this point. Service, installer and e2e modes run without this
    // logging and crash handler.
    DesktopLogging.install()
    StartupCrash.install()

    // Single instance, skipped when the AppImage is about to install. A second launch asks
    // the running instance to raise its window and exits.
    if (!ServiceInstaller.appImageWillInstall() && !SingleInstance.acquire()) {
        val raised = SingleInstance.signalRunningInstance()
        AppLog.i("Main", if (raised) "already running — raised the existing window, exiting" else "already running but did not answer the activation channel, exiting")
        return
    }

    // Started by an update swap; the window may start hidden in the tray.
    val afterUpdate = args.contains("--after-update")

    // Reconnect-after-update: re-establish the tunnel once connecting is possible.
    val reconnectAfterUpdate = afterUpdate && "--reconnect" in args

    // Set before `application` creates any window.
    if (DesktopPlatform.isLinux()) setX11WindowClass("AlriNorVPN")

    // On Linux ALRINOR_TRAY=sni (or no AWT SystemTray) uses the StatusNotifierItem backend.
    val linuxStatusNotifierTray = DesktopPlatform.isLinux() &&
        (System.getenv("ALRINOR_TRAY") == "sni" || !SystemTray.isSupported())

    application {
        val container = remember { DesktopAppContainer() }
        val vm = remember { MainViewModel(container) }
        val authViewModel = remember {
            DesktopAuthViewModel(container.authRepository, container.googleSignIn, container.yandexSignIn)
        }
        val tgViewModel = remember {
            DesktopTelegramLoginViewModel(container.authRepository, container.deviceModel, container.telegramSignInEnabled)
        }

        // One icon source for the window and the tray fallback.
        val icon = painterResource("alrinor-icon.png")

        // This starts as the content size. FitWindowToContent later corrects it to the real frame
        // size.
        val windowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DesignContentSize,
        )

        // Closing only hides the window. After an update the client starts hidden in the tray,
        // except on Linux without an AWT tray.
        val windowVisible = remember { mutableStateOf(!afterUpdate || (DesktopPlatform.isLinux() && !SystemTray.isSupported())) }
        // Runs on the first composition and again on every show or hide.
        LaunchedEffect(windowVisible.value) {
            vm.onResume()
        }

        // The frame handle, published from the Window's content scope.
        val targetFrame = remember { mutableStateOf<ComposeWindow?>(null) }
        // Each request to show the window bumps this counter.
        val raiseRequests = remember { mutableStateOf(0) }
        // Remembered so every caller shares one lambda instance across recompositions.
        val showWindow: () -> Unit = remember {
            {
                windowVisible.value = true
                // The counter changes on every request, so the raise runs again even when the
                // window is already visible.
                raiseRequests.value = raiseRequests.value + 1
            }
        }
        // Brings the window to the front once a request is pending and the frame exists.
        LaunchedEffect(raiseRequests.value, targetFrame.value) {
            val frame = targetFrame.value
            // A count of zero means nothing was requested, so the first composition never steals
            // focus. A null frame makes the effect run again once the frame is published.
            if (raiseRequests.value == 0 || frame == null) return@LaunchedEffect
            windowState.isMinimized = false
            frame.toFront()
            frame.requestFocus()
        }
        // A second launch while running raises the window; the raise hops to the EDT.
        DisposableEffect(Unit) {
            // onActivate may call back off the EDT, so the state change is posted to it. onDispose
            // unregisters nothing.
            SingleInstance.onActivate { SwingUtilities.invokeLater { showWindow() } }
            onDispose { }
        }
        // macOS: clicking the Dock icon fires Reopen, which brings the hidden window back.
        if (DesktopPlatform.isMacOs()) {
            DisposableEffect(Unit) {
                val desktop = Desktop.getDesktop()
                val listener = AppReopenedListener {
                    SwingUtilities.invokeLater { showWindow() }
                }
                // addAppEventListener throws when the desktop does not support app events. Both
                // registration and removal failures are ignored.
                runCatching { desktop.addAppEventListener(listener) }
                onDispose { runCatching { desktop.removeAppEventListener(listener) } }
            }
        }

        val lang = remember {
            mutableStateOf(
                DesktopLocale.load()
            )
        }
        val strings = stringsFor(lang.value)

        val trayState = rememberTrayState()
        val state = vm.state.collectAsState()
        val scope = rememberCoroutineScope()

        // Re-checks the client manifest periodically and notifies when an update is required.
        val currentStrings by rememberUpdatedState(strings)
        LaunchedEffect(Unit) {
            while (true) {
                // The check runs before the first delay, so one check happens at startup. The
                // notification repeats every period while an update is still required.
                if (container.clientUpdateRequired()) {
                    trayState.sendNotification(Notification(currentStrings.updateRequiredTitle, currentStrings.updateRequiredText))
                }
                delay(MANIFEST_RECHECK_MS)
            }
        }
        // The "updated to" notice once per newer version; an update check hourly while the window shows.
        LaunchedEffect(Unit) { notifyAfterUpdate(container, trayState, strings) }
        LaunchedEffect(windowVisible.value) { updateCheckLoop(vm, windowVisible) }

        if (reconnectAfterUpdate) {
            val reconnectDone = remember { mutableStateOf(false) }
            val readyToReconnect = canConnectNow(state.value)
            LaunchedEffect(state.value.connected, state.value.connecting, readyToReconnect) {
                // reconnectDone is remembered, so the reconnect is attempted at most once per
                // process.
                if (reconnectDone.value || !readyToReconnect) return@LaunchedEffect
                reconnectDone.value = true
                // Nothing is requested if the tunnel is already up or coming up.
                if (!state.value.connected && !state.value.connecting) vm.requestConnect()
            }
        }

        val connectedOnScreen = state.value.status == StatusKey.CONNECTED
        // The !connected guard keeps a drop status from counting while the connected flag is still
        // set.
        val droppedOnScreen = !state.value.connected && state.value.status in TunnelDropStatuses
        val idleOnScreen = !state.value.connected && state.value.status in TunnelIdleStatuses

        // Armed by a CONNECTED seen in this process, cleared by a drop or an idle state.
        val notifiedConnected = remember { mutableStateOf(false) }
        val tunnelWasUp = remember { mutableStateOf(false) }
        // lang is a key, so a language change restarts the effect. A connected tunnel is not
        // announced twice, because notifiedConnected stays set.
        LaunchedEffect(connectedOnScreen, droppedOnScreen, idleOnScreen, lang.value) {
            when {
                connectedOnScreen -> {
                    tunnelWasUp.value = true
                    if (!notifiedConnected.value) {
                        notifiedConnected.value = true
                        trayState.sendNotification(Notification("AlriNor VPN", strings.status(StatusKey.CONNECTED, null)))
                    }
                }
                droppedOnScreen -> {
                    // A drop only warns when the tunnel was up earlier in this process. A first
                    // connect that fails stays silent.
                    if (tunnelWasUp.value) {
                        trayState.sendNotification(
                            Notification("AlriNor VPN", strings.status(state.value.status, null), Notification.Type.Warning),
                        )
                    }
                    tunnelWasUp.value = false
                    notifiedConnected.value = false
                }
                idleOnScreen -> {
                    tunnelWasUp.value = false
                    notifiedConnected.value = false
                }
            }
        }
        // Hoisted so the tray items get stable callbacks; Connect reads the live state via the vm.
        val disconnectFromTray: () -> Unit = remember(scope, container, vm) {
            { scope.launch { vm.disconnect() } }
        }
        // Keyed on vm only, so the state is read at click time rather than captured at
        // composition.
        val connectFromTray: () -> Unit = remember(vm) {
            {
                // A click that cannot connect, or that opens a disclosure, shows the window.
                if (canConnectNow(vm.state.value)) {
                    vm.requestConnect()
                    // Read after requestConnect, so the window opens if either sheet is visible at
                    // that moment.
                    if (vm.state.value.let { it.vpnDisclosureVisible || it.batterySheetVisible }) showWindow()
                } else {
                    showWindow()
                }
            }
        }
        val openWebsiteFromTray: () -> Unit = remember(scope) {
            {
                scope.launch {
                    // browse can block, so it runs on IO. Failures, such as no browser or an
                    // unsupported action, are dropped.
                    withContext(Dispatchers.IO) {
                        runCatching { Desktop.getDesktop().browse(URI(SITE_BASE)) }
                    }
                }
            }
        }
        // Connecting counts as on, so the menu offers Disconnect while a connect is in progress.
        val tunnelOnForTray = state.value.connected || state.value.connecting

        // Green only once the tunnel is established, gold while connecting, red otherwise.
        val trayStatus = when {
            // This is keyed on the status, not the connected flag, so green appears only at
            // CONNECTED.
            state.value.status == StatusKey.CONNECTED -> TrayStatus.ON
            tunnelOnForTray -> TrayStatus.CONNECTING
            else -> TrayStatus.OFF
        }
        val trayStatusText = when (trayStatus) {
            TrayStatus.ON -> strings.status(StatusKey.CONNECTED, null)
            TrayStatus.CONNECTING -> strings.connectingTitle
            TrayStatus.OFF -> strings.status(StatusKey.DISCONNECTED, null)
        }
        val trayTooltip = "AlriNor VPN — $trayStatusText"

        // The base tray image, loaded once from the application resources.
        val trayBase = remember {
            runCatching {
                // This is null when the resource is missing, unreadable or fails to decode,
                // because ImageIO.read returns null for unknown formats.
                Thread.currentThread().contextClassLoader.getResourceAsStream("alrinor-icon.png")
                    ?.use { ImageIO.read(it) }
            }.getOrNull()
        }
        // Recoloured only when the status or base image changes.
        val trayImage = remember(trayBase, trayStatus) {
            trayBase?.let { trayStatusIcon(it, trayStatus) }
        }

        if (linuxStatusNotifierTray) {
            StatusNotifierTray(
                strings = strings,
                icon = trayImage,
                tooltip = trayTooltip,
                tunnelOn = tunnelOnForTray,
                onOpen = showWindow,
                onConnect = connectFromTray,
                onDisconnect = disconnectFromTray,
                onWebsite = openWebsiteFromTray,
                onExit = remember(this@application) { this@application::exitApplication },
            )
        } else {
            // When no tray image exists, the window's painter resource is used instead.
            val trayPainter = remember(trayImage) { trayImage?.let { BitmapPainter(it.toComposeImageBitmap()) } }
            Tray(
                icon = trayPainter ?: icon,
                state = trayState,
                tooltip = trayTooltip,
                onAction = showWindow,
            ) {
                Item(strings.trayOpen, onClick = showWindow)
                Separator()
                if (tunnelOnForTray) {
                    Item(strings.disconnect, onClick = disconnectFromTray)
                } else {
                    Item(strings.connect, onClick = connectFromTray)
                }
                Separator()
                Item(strings.website, onClick = openWebsiteFromTray)
                // Remembered per application scope, so the item gets a stable callback.
                Item(strings.trayExit, onClick = remember(this@application) { this@application::exitApplication })
            }
        }

        // Closing the window only hides it; exiting goes through the tray's exit item.
        Window(
            onCloseRequest = { windowVisible.value = false },
            state = windowState,
            visible = windowVisible.value,
            title = "AlriNor VPN",
            icon = icon,
            resizable = false,
        ) {
            FitWindowToContent(windowState)

            // The user's theme choice wins over the system setting.
            val dark = state.value.themeMode.isDark(isSystemInDarkTheme())
            // Publishes this window's frame handle for the raise effect.
            LaunchedEffect(window) { targetFrame.value = window }

            // Reapplied whenever the effective theme flips.
            LaunchedEffect(window, dark) { DesktopPlatform.setDarkTitleBar(window, dark) }

            CompositionLocalProvider(LocalStrings provides strings) {
                AlriNorDesktopTheme(dark) {
                    // Read once when the window content first composes. It is not re-read after
                    // login or logout.
                    val resumeOnEntry = remember { container.authRepository.isLoggedIn() }
                    val changeLang: (Lang) -> Unit = remember {
                        { code: Lang ->
                            lang.value = code
                            // The state updates first so the UI switches before the choice is
                            // persisted.
                            DesktopLocale.save(code)
                        }
                    }
                    App(
                        vm, authViewModel, tgViewModel, lang.value, changeLang,
                        hasStoredSession = resumeOnEntry,
                        killSwitch = container.killSwitch,
                        // Auto-update is offered on Windows and Linux only.
                        autoUpdate = if (DesktopPlatform.isWindows() || DesktopPlatform.isLinux()) container.autoUpdate else null,
                        preferences = container.preferences,
                    )
                }
            }
        }
    }
}

/**
 * Sizes a floating window so its content area matches [DesignContentSize] on the current
 * display, measuring the real frame insets and content size, clamping to the screen's work
 * area and centring the window once.
 */
@Composable
private fun FrameWindowScope.FitWindowToContent(state: WindowState) {
    val density = LocalDensity.current.density
    val container = LocalWindowInfo.current.containerSize
    // Centring happens only once; later refits keep the window's position.
    var intentionallyCentered by remember { mutableStateOf(false) }
    val placement = state.placement
    LaunchedEffect(container, density, placement) {
        // The container size is zero until the first layout, so the fit waits for a real
        // measurement.
        if (container.width <= 0 || container.height <= 0 || density <= 0f) return@LaunchedEffect
        // Only a floating window is resized.
        if (state.placement != WindowPlacement.Floating) return@LaunchedEffect
        // Converts the measured frame-to-content ratio back into a frame size for the design size.
        val insets = window.insets
        val frame = window.size
        val frameContentW = frame.width - insets.left - insets.right
        val frameContentH = frame.height - insets.top - insets.bottom
        if (frameContentW <= 0 || frameContentH <= 0) return@LaunchedEffect
        // Frame units per content dp. With a 440-unit content area, an 880 px container and
        // density 2.0, that is 440 / (880 / 2) = 1.0. The float division keeps fractional scales.
        val unitsPerDpX = frameContentW / (container.width / density)
        val unitsPerDpY = frameContentH / (container.height / density)
        // With 1.0 units per dp and 8-unit side insets, this gives 440 + 8 + 8 = 456.
        var wantW = (DesignContentSize.width.value * unitsPerDpX).roundToInt() + insets.left + insets.right
        var wantH = (DesignContentSize.height.value * unitsPerDpY).roundToInt() + insets.top + insets.bottom

        // Clamps to the current screen's work area; if the screen query fails the size stays
        // unclamped and the window is not centred.
        var workArea: Rectangle? = null
        runCatching {
            val gc = window.graphicsConfiguration
            val bounds = gc.bounds
            val screen = Toolkit.getDefaultToolkit().getScreenInsets(gc)
            val usable = Rectangle(
                bounds.x + screen.left,
                bounds.y + screen.top,
                bounds.width - screen.left - screen.right,
                bounds.height - screen.top - screen.bottom,
            )
            workArea = usable
            // Caps the size at the usable width. The later centring then never yields a negative
            // offset.
            wantW = wantW.coerceAtMost(usable.width)
            wantH = wantH.coerceAtMost(usable.height)
        }

        // Within one unit counts as a match, so rounding noise never triggers another resize.
        if (abs(wantW - frame.width) <= 1 && abs(wantH - frame.height) <= 1) return@LaunchedEffect

        AppLog.i(
            "Main",
            "window fit: frame ${frame.width}x${frame.height} -> ${wantW}x$wantH " +
                "(content ${container.width}x${container.height} px @ ${density}x)",
        )
        state.size = DpSize(wantW.dp, wantH.dp)
        val area = workArea
        // Centring happens at most once, and only when the work area was measured. Later refits
        // keep any position the user chose.
        if (!intentionallyCentered && area != null) {
            intentionallyCentered = true
            state.position = WindowPosition(
                (area.x + (area.width - wantW) / 2).dp,
                (area.y + (area.height - wantH) / 2).dp,
            )
        }
    }
}

/**
 * Linux StatusNotifierItem tray, used instead of the AWT tray when `ALRINOR_TRAY=sni` or
 * AWT SystemTray is unsupported.
 */
@Composable
private fun StatusNotifierTray(
    strings: Strings,
    icon: BufferedImage?,
    tooltip: String,
    tunnelOn: Boolean,
    onOpen: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onWebsite: () -> Unit,
    onExit: () -> Unit,
) {
    val tray = remember { mutableStateOf<LinuxStatusNotifierTray?>(null) }
    DisposableEffect(Unit) {
        // Started once with the menu and icon of the first composition. The effects below push
        // later changes.
        tray.value = LinuxStatusNotifierTray.start(
            "AlriNor VPN",
            icon,
            trayUi(onOpen),
            trayItems(strings, onOpen, tunnelOn, onDisconnect, onConnect, onWebsite, onExit),
        )
        // Closing uses the handle held at disposal, which is null if start returned null.
        onDispose { tray.value?.close() }
    }

    // The callbacks are not keys because the caller passes remembered, stable lambdas.
    LaunchedEffect(tray.value, strings, tunnelOn) {
        tray.value?.setMenu(trayItems(strings, onOpen, tunnelOn, onDisconnect, onConnect, onWebsite, onExit))
    }
    LaunchedEffect(tray.value, icon, tooltip) {
        tray.value?.setIcon(icon, tooltip)
    }
}

/** Runs a tray action on the EDT. */
private fun trayUi(action: () -> Unit): () -> Unit = { SwingUtilities.invokeLater { action() } }

/**
 * Null entries sit where the AWT tray menu places Separator(). Every action is wrapped to run on
 * the EDT.
 */
private fun trayItems(
    strings: Strings,
    onOpen: () -> Unit,
    tunnelOn: Boolean,
    onDisconnect: () -> Unit,
    onConnect: () -> Unit,
    onWebsite: () -> Unit,
    onExit: () -> Unit,
) = listOf(
    TrayMenuItem(strings.trayOpen, trayUi(onOpen)),
    null,
    if (tunnelOn) TrayMenuItem(strings.disconnect, trayUi(onDisconnect))
    else TrayMenuItem(strings.connect, trayUi(onConnect)),
    null,
    TrayMenuItem(strings.website, trayUi(onWebsite)),
    TrayMenuItem(strings.trayExit, trayUi(onExit)),
)
