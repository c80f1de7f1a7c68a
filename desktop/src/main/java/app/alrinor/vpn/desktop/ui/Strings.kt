/*
 * Declares the contract for every user-visible text, one property or function per text,
 * implemented per language by EnStrings and RuStrings. stringsFor in StringsKt returns EnStrings
 * for Lang.EN and RuStrings for any other language, and LocalStrings hands the chosen instance to
 * Compose code, falling back to RuStrings when nothing is provided. Properties return fixed texts,
 * while functions build a text from values the caller passes in, mostly already formatted strings
 * and raw counts. Adding a member obliges every implementation to supply it.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.ui.ErrorKey
import app.alrinor.vpn.ui.StatusKey

/**
 * Все пользовательские строки приложения. RU/EN.
 */
interface Strings {
    // Общее
    val back: String
    val email: String
    val password: String
    val settings: String

    /** Активный пункт нижнего бара «Главная/Home». */
    val homeTab: String
    val disconnect: String

    // VPN
    val connect: String
    val connectNeedsPremium: String
    val connectNoServer: String

    /** Баннер при блоке на обслуживание. */
    val connectBlockedMaintenance: String

    val connectBusyHint: String

    // Одноразовый экран раскрытия перед первым включением VPN.
    /** Тайтл экрана раскрытия. */
    val vpnDisclosureTitle: String
    /** Что происходит при включении VPN. */
    val vpnDisclosureTunnel: String
    /** Про шифрование туннеля. */
    val vpnDisclosureEncryption: String
    /** Про отсутствие логов активности. */
    val vpnDisclosureNoLogs: String
    /** Какие данные обрабатываются. */
    val vpnDisclosureProcessed: String
    /** Текст согласия. */
    val vpnDisclosureConsent: String
    /** Кнопка принятия. */
    val vpnDisclosureAccept: String
    /** Кнопка отказа. */
    val vpnDisclosureDecline: String

    // Серверы
    val serverAuto: String
    val serverAutoSubtitle: String
    val premiumBadge: String
    val freeBadge: String

    /** Полноэкранный пикер локаций. */
    val locationsTitle: String
    val locationsSearchHint: String
    val locationsChipAll: String
    val locationsChipFavorites: String

    /** Секция недавних подключений. */
    val locationsSectionRecent: String

    val locationsEmpty: String

    /** Хинт о смене сервера при активном подключении. */
    val locationsSwitchWhileConnected: String

    /** Тизер реферальной программы на главном экране. */
    val mainReferralBannerTitle: String
    val mainReferralBannerSubtitle: String

    val loadingServers: String

    // Экран подключения
    val stageNetwork: String
    val stageServer: String
    val stageEncryption: String
    val connectingTitle: String
    val privacyProtection: String

    // Подписка
    fun premiumUntil(date: String): String
    /**
     * The count comes as a bare Int, so each implementation picks the word form itself; for
     * Russian the plural helper in StringsKt maps a count to one, few or many, e.g. 1 to one, 3 to
     * few and 12 to many.
     */
    fun premiumDevices(count: Int): String

    val premiumExpiringToday: String
    /**
     * Fixed text premiumExpiringToday sits beside this one; the interface holds no logic, so the
     * caller decides which of the two applies for a given day count.
     */
    fun premiumExpiringIn(days: Int): String

    val premiumRenew: String

    // a11y
    val cdSupport: String
    val cdSupportEmail: String
    val cdRefresh: String
    val cdClose: String
    val cdClearSearch: String
    val cdShowPassword: String
    val cdHidePassword: String
    val cdFavoriteAdd: String
    val cdFavoriteRemove: String

    // Баннер обновления
    fun updateHeadline(forced: Boolean, version: String): String
    fun downloading(pct: Int): String
    val updateInstalling: String
    val later: String
    val update: String

    // Обслуживание
    val maintenanceTitle: String

    // Меню настроек (сгруппированные секции)
    val accountSection: String
    val account: String
    val subscription: String
    val devicesLabel: String
    /**
     * Both counts arrive unformatted and nothing here checks that active stays at or below max, so
     * an implementation renders whatever pair it receives.
     */
    fun devicesInUse(active: Int, max: Int): String

    /** Подсказка при исчерпанном лимите устройств. */
    val devicesLimitHint: String

