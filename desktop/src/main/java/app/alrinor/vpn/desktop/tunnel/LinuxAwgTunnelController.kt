package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitTunnelConfig
import app.alrinor.vpn.tunnel.AwgEndpoints
import app.alrinor.vpn.tunnel.LocalNetworkPlan
import app.alrinor.vpn.tunnel.LocalNetworkRoutes
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.tunnel.SmartBypassRoutes
import app.alrinor.vpn.tunnel.TunnelController
import app.alrinor.vpn.tunnel.TunnelKeyPair
import app.alrinor.vpn.tunnel.TunnelStats
import java.io.File

/**
 * Linux AWG-туннель через userspace-демон `amneziawg`.
 *
 * Поток: (1) `NativeBinaries.ensure(amneziawg)` поднимает демон на интерфейсе `alrinor0`
 * (UAPI-сокет `/var/run/amneziawg/alrinor0.sock`); (2) `AwgUapi` задаёт интерфейс+пира
 * UAPI-`set`. Адрес, маршруты и DNS — [LinuxNetwork]. Смена эндпоинта — UAPI `set` peer endpoint.
 *
 * Порядок настройки: UAPI задаётся ПЕРВЫМ, и только затем интерфейсу назначается адрес.
 *
 * [active] выставляется только в конце успешного `start()`; оба отклика UAPI проверяются
 * на `errno=0`.
 */
class LinuxAwgTunnelController : TunnelController {

    private val supervisor = ProcessSupervisor("amneziawg")

    @Volatile
    private var active = false

    /** `host:port` применённого пира. */
    @Volatile
    private var peerEndpoint: String? = null

    /** Публичный (hex) ключ пира — по нему адресуется пир в UAPI-`set` смены эндпоинта. */
    @Volatile
    private var peerKeyHex: String? = null

    // Запрос handshake через UAPI.
    private val handshake = AwgHandshakeRequester("LinuxAwg")

    @Volatile
    private var localNetworkAccess = false

    @Volatile
    private var routingMode: RoutingMode = RoutingMode.FULL

    // CIDR сайтов, идущих НАПРЯМУЮ, мимо туннеля.
    @Volatile
    private var domainBypassRoutes: List<LocalNetworkRoutes.Cidr> = emptyList()

    // Префиксы, реально захваченные в тун — чтобы stop снял ровно то, что ставилось.
    @Volatile
    private var capturedPrefixes: List<String> = emptyList()

    // Установленные bypass-маршруты мимо туннеля — чтобы stop их снял.
    @Volatile
    private var bypassPrefixes: List<LocalNetworkRoutes.Cidr> = emptyList()

    // Физический линк, через который ставились bypass-маршруты.
    @Volatile
    private var link: LinuxNetwork.PhysicalLink? = null

    @Volatile
    private var endpointIp: String? = null

    @Volatile
    private var endpointRoute6: Ipv6HostRoute? = null

    override fun needsPermission(): Boolean = false

    override fun setRoutingMode(mode: RoutingMode) {
        routingMode = mode
    }

    override fun setLocalNetworkAccess(enabled: Boolean) {
        localNetworkAccess = enabled
    }

    override fun setDomainBypassRoutes(routes: List<LocalNetworkRoutes.Cidr>) {
        domainBypassRoutes = routes
    }

    override fun generateKeyPair(): TunnelKeyPair = X25519KeyPair.generate()

