package app.alrinor.vpn.desktop.ui

object RuStrings : Strings {

    // Common
    override val back: String
    override val email: String
    override val password: String
    override val settings: String

    // Home
    override val homeTab: String
    override val disconnect: String
    override val connect: String
    override val connectNeedsPremium: String
    override val connectNoServer: String
    override val connectBlockedMaintenance: String
    override val connectBusyHint: String
    override val vpnDisclosureTitle: String
    override val vpnDisclosureTunnel: String
    override val vpnDisclosureEncryption: String
    override val vpnDisclosureNoLogs: String
    override val vpnDisclosureProcessed: String
    override val vpnDisclosureConsent: String
    override val vpnDisclosureAccept: String
    override val vpnDisclosureDecline: String
    override val serverAuto: String
    override val serverAutoSubtitle: String
    override val premiumBadge: String
    override val freeBadge: String

    // Locations screen
    override val locationsTitle: String
    override val locationsSearchHint: String
    override val locationsChipAll: String
    override val locationsChipFavorites: String
    override val locationsSectionRecent: String
    override val locationsEmpty: String
    override val locationsSwitchWhileConnected: String

    override val mainReferralBannerTitle: String
    override val mainReferralBannerSubtitle: String

    override val loadingServers: String
    override val stageNetwork: String
    override val stageServer: String
    override val stageEncryption: String
    override val connectingTitle: String
    override val privacyProtection: String
    override val premiumExpiringToday: String
    override val premiumRenew: String
    override fun premiumUntil(date: String) = "до $date"
    /**
     * The three forms are the Russian singular, few and many forms, in the order plural takes
     * them, e.g. 1 устройство, 3 устройства, 5 устройств.
     */
    override fun premiumDevices(count: Int) = "$count ${plural(count, "устройство", "устройства", "устройств")}"
    /**
     * Uses the same three-form plural as premiumDevices, so "день", "дня" and "дней" must keep
     * that order.
     */
    override fun premiumExpiringIn(days: Int) = "Premium истекает через $days ${plural(days, "день", "дня", "дней")}"

    // Common
    override val cdSupport: String
    override val cdSupportEmail: String
    override val cdRefresh: String
    override val cdClose: String
    override val cdClearSearch: String
    override val cdShowPassword: String
    override val cdHidePassword: String
    override val cdFavoriteAdd: String
    override val cdFavoriteRemove: String

    // Update
    override fun updateHeadline(forced: Boolean, version: String) =
        (if (forced) "Требуется обновление " else "Доступно обновление ") + version
    /**
     * The caller passes a whole percentage, and the sign is appended here, e.g. 42 gives
     * "Загрузка… 42%".
     */
    override fun downloading(pct: Int) = "Загрузка… $pct%"
    override val updateInstalling: String
    override val later: String
    override val update: String
    override val maintenanceTitle: String

    // Settings
    override val accountSection: String
    override val account: String
    override val subscription: String
    override val devicesLabel: String
    /**
     * Reads as "2 из 5" for two active devices out of five allowed, with no unit word.
     */
    override fun devicesInUse(active: Int, max: Int) = "$active из $max"
    override val devicesLimitHint: String
    override val devicesLagHint: String
    override val networkSection: String
    override val routingModeLabel: String
    override val routingFull: String
    override val routingSmart: String

    override val getPremium: String

    override val aboutTitle: String
    override val contactSupport: String
    override val faq: String
    override val privacy: String
    override val terms: String
    override val website: String
    override val operatorLabel: String

    override val referralTitle: String
    override val referralCreate: String
    override val referralIssuing: String
    override val referralYourCode: String
    override fun referralSubtitle(discount: String, reward: String) =
        "Друг получит скидку $discount на первый Premium, а вы — $reward на следующий."
    override val referralCopyLink: String
    override val referralCopied: String
    /**
     * The discount goes through formatRub, while the free-trial length is fixed text that does not
     * depend on any argument.
     */
    override fun inviteShareText(url: String, code: String, discountRub: Double) =
        "Пользуюсь AlriNor VPN — стабильно работает даже на мобильном интернете, " +
            "трафик шифруется, логи не пишутся. По моей ссылке тебе будет скидка ${formatRub(discountRub)} " +
            "на первую подписку, а сначала есть 3 дня бесплатно, карта не нужна:\n$url (код $code)"
    override val referralStats: String
    override val referralInvited: String
    override val referralPending: String
    override val referralError: String
    override val checkingUpdate: String
    override fun version(v: String) = "Версия $v"
    override val updateUpToDate: String
    override val checkUpdate: String

    override val securitySection: String
    override val logout: String
    override val logoutAll: String
    override val logoutAllHint: String
    override val logoutAllConfirmTitle: String
    override val logoutAllConfirmText: String
    override val deleteAccount: String

    override val deleteConfirmTitle: String
    override val deleteConfirmText: String
    override val delete: String
    override val cancel: String

    // Language
    override val languageLabel: String
    /**
     * Abbreviated units read correctly for every count, so no plural forms are needed, e.g. "3
     * устр. · 30 дн.".
     */
    override fun planDevicesDays(devices: Int, days: Int) = "$devices устр. · $days дн."

    // Theme
    override val themeLabel: String
    override val themeSystem: String

}