    val devicesLagHint: String
    val networkSection: String
    val routingModeLabel: String
    val routingFull: String
    val routingSmart: String
    val getPremium: String
    val aboutTitle: String
    val contactSupport: String
    val faq: String
    val privacy: String
    val terms: String
    val website: String
    val operatorLabel: String
    // Реферальная программа (раздел настроек)
    val referralTitle: String
    /**
     * Both amounts arrive as ready strings, unlike inviteShareText below, which takes its discount
     * as a raw number.
     */
    fun referralSubtitle(discount: String, reward: String): String
    val referralCreate: String
    /** Лейбл кнопки во время создания кода. */
    val referralIssuing: String
    val referralYourCode: String
    val referralCopyLink: String
    val referralCopied: String
    val referralStats: String
    val referralInvited: String
    val referralPending: String
    val referralError: String
    /**
     * discountRub is the only money value in this interface passed as a Double; formatRub in
     * StringsKt turns such a value into text, e.g. 350.0 becomes "350 ₽" while 99.5 keeps two
     * decimals.
     */
    fun inviteShareText(url: String, code: String, discountRub: Double): String
    val checkingUpdate: String
    val updateUpToDate: String
    val checkUpdate: String

    // Безопасность / аккаунт
    val securitySection: String
    val logout: String
    val logoutAll: String
    val logoutAllHint: String
    val logoutAllConfirmTitle: String
    val logoutAllConfirmText: String
    val deleteAccount: String
    val deleteConfirmTitle: String
    val deleteConfirmText: String
    val delete: String
    val cancel: String

    // Язык / тема / версия
    val languageLabel: String
    val themeLabel: String
    val themeSystem: String
    val themeLight: String
    val themeDark: String
    fun version(v: String): String

    // Paywall
    /** Бейдж-заголовок экрана подписки. */
    val premium: String

    val tierFree: String
    fun planDevicesDays(devices: Int, days: Int): String
    val getPremiumTelegram: String

    val paymentViaTelegram: String
    val payCard: String
    val paySbp: String
    val startTrial: String
    val checkoutPending: String
    val checkoutCancel: String
    /**
     * The amount is already formatted by the caller, as for the two discount texts that follow.
     */
    fun creditBalance(amount: String): String
    fun discountFromReferral(amount: String): String
    fun discountFromPromo(amount: String): String
    val premiumSubtitle: String
    fun plansHeading(devices: Int): String
    fun gridDevices(devices: Int): String
    /** Короткая подпись периода: «N мес». */
    fun planPeriod(months: Int): String

    fun planSavings(percent: Int): String
    fun planPerMonth(amount: String): String

    val planBest: String
    /**
     * Takes the same pair as downsellStay, a device count and a monthly price already formatted as
     * text, so callers can feed both from one set of values.
     */
    fun downsellOnly(devices: Int, pricePerMonth: String): String

    fun downsellStay(devices: Int, pricePerMonth: String): String

    val subscribeHeading: String

    fun renewNote(date: String): String

    val plansError: String

    /**
     * Both the base label and the amount are caller-supplied strings; this function only combines
     * them into one text.
     */
    fun payWithAmount(base: String, amount: String): String

    val renewCard: String

    val renewSbp: String

    val premiumCta: String

    val payTelegram: String

    val paymentNoteInApp: String

    val paymentNoteSignIn: String

    /**
     * All three values are preformatted strings, so any arithmetic between total, original and
     * discount is done before the call.
     */
    fun chargeTotal(total: String, original: String, discount: String): String

    val legalPayPrefix: String

    // Auth
    val gateTitle: String
    val gateSubtitle: String

    // Формы входа
    val loginTitle: String
    val loginSubtitle: String
    val login: String
    val forgotPassword: String
    val continueWithGoogle: String
    val continueWithYandex: String
    val continueWithTelegram: String
    val continueWithEmail: String
    /** Статус под кнопкой Telegram во время ожидания входа. */
    val telegramWaiting: String
    /** Свёрнутые «Другие способы» входа. */
    val otherMethods: String
    val continueWithoutAccount: String
    val noAccount: String
    val haveAccount: String
    val register: String
    val registerTitle: String
    val registerSubtitle: String
    val passwordHint: String
    /** Подтверждение пароля при регистрации. */
    val confirmPassword: String
    val passwordsMismatch: String
    /** Заголовок экрана подтверждения кода. */
    val otpTitle: String
    fun codeSentTo(email: String): String
    fun codeWeSentTo(email: String): String
    val codeFromEmail: String
    val spamHint: String
    val confirm: String
    val resendCode: String
    val resetTitle: String
    val resetSubtitle: String
    val backToLogin: String
    val sendCode: String
    val newPassword: String
    val savePassword: String
    val legalContinue: String
    val legalRegister: String

