package app.alrinor.vpn.desktop.ui

/**
 * Russian set of interface texts. As an object it is one shared instance, and because it
 * implements Strings, every abstract member declared there has to be overridden here or the object
 * does not compile.
 */
object RuStrings : Strings {
    /**
     * Every property is typed String rather than String?, so no text in this set can be null and
     * callers need no null check.
     */
    override val back: String
    override val email: String
    override val password: String
    override val settings: String

    // ── Главный экран (home) ─────────────────────────────────────
    override val homeTab: String
    override val disconnect: String
    override val connect: String
    /**
     * Each of these connect texts is its own key, so a separate message can be shown for each
     * case. Merging or renaming one means changing the matching member in Strings, because
     * override requires a member with the same name there.
     */
    override val connectNeedsPremium: String
    override val connectNoServer: String
    override val connectBlockedMaintenance: String
    override val connectBusyHint: String
    /**
     * The vpnDisclosure keys are kept together. A new line in this group needs a new member in
     * Strings first, since override fails to compile without a matching declaration.
     */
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
    override val locationsTitle: String
    override val locationsSearchHint: String
    override val locationsChipAll: String
    override val locationsChipFavorites: String
    override val locationsSectionRecent: String
    override val locationsEmpty: String
    override val locationsSwitchWhileConnected: String
    override val mainReferralBannerTitle: String
    override val mainReferralBannerSubtitle: String

    // ── VPN-обёртка ──────────────────────────────────────────────
    override val loadingServers: String
    override val stageNetwork: String
    override val stageServer: String
    override val stageEncryption: String

    override val connectingTitle: String
    override val privacyProtection: String
    override val premiumExpiringToday: String

    override val premiumRenew: String

    /**
     * The cd keys sit apart from the visible labels. Keep their wording self-contained, because
     * they are named as a separate group from the on-screen text.
     */
    override val cdSupport: String
    override val cdSupportEmail: String
    override val cdRefresh: String
    override val cdClose: String
    override val cdClearSearch: String
    /**
     * Show and hide are two separate keys rather than one text, so each state of the password
     * toggle has its own wording.
     */
    override val cdShowPassword: String
    override val cdHidePassword: String
    override val cdFavoriteAdd: String
    override val cdFavoriteRemove: String

    override val updateInstalling: String
    override val later: String
    override val update: String

    // ── Плановый технический перерыв ─────────────────────────────
    override val maintenanceTitle: String
    // Заголовки блоков настроек.
    override val accountSection: String
    override val account: String

    override val subscription: String

    override val devicesLabel: String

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
    override val referralCopyLink: String
    override val referralCopied: String
    override val referralStats: String
    override val referralInvited: String
    override val referralPending: String
    override val referralError: String
    override val checkingUpdate: String
    override val updateUpToDate: String
    override val checkUpdate: String
    // Секция «Безопасность».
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
    override val languageLabel: String
    override val themeLabel: String
    override val themeSystem: String
    override val themeLight: String
    override val themeDark: String
    override val premium: String
    override val tierFree: String
    override val getPremiumTelegram: String
    override val paymentViaTelegram: String
    override val payCard: String
    override val paySbp: String
    override val startTrial: String
    override val checkoutPending: String
    override val checkoutCancel: String
    override val premiumSubtitle: String
    override val planBest: String
    override val subscribeHeading: String
    override val plansError: String
    override val renewCard: String
    override val renewSbp: String
    override val premiumCta: String
    override val payTelegram: String
    override val paymentNoteInApp: String
    override val paymentNoteSignIn: String

    override val legalPayPrefix: String

    // Экран входа/регистрации.
    override val gateTitle: String
    override val gateSubtitle: String
    override val loginTitle: String

    override val loginSubtitle: String
    override val login: String
    override val forgotPassword: String
    override val continueWithGoogle: String
    override val continueWithYandex: String
    override val continueWithTelegram: String
    override val continueWithEmail: String

    override val otherMethods: String

    override val continueWithoutAccount: String
    override val noAccount: String
    override val haveAccount: String
    override val register: String
    override val registerTitle: String
    override val registerSubtitle: String
    override val passwordHint: String
    override val confirmPassword: String
    override val passwordsMismatch: String
    override val otpTitle: String
    override val codeFromEmail: String

    override val spamHint: String
    override val confirm: String
    override val resendCode: String
    override val resetTitle: String
    override val resetSubtitle: String
    override val backToLogin: String
    override val sendCode: String
    override val newPassword: String
    override val savePassword: String

    override val telegramWaiting: String
    override val trayOpen: String
    override val trayExit: String
    override val navPremium: String
    override val subscriptionBadgeActive: String
    override val subscriptionBadgeTrial: String
    override val subscriptionEmptyTitle: String
    override val subscriptionEmptyBody: String
    override val subscriptionGuestDevicesNote: String

    override val subscriptionBenefitsHeading: String