    override fun start(configText: String, split: SplitTunnelConfig) {
        val budget = Budget()
        val setup = AwgUapi.fromWgQuick(configText)
        val apply = LinuxNetwork.applyNetwork
        // Буквальный IPv6-эндпоинт обходит туннель host-маршрутом v6, иначе резолвим IPv4.
        val nodeIpv6 = NodeIpv6.literal(setup.endpointHostPort)
        // At most one of nodeIp and nodeRoute6 is non-null. Both are null when applyNetwork is
        // off.
        val nodeIp = if (apply && nodeIpv6 == null) LinuxNetwork.resolveHost(setup.endpointHostPort) else null
        val nodeRoute6 = if (apply && nodeIpv6 != null) LinuxNetwork.ipv6RouteTo(nodeIpv6) else null
        // Физический линк определяется до запуска демона.
        val uplink = if (apply) LinuxNetwork.physicalLink() else null
        budget.mark("uplink")
        socket.delete() // stale-сокет с прошлого запуска дал бы ложно-ready

        // 1) демон на интерфейсе.
        supervisor.start(NativeBinaries.ensure(NativeBinaries.amneziawg), listOf("-f", IFACE), AwgDaemon.env)
        // The daemon is stopped before throwing. Because error() throws, active stays false.
        if (!awaitSocket()) {
            supervisor.stop()
            error("amneziawg не создал сокет UAPI ${socket.absolutePath}")
        }
        budget.mark("spawn")

        // 2) настроить через UAPI ДО назначения адреса интерфейсу.
        configure(setup.uapiSet)
        budget.mark("uapi")

        peerEndpoint = setup.endpointHostPort
        peerKeyHex = setup.peerPublicKeyHex

        if (apply) {
            // 3) адрес и MTU интерфейса.
            LinuxNetwork.setAdapter(IFACE, setup.address, setup.mtu)
            // The link is stored before the bypass routes are added, so stop can remove them
            // through the same link.
            link = uplink

            // 4) эндпоинт сервера — мимо туннеля.
            if (nodeIp != null && uplink != null) {
                LinuxNetwork.addEndpointBypass(nodeIp, uplink)
                endpointIp = nodeIp
            }
            nodeRoute6?.let {
                LinuxNetwork.addIpv6EndpointBypass(it)
                endpointRoute6 = it
            }
            applyBypassRoutes(setup, uplink)

            // 5) full-tunnel: дефолт в тун.
            LinuxNetwork.addFullTunnelRoutes(IFACE)

            applyLocalNetworkAccess(setup, uplink)

            // 6) IPv6 блокируется.
            LinuxNetwork.blockIpv6()

            // 7) DNS — явно на интерфейс.
            LinuxNetwork.setDns(IFACE, setup.dnsServers)

            budget.mark("network")
        } else {
            AppLog.i(TAG, "routing skipped (ALRINOR_TUNNEL_APPLY_NETWORK=false) — engine+UAPI only")
        }

        // This is set last, so any exception above leaves the controller inactive.
        active = true
        AppLog.i(TAG, "start on $IFACE took ${budget.total()}ms:$budget")
    }

    /** Маршруты мимо туннеля через шлюз физического линка: RU-префиксы (SMART), сайты и upstream-сети. */
    private fun applyBypassRoutes(setup: AwgSetup, uplink: LinuxNetwork.PhysicalLink?) {
        // This is reset before any early return, so stop never removes prefixes that this run did
        // not install.
        bypassPrefixes = emptyList()
        val smart = routingMode == RoutingMode.SMART
        val upstream = if (localNetworkAccess) {
            LocalNetworkRoutes.upstreamRoutes(uplink?.addresses.orEmpty(), reservedFor(setup))
        } else {
            emptyList()
        }
        val domains = domainBypassRoutes + upstream
        // In FULL mode with no domain or upstream prefixes, there is nothing to route around the
        // tunnel.
        if (!smart && domains.isEmpty()) return

        val hop = uplink?.nextHop?.trim().orEmpty()
        if (uplink == null || hop.isEmpty() || hop == "0.0.0.0") {
            AppLog.w(TAG, "bypass: no gateway on the physical default route, staying a full tunnel")
            return
        }
        val lines = if (smart) RuBypassList.lines() else emptyList()
        // The code only warns here, because domain and upstream prefixes may still be installed.
        if (smart && lines.isEmpty()) {
            AppLog.w(TAG, "smart mode: the prefix list is empty, staying a full tunnel")
        }
        val selection = SmartBypassRoutes.select(lines.asSequence(), reservedFor(setup))
        // distinct drops prefixes that appear both in the RU list and in the domain or upstream
        // routes.
        val prefixes = (selection.bypass + domains).distinct()
        if (prefixes.isEmpty()) return
        // Any existing copies of the same prefixes are removed first, so leftovers from an earlier
        // run do not sit beside the new routes.
        LinuxNetwork.removeBypassRoutes(prefixes, uplink)
        val installed = LinuxNetwork.addBypassRoutes(prefixes, uplink)
        AppLog.i(TAG, "bypass: $installed routes (RU ${selection.bypass.size} + domains ${domains.size})")
        // The prefixes are recorded only after addBypassRoutes returns, so stop removes exactly
        // this set.
        bypassPrefixes = prefixes
    }