    // Tray
    val trayOpen: String
    val trayExit: String
    val updateRequiredTitle: String
    val updateRequiredText: String

    // ── Локализованные статусы/ошибки (тексты — только здесь; модели отдают ключ+аргумент) ──
    fun status(key: StatusKey, arg: String?): String

    /**
     * The default null for arg is fixed here: Kotlin does not let an overriding function declare
     * its own default value, so EnStrings and RuStrings inherit this one; status just above has no
     * default and needs arg passed at every call, null included.
     */
    fun error(key: ErrorKey, arg: String? = null): String

    /**
     * AuthError is not imported, so it resolves from this package; it is the same type
     * TelegramLoginUiState keeps in its error field.
     */
    fun authError(key: AuthError): String

    // Нижний бар
    val navPremium: String

    val subscriptionBadgeActive: String

    val subscriptionBadgeTrial: String
    val subscriptionEmptyTitle: String
    val subscriptionEmptyBody: String
    val subscriptionGuestDevicesNote: String
    val subscriptionBenefitsHeading: String
    val subscriptionBenefitSession: String
    val subscriptionBenefitAds: String
    /**
     * Takes a raw device count so the benefit line can use the right word form for the number.
     */
    fun subscriptionBenefitDevices(count: Int): String
    val subscriptionBenefitXray: String
    val subscriptionBenefitAppleLink: String
    val subscriptionSeePlans: String

    val subscriptionRenewCta: String

    fun subscriptionExpiringNote(date: String): String

    val subscriptionTrialUpgradeTitle: String

    val subscriptionTrialUpgradeBody: String

    /**
     * Variant of subscriptionTrialUpgradeBody for when a price string is at hand; the caller
     * chooses between the two.
     */
    fun subscriptionTrialUpgradeBodyPrice(price: String): String

    val trialStatusTitle: String

    val trialNote: String

    val trialNoteSignIn: String

    val grantNote: String

    /** Склоняемое «N день/дня/дней». */
    fun daysLeft(days: Int): String

    val devicesCardTitle: String

    /**
     * Plan and extra slots come as separate numbers, so the split between them is decided by the
     * caller.
     */
    fun devicesBreakdown(plan: Int, extra: Int): String

    val devicesManage: String
    val devicesBuySlot: String

    val referralRowBody: String

    /**
     * Amount-bearing form of referralRowBody; you and friend are both ready strings, and swapping
     * them positionally would swap the two amounts in the text.
     */
    fun referralRowBodyAmount(you: String, friend: String): String

    val manageInBot: String

    // Экран устройств
    val devicesTitle: String
    val devicesLoading: String
    val retry: String
    fun devicesCounter(active: Int, max: Int): String
    fun devicesBreakdownPlan(plan: Int): String
    /**
     * Takes plan as well as extra, unlike devicesBreakdownPlan above, so the text can show both
     * parts.
     */
    fun devicesBreakdownExtra(plan: Int, extra: Int): String
    val devicesMeterNote: String
    val devicesMeterNoteExtra: String
    /**
     * free is a plain count of unused slots computed by the caller.
     */
    fun devicesFreeNote(free: Int): String
    val devicesLagHintLong: String
    val devicesSectionList: String
    val devicesCurrent: String
    val devicesConnectedNow: String
    fun devicesLastSeen(date: String): String
    /**
     * Both parts are texts, so os can be one of the devicePlatform values below and status a text
     * such as devicesConnectedNow.
     */
    fun devicesLine(os: String, status: String): String
    val devicePlatformAndroid: String
    val devicePlatformIos: String
    val devicePlatformWindows: String
    val devicePlatformMacos: String
    val devicePlatformLinux: String
    val devicePlatformUnknown: String
    val devicesRevoke: String
    val devicesSoloNote: String
    val devicesEmpty: String
    /**
     * name is inserted as given, with no length or emptiness check at this level.
     */
    fun devicesRevokeTitle(name: String): String
    val devicesRevokeText: String
    val devicesRevokeConfirm: String
    val devicesRevokeCurrentTitle: String
    val devicesRevokeCurrentText: String
    val devicesRevokeCurrentHint: String
    val devicesRevokeCurrentOk: String
    val devicesBuySlotPlus: String
    fun devicesBuySlotCaption(total: Int): String
    val devicesBuySlotNeedsSubscription: String
    fun devicesSlotFooter(date: String): String

