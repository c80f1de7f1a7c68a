package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.platform.defaultLocale
import app.alrinor.vpn.platform.formatDayMonth
import app.alrinor.vpn.platform.parseIso8601Seconds
import app.alrinor.vpn.split.InstalledApp
import app.alrinor.vpn.split.SplitTunnelMode
import java.util.Locale

/**
 * Stateless mapping from app state to home-screen models; every function depends only on its
 * arguments.
 */
object HomePresentation {

    /**
     * Прогресс подключения для home-карточки: этапы, завершённые на текущий
     * статус, — [ConnectStageState.DONE], текущий — [ConnectStageState.ACTIVE],
     * ожидающие — [ConnectStageState.PENDING].
     * Для проблем с сетью активен [ConnectStage.NETWORK], для
     * [StatusKey.TUNNEL_STARTING] — [ConnectStage.ENCRYPTION], для
     * [StatusKey.CONNECTED] завершены все три этапа.
     */
    fun connectStages(status: StatusKey): List<ConnectStageRow> = when (status) {
        // On network trouble the first stage stays active, so later stages are never shown as
        // started.
        StatusKey.NETWORK_UNAVAILABLE, StatusKey.NETWORK_RESTRICTED ->
            stages(
                ConnectStageState.ACTIVE,
                ConnectStageState.PENDING,
                ConnectStageState.PENDING,
            )
        StatusKey.TUNNEL_STARTING ->
            stages(
                ConnectStageState.DONE,
                ConnectStageState.DONE,
                ConnectStageState.ACTIVE,
            )
        StatusKey.CONNECTED ->
            stages(
                ConnectStageState.DONE,
                ConnectStageState.DONE,
                ConnectStageState.DONE,
            )
        // Прочие статусы — сеть проверена, активен выбор сервера.
        else ->
            stages(
                ConnectStageState.DONE,
                ConnectStageState.ACTIVE,
                ConnectStageState.PENDING,
            )
    }

    /**
     * Row order is always NETWORK, SERVER, ENCRYPTION, matching the parameter order.
     */
    private fun stages(
        network: ConnectStageState,
        server: ConnectStageState,
        encryption: ConnectStageState,
    ): List<ConnectStageRow> =
        listOf(
            ConnectStageRow(ConnectStage.NETWORK, network),
            ConnectStageRow(ConnectStage.SERVER, server),
            ConnectStageRow(ConnectStage.ENCRYPTION, encryption),
        )

    /**
     * Компактная строка подписки для главного экрана: оставшиеся дни,
     * число устройств и срок «до D.M»; null, если premium не активен.
     */
    fun premiumStrip(
        isPremium: Boolean,
        subscription: SubscriptionUiState?,
        locale: java.util.Locale = app.alrinor.vpn.platform.defaultLocale(),
    ): HomePremiumStrip? {
        if (!isPremium || subscription == null) return null
        // A past expiry can give negative days; it is clamped so the strip shows 0, e.g. -2
        // becomes 0.
        val days = subscription.daysRemaining?.coerceAtLeast(0)
        // Trial is recognised only by this exact plan id; any other id is treated as a paid plan.
        val isTrial = subscription.planId == "trial_3d"
        return HomePremiumStrip(
            // На триале предупреждение об истечении не поднимаем.
            expiring = !isTrial && days != null && days <= HOME_EXPIRY_WARNING_DAYS,
            daysRemaining = days,
            maxDevices = subscription.maxDevices,
            until = formatDayMonth(subscription.expiresAt, locale),
        )
    }

    /**
     * Текущее состояние split-tunneling на главном экране: лицом — режим.
     * Статус неактивен, когда фича выключена (OFF) или выбор пуст.
     * [HomeSplitCard.installed] — число установленных приложений, только когда
     * оно > 0 и split активен.
     */
    fun splitCard(
        mode: SplitTunnelMode,
        selected: Set<String>,
        installedApps: List<InstalledApp>,
    ): HomeSplitCard {
        // OFF or an empty selection overrides the mode, so INCLUDE with no apps selected still
        // shows INACTIVE.
        val face = when {
            mode == SplitTunnelMode.OFF || selected.isEmpty() -> SplitCardFace.INACTIVE
            mode == SplitTunnelMode.INCLUDE -> SplitCardFace.INCLUDE
            else -> SplitCardFace.EXCLUDE
        }
        val installed = installedApps.size
        return HomeSplitCard(
            face = face,
            selected = selected.size,
            installed = installed.takeIf { installed > 0 && face != SplitCardFace.INACTIVE },
        )
    }

    /** Число оставшихся дней подписки, с которого строка подписки помечается как истекающая. */
    const val HOME_EXPIRY_WARNING_DAYS: Int = 3

    /**
     * Страна и город выбранного сервера; null, если сервер не найден или
     * выбран автоматический. Страна — [CountryNames.displayCountry], при
     * пустом значении — город, затем id сервера.
     */
    fun selectedLocation(
        servers: List<ServerItem>,
        selectedServerId: String?,
        locale: java.util.Locale = app.alrinor.vpn.platform.defaultLocale(),
    ): HomeLocation? {
        // An unknown or missing selection yields no location.
        val server =
            servers.firstOrNull { it.id == selectedServerId } ?: return null
        // The auto entry can be in the list and matched, but still gets no location.
        if (server.id == "auto") return null
        // Fallback chain is localized country, then city, then id, so the name is blank only if
        // all three are.
        val displayCountry =
            app.alrinor.vpn.ui.CountryNames.displayCountry(server.countryCode, server.country, locale)
                .ifBlank { server.city.ifBlank { server.id } }
        return HomeLocation(
            countryCode = server.countryCode,
            country = displayCountry,
            city = server.city,
        )
    }

    /**
     * Дата по ISO-8601 в короткий вид «день.месяц»; null, если строки нет
     * или она не разбирается.
     */
    fun formatDayMonth(raw: String?, locale: java.util.Locale = app.alrinor.vpn.platform.defaultLocale()): String? {
        // The named epochSeconds argument selects the imported platform overload rather than recursing
        // into this function.
        val seconds = raw?.let { parseIso8601Seconds(it) } ?: return null
        return formatDayMonth(epochSeconds = seconds, locale = locale)
    }
}