    /** Адрес туннеля и DNS-серверы — их нельзя выводить мимо туннеля. */
    private fun reservedFor(setup: AwgSetup): List<LocalNetworkRoutes.Cidr> =
        (listOf(setup.address) + setup.dnsServers).mapNotNull { LocalNetworkRoutes.parse(it) }

    private fun applyLocalNetworkAccess(setup: AwgSetup, uplink: LinuxNetwork.PhysicalLink?) {
        val gateway = uplink?.nextHop?.trim().orEmpty()
        val addresses = uplink?.addresses.orEmpty()
        val selection = LocalNetworkRoutes.select(addresses, reservedFor(setup))
        val gatewayCidr = if (gateway.isEmpty() || gateway == "0.0.0.0") null else LocalNetworkRoutes.parse(gateway)

        val plan = LocalNetworkPlan(selection, localNetworkAccess, listOfNotNull(gatewayCidr))
        for (skipped in plan.selection.skipped) AppLog.w(TAG, "local network: not touching ${skipped.cidr} (${skipped.reason})")
        AppLog.i(
            TAG,
            "local network access=$localNetworkAccess " +
                "subnets=${plan.selection.linkNetworks.joinToString()}",
        )

        // The prefixes are stored before capture is added, so stop can remove them even if the add
        // fails partway.
        capturedPrefixes = plan.capture.map { it.toString() }
        LinuxNetwork.addLocalNetworkCapture(IFACE, capturedPrefixes)
    }

    /**
     * Передать конфиг демону через UAPI. Повторяет до [UAPI_ATTEMPTS] раз с паузой
     * [UAPI_RETRY_MS], пока ответ не содержит `errno=0`.
     */
    private fun configure(uapiSet: String) {
        var lastError: Throwable? = null
        // There are up to 10 attempts with a 100 ms pause after each failure, which is about 1 s
        // of waiting in total. A transport exception, for example while the daemon is not yet
        // listening, is kept as lastError and retried.
        repeat(UAPI_ATTEMPTS) {
            val response = runCatching { UapiChannel.forInterface(IFACE).transact(uapiSet) }
                .onFailure { lastError = it }
                .getOrNull()
            if (response != null) {
                // This return leaves configure itself, because repeat is inline. It does not just
                // skip to the next attempt.
                if (response.contains("errno=0")) return
                lastError = IllegalStateException("UAPI отверг set: ${response.take(200)}")
            }
            Thread.sleep(UAPI_RETRY_MS)
        }
        throw IllegalStateException("не удалось настроить AWG через UAPI на $IFACE", lastError)
    }