    // Экран покупки слота
    val slotTitle: String
    val slotLoading: String
    val slotQuantityLabel: String
    val slotQuantityNote: String
    val slotTotal: String
    /**
     * price and monthly are separate formatted strings; slotFormula below takes the same monthly
     * value together with a day count.
     */
    fun slotWhyTitle(price: String, monthly: String): String
    fun slotWhyText(monthly: String): String
    fun slotFormula(monthly: String, days: Int): String
    val slotRepriceNote: String
    /**
     * after comes before now in the parameter list, so positional calls must keep that order.
     */
    fun slotBenefitAllowance(after: Int, now: Int): String
    fun slotBenefitExpiry(date: String): String
    fun slotPayCard(price: String): String
    fun slotPaySbp(price: String): String
    val slotPayBot: String
    val slotPriceChangedTitle: String
    /**
     * now comes before was, so positional calls must keep that order or the current and previous
     * prices swap places in the text.
     */
    fun slotPriceChangedText(now: String, was: String): String
    fun slotPriceChangedDays(days: Int): String
    fun slotPriceChangedConfirm(price: String): String
    // Предупреждение о минимальной сумме.
    val slotMinTitle: String
    fun slotMinText(days: Int, price: String): String
    /**
     * price and min are both formatted strings, so any comparison between them happens before the
     * call.
     */
    fun slotMinResult(price: String, min: String): String
    val slotMinWait: String

    // Управление слотами
    val slotOptions: String
    val slotOptionDisconnectTitle: String
    val slotOptionDisconnectText: String
    val slotOptionRenewTitle: String
    val slotOptionRenewText: String
    val slotOptionRenewCta: String
    val slotNosubTitle: String
    val slotNosubText: String
    val slotNosubFree: String
    val slotNosubCta: String
    val slotNosubFooter: String
    val slotSigninTitle: String
    val slotSigninText: String
    val slotSigninCta: String
    val slotUnavailableTitle: String
    val slotUnavailableText: String

    // Подключение и приложение
    val connectionSection: String
    val appSection: String
    val autoConnect: String
    val autoConnectHint: String
    val autoConnectFreeHint: String
    val launchAtLogin: String
    val launchAtLoginHint: String
    val serviceInstallFailedTitle: String
    /**
     * The command arrives as text so the dialog can show it, and copyCommand labels the button for
     * copying it.
     */
    fun serviceInstallFailedText(command: String): String
    val copyCommand: String
    val notifyConnectedTitle: String
    val notifyConnectedBody: String
    fun notifyConnectedTo(country: String): String
    val notifyDisconnectedTitle: String
    val notifyDisconnectedBody: String
    val notifyDisconnectedBodyBlocked: String

    val localNetwork: String

    val localNetworkHint: String

    /** Kill-switch при обрыве туннеля. */
    val killSwitch: String

    /** Хинт под переключателем. */
    val killSwitchHint: String

    /** Тумблер авто-обновления. */
    val autoUpdate: String

    /** Хинт под ним. */
    val autoUpdateHint: String

    val crashReports: String

    val crashReportsHint: String

    /**
     * version is shown as passed, with no parsing or normalisation here.
     */
    fun notifyUpdatedTitle(version: String): String
    val notifyUpdatedBody: String

    // Домены
    val domainsTitle: String
    val domainsOff: String
    fun domainsCount(count: Int): String
    val domainsHint: String
    val domainsInputHint: String
    val domainsAdd: String
    val domainsEmpty: String
    val domainsSectionList: String
    /**
     * max is the configured limit passed by the caller; the interface holds no limit value of its
     * own.
     */
    fun domainsLimit(max: Int): String
    /**
     * DomainRuleError comes from the split package, so every error kind it defines needs a text in
     * each implementation.
     */
    fun domainRuleError(error: DomainRuleError): String
    /** Строка под секцией доменов при AWG-туннеле. */
    val domainsNoteAwg: String

    // Промокод
    val promoCode: String
    val promoCodeHint: String
    val promoCodeHintPremium: String
    val promoCodeBody: String

    val promoCodeBodyPremium: String

    val promoCodeApply: String

    val promoCodeApplied: String

    val promoCodeClaimHint: String

    /**
     * The applied code is inserted as passed; promoCodeClaimHint above is the fixed variant with
     * no code.
     */
    fun promoCodeClaimHintApplied(code: String): String

    // Сообщить о проблеме
    val reportProblem: String
    val reportProblemHint: String
    /** Промежуточное состояние кнопки отправки. */
    val reportProblemSending: String
    val reportProblemSent: String
    /**
     * path is inserted as given into the fallback text.
     */
    fun reportProblemMailFallback(path: String): String
    val reportProblemEmpty: String
}