    override val subscriptionBenefitSession: String

    override val subscriptionBenefitAds: String
    override val subscriptionBenefitXray: String
    override val subscriptionBenefitAppleLink: String
    override val subscriptionSeePlans: String
    override val subscriptionRenewCta: String
    override val subscriptionTrialUpgradeTitle: String
    override val subscriptionTrialUpgradeBody: String

    override val trialStatusTitle: String
    override val trialNote: String

    override val trialNoteSignIn: String

    override val grantNote: String

    override val devicesCardTitle: String

    override val devicesManage: String

    override val devicesBuySlot: String

    override val referralRowBody: String

    override val manageInBot: String

    // Экран управления устройствами.
    override val devicesTitle: String
    override val devicesLoading: String
    override val retry: String

    override val devicesMeterNote: String

    override val devicesMeterNoteExtra: String

    override val devicesLagHintLong: String

    override val devicesSectionList: String

    override val devicesCurrent: String

    override val devicesConnectedNow: String

    /**
     * There is one label per platform key, with devicePlatformUnknown as the sixth entry. A new
     * platform needs a new member in Strings and an override here.
     */
    override val devicePlatformAndroid: String
    override val devicePlatformIos: String
    override val devicePlatformWindows: String
    override val devicePlatformMacos: String
    override val devicePlatformLinux: String
    override val devicePlatformUnknown: String

    override val devicesRevoke: String

    override val devicesSoloNote: String

    override val devicesEmpty: String

    /**
     * The revoke texts come in two sets, one with the Current suffix and one without. Keep them
     * apart so the current device is not described with the wording meant for other devices.
     */
    override val devicesRevokeText: String

    override val devicesRevokeConfirm: String

    override val devicesRevokeCurrentTitle: String

    override val devicesRevokeCurrentText: String
    override val devicesRevokeCurrentHint: String

    override val devicesRevokeCurrentOk: String

    override val devicesBuySlotPlus: String

    override val devicesBuySlotNeedsSubscription: String

    override val slotTitle: String

    override val slotLoading: String

    override val slotQuantityLabel: String

    override val slotQuantityNote: String

    override val slotTotal: String

    override val slotRepriceNote: String

    override val slotPayBot: String

    override val slotPriceChangedTitle: String

    override val slotMinTitle: String

    override val slotMinWait: String

    override val slotOptions: String

    override val slotOptionDisconnectTitle: String

    override val slotOptionDisconnectText: String

    override val slotOptionRenewTitle: String

    override val slotOptionRenewText: String

    override val slotOptionRenewCta: String

    /**
     * Each slot key group has its own title and text (Nosub, Signin, Unavailable, and the Option
     * pairs). Adding a group means adding both members to Strings.
     */
    override val slotNosubTitle: String

    override val slotNosubText: String

    override val slotNosubFree: String

    override val slotNosubCta: String

    override val slotNosubFooter: String

    override val slotSigninTitle: String

    override val slotSigninText: String

    override val slotSigninCta: String

    override val slotUnavailableTitle: String

    override val slotUnavailableText: String
    override val connectionSection: String
    override val appSection: String
    override val autoConnect: String
    override val autoConnectHint: String
    override val autoConnectFreeHint: String
    override val launchAtLogin: String
    override val launchAtLoginHint: String

    override val serviceInstallFailedTitle: String

    override val copyCommand: String
    override val notifyConnectedTitle: String
    override val notifyConnectedBody: String
    override val notifyDisconnectedTitle: String
    override val notifyDisconnectedBody: String
    override val notifyDisconnectedBodyBlocked: String
    override val localNetwork: String
    override val localNetworkHint: String
    override val killSwitch: String
    override val killSwitchHint: String
    override val crashReports: String
    override val crashReportsHint: String
    override val autoUpdate: String
    override val autoUpdateHint: String

    /**
     * The notify keys come in Title and Body pairs. The disconnect case has a second body with the
     * Blocked suffix, so both disconnect bodies must be filled in.
     */
    override val notifyUpdatedBody: String

    override val domainsTitle: String

    override val domainsOff: String
    override val domainsHint: String
    override val domainsInputHint: String
    override val domainsAdd: String
    override val domainsEmpty: String
    override val domainsSectionList: String

    override val domainsNoteAwg: String

    override val promoCode: String

    override val promoCodeHint: String

    override val promoCodeHintPremium: String

    override val promoCodeBody: String

    override val promoCodeBodyPremium: String

    override val promoCodeApply: String

    override val promoCodeApplied: String

    override val promoCodeClaimHint: String

    override val reportProblem: String

    override val reportProblemHint: String

    override val reportProblemSending: String

    override val reportProblemSent: String

    override val reportProblemEmpty: String

    /**
     * These are the last overrides. Any member added to Strings after this point still has to be
     * overridden somewhere in this object for it to compile.
     */
    override val legalContinue: String
    override val legalRegister: String
}