    /** Ждём появления UAPI-сокета или смерти процесса. */
    private fun awaitSocket(): Boolean {
        // The wait lasts 10 s and polls every 50 ms, so the socket is checked about 200 times at
        // most.
        val deadline = System.currentTimeMillis() + SOCKET_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (socket.exists()) return true
            // If the daemon has exited, this fails at once instead of waiting out the timeout.
            if (!supervisor.isAlive) return false
            Thread.sleep(SOCKET_POLL_MS)
        }
        return false
    }

    override fun stop() {
        if (LinuxNetwork.applyNetwork) {
            LinuxNetwork.removeLocalNetworkCapture(IFACE, capturedPrefixes)
            capturedPrefixes = emptyList()
            LinuxNetwork.removeFullTunnelRoutes(IFACE)
            // IPv4 bypass and endpoint routes were added through this link, so they can only be
            // removed when it is known.
            link?.let { uplink ->
                if (bypassPrefixes.isNotEmpty()) LinuxNetwork.removeBypassRoutes(bypassPrefixes, uplink)
                endpointIp?.let { LinuxNetwork.removeEndpointBypass(it, uplink) }
            }
            // These are cleared even without a link, so a later start begins empty.
            bypassPrefixes = emptyList(); endpointIp = null
            endpointRoute6?.let { LinuxNetwork.removeIpv6EndpointBypass(it) }
            endpointRoute6 = null; link = null
            LinuxNetwork.restoreDns(IFACE)
            LinuxNetwork.unblockIpv6()
        }
        peerEndpoint = null
        peerKeyHex = null
        // The daemon is stopped after the routes and DNS are restored.
        supervisor.stop()
        active = false
    }

    /**
     * If the daemon process has died, this reports inactive even before stop is called.
     */
    override fun isActive(): Boolean = active && supervisor.isAlive

    /**
     * Сменить эндпоинт пира активного туннеля через UAPI `set endpoint=…` без рестарта.
     * Допускается только смена порта на том же хосте. Возврат `false` — не применено.
     */
    override fun switchEndpoint(endpoint: String): Boolean {
        if (!isActive()) return false
        val key = peerKeyHex?.takeIf { it.isNotEmpty() } ?: return false
        if (!AwgEndpoints.isValid(endpoint)) return false
        // Only a port change on the same host is allowed, because the endpoint bypass route was
        // added only for the original host's address. A null peerEndpoint also returns false.
        if (AwgEndpoints.hostOf(endpoint) != AwgEndpoints.hostOf(peerEndpoint ?: return false)) return false
        val reply = runCatching { UapiChannel.forInterface(IFACE).transact(AwgUapi.endpointSet(key, endpoint)) }
            .onFailure { AppLog.w(TAG, "switchEndpoint: UAPI set не прошёл: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return false
        // Без `errno=0` демон ответил, но endpoint не сменил.
        if (!reply.contains("errno=0")) {
            AppLog.w(TAG, "switchEndpoint: UAPI отверг endpoint: ${reply.take(80).trim()}")
            return false
        }
        // The endpoint is updated only after errno=0, so later host checks compare against the
        // applied endpoint.
        peerEndpoint = endpoint
        AppLog.i(TAG, "switchEndpoint: пир переведён на порт ${AwgEndpoints.portOf(endpoint)}")
        return true
    }

    /** Запросить handshake у пира через UAPI. */
    override fun requestHandshake(): Boolean {
        if (!isActive()) return false
        val key = peerKeyHex?.takeIf { it.isNotEmpty() } ?: return false
        return handshake.request(UapiChannel.forInterface(IFACE), key)
    }

    /** Счётчики пира из UAPI `get=1`, разобранные [AwgStats]. */
    override fun stats(): TunnelStats? {
        if (!isActive()) return null
        // A UAPI request ends with an empty line, hence the double newline.
        return runCatching { AwgStats.parse(UapiChannel.forInterface(IFACE).transact("get=1\n\n")) }
            .onFailure { AppLog.w(TAG, "AWG stats read failed", it) }
            .getOrElse { TunnelStats(0L, 0L, null, true) } // ошибка чтения UAPI — пустые счётчики
    }

    companion object {
        private const val TAG = "LinuxAwg"

        private const val UAPI_ATTEMPTS = 10
        private const val UAPI_RETRY_MS = 100L
        private const val SOCKET_TIMEOUT_MS = 10_000L
        private const val SOCKET_POLL_MS = 50L

        /** Имя интерфейса демона. */
        const val IFACE = "alrinor0"

        /** UAPI-сокет демона. */
        private val socket = File("/var/run/amneziawg/$IFACE.sock")
    }
}
