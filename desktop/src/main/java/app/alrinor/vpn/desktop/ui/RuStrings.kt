/*
 * Supplies the Russian text for the desktop UI by implementing Strings as a singleton object.
 * Fixed labels are properties. Messages that depend on counts, prices, dates or names are
 * functions that splice their arguments into Russian phrases and pick noun forms through plural.
 * StatusKey, ErrorKey, AuthError and DomainRuleError values map to messages through exhaustive
 * when expressions. Slot, settings, promo and report texts live in a private nested object and are
 * exposed through getters that read it on each access. Nothing here is mutable, so members can be
 * read in any order.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.ui.ErrorKey
import app.alrinor.vpn.ui.StatusKey

/**
 * As an object, RuStrings has exactly one instance. Code that holds it as Strings sees only the
 * overriding members, while the few vals declared without override near the end are reachable only
 * through the RuStrings type itself.
 */
object RuStrings : Strings {
    /**
     * Generic labels used by several screens; each is a plain constant with no formatting, so
     * changing one changes every place that reads it.
     */
    override val back: String = "Назад"
    override val email: String = "E-mail"
    override val password: String = "Пароль"
    override val settings: String = "Настройки"

    // ── Главный экран (home) ─────────────────────────────────────
    override val homeTab: String = "VPN"
    /**
     * The main button alternates between disconnect and connect. connectNeedsPremium,
     * connectNoServer, connectBlockedMaintenance and connectBusyHint are alternative captions for
     * situations in which a plain connect cannot start, each worded for its own reason.
     */
    override val disconnect: String = "Отключить"
    override val connect: String = "Подключить"
    override val connectNeedsPremium: String = "Подключить — нужен Premium"
    override val connectNoServer: String = "Сервер не выбран — откройте «Локации»"
    override val connectBlockedMaintenance: String = "Идут технические работы — новые подключения приостановлены"
    override val connectBusyHint: String = "Обновляем данные — секунду"
    /**
     * The vpnDisclosure values form one consent prompt: a title, four paragraphs on the tunnel,
     * encryption, absence of logs and processed data, a consent sentence, then the accept and
     * decline buttons.
     */
    override val vpnDisclosureTitle: String = "Как работает AlriNor VPN"
    override val vpnDisclosureTunnel: String = "Приложение создаёт системное VPN-подключение: весь сетевой трафик этого компьютера идёт через выбранный вами сервер."
    override val vpnDisclosureEncryption: String = "Трафик шифруется на вашем устройстве и расшифровывается только на сервере. Закрытый ключ создаётся на устройстве и никогда его не покидает."
    override val vpnDisclosureNoLogs: String = "Мы не храним историю посещённых сайтов, не сохраняем DNS-запросы и не просматриваем содержимое трафика."
    override val vpnDisclosureProcessed: String = "Что мы обрабатываем: идентификаторы устройства и аккаунта, статус подписки, выбранный сервер, общий объём трафика и диагностику подключения."
    override val vpnDisclosureConsent: String = "Продолжая, вы принимаете Условия использования и Политику конфиденциальности."
    override val vpnDisclosureAccept: String = "Понятно, продолжить"
    override val vpnDisclosureDecline: String = "Не сейчас"
    /**
     * Label and subtitle for the automatic server choice, shown apart from concrete servers; the
     * subtitle says the least loaded node will be picked.
     */
    override val serverAuto: String = "Авто"
    override val serverAutoSubtitle: String = "Выберем наименее загруженный узел"
    override val premiumBadge: String = "Premium"
    /**
     * freeBadge is written in capitals inside the literal, unlike premiumBadge; nothing here
     * converts case, so capitalization changes must be made in the strings themselves.
     */
    override val freeBadge: String = "FREE"
    /**
     * The locations block covers the title, the search hint, the All and Favorites filter chips,
     * the recent section and the empty result; locationsSwitchWhileConnected warns that picking
     * another location while connected reconnects the tunnel.
     */
    override val locationsTitle: String = "Локации"
    override val locationsSearchHint: String = "Поиск страны или города"
    override val locationsChipAll: String = "Все"
    override val locationsChipFavorites: String = "Избранное"
    override val locationsSectionRecent: String = "Недавние"
    override val locationsEmpty: String = "Ничего не найдено"
    override val locationsSwitchWhileConnected: String = "Выбор другой локации переподключит туннель"
    /**
     * The banner title carries a fixed amount in its literal, while referralSubtitle further down
     * takes discount and reward as arguments, so editing one of them does not update the other.
     */
    override val mainReferralBannerTitle: String = "Пригласите друга — каждому по 100 ₽"
    override val mainReferralBannerSubtitle: String = "Он сэкономит на первом Premium, вы — на следующем"

    // ── VPN-обёртка ──────────────────────────────────────────────
    override val loadingServers: String = "Загружаем серверы…"
    /**
     * Three stage labels, listed in the order network, server, encryption, as the texts describe
     * the steps of a connection attempt.
     */
    override val stageNetwork: String = "Проверяем сеть"
    override val stageServer: String = "Договариваемся с сервером"
    override val stageEncryption: String = "Включаем шифрование"

    override val connectingTitle: String = "Подключаемся…"
    override val privacyProtection: String = "Защита приватности"
    override val premiumExpiringToday: String = "Premium истекает сегодня"

    override val premiumRenew: String = "Продлить"

    /**
     * The cd-prefixed values name actions such as support links, refresh, close, clearing the
     * search, toggling password visibility and adding or removing a favorite.
     */
    override val cdSupport: String = "Поддержка в Telegram"
    override val cdSupportEmail: String = "Поддержка по почте"
    override val cdRefresh: String = "Обновить состояние"
    override val cdClose: String = "Закрыть"
    override val cdClearSearch: String = "Очистить поиск"
    override val cdShowPassword: String = "Показать пароль"
    override val cdHidePassword: String = "Скрыть пароль"
    override val cdFavoriteAdd: String = "Добавить в избранное"
    override val cdFavoriteRemove: String = "Убрать из избранного"

    /**
     * Labels for the update prompt: a progress word while installing and the two choices of
     * postponing or updating now.
     */
    override val updateInstalling: String = "Устанавливаем…"
    override val later: String = "Позже"
    override val update: String = "Обновить"

    // ── Плановый технический перерыв ─────────────────────────────
    override val maintenanceTitle: String = "Технические работы"
    // Заголовки блоков настроек.
    override val accountSection: String = "АККАУНТ"
    /**
     * accountSection, networkSection, securitySection and referralStats are headers typed in
     * capitals inside their literals; the mixed-case account, subscription and devices labels are
     * separate values.
     */
    override val account: String = "Аккаунт"

    override val subscription: String = "Подписка"

    override val devicesLabel: String = "Лимит устройств"

    /**
     * Two device-limit hints: one for when every connection is taken, one explaining that a device
     * just disconnected may still count for a few minutes.
     */
    override val devicesLimitHint: String = "Все подключения заняты. Отключите устройство или добавьте слот в боте."
    override val devicesLagHint: String = "Только что отключённое устройство может учитываться ещё несколько минут."
    override val networkSection: String = "СЕТЬ"
    override val routingModeLabel: String = "Режим маршрутизации"
    /**
     * The two routing mode options shown under routingModeLabel: full tunnelling of all traffic or
     * smart mode that sends Russian destinations directly.
     */
    override val routingFull: String = "Полный (весь трафик)"
    override val routingSmart: String = "Умный (РФ напрямую)"

    override val getPremium: String = "Оформить Premium"

    override val aboutTitle: String = "О приложении и поддержка"
    override val contactSupport: String = "Написать в поддержку"
    override val faq: String = "Вопросы и ответы"
    override val privacy: String = "Политика конфиденциальности"
    override val terms: String = "Условия использования"
    override val website: String = "Сайт alrinor.app"

    override val operatorLabel: String = "Оператор"
    /**
     * The referral group covers the create button, the in-progress text while a code is issued,
     * the code label, the copy-link action with its confirmation, the stats header and counters,
     * and a load error.
     */
    override val referralTitle: String = "Пригласить друзей"
    override val referralCreate: String = "Создать мой код приглашения"
    override val referralIssuing: String = "Создаём…"
    override val referralYourCode: String = "Ваш код"
    override val referralCopyLink: String = "Скопировать ссылку-приглашение"
    override val referralCopied: String = "Скопировано"
    override val referralStats: String = "ВАШИ ПРИГЛАШЕНИЯ"
    override val referralInvited: String = "Приглашено друзей"
    override val referralPending: String = "Ждут вас"
    override val referralError: String = "Не удалось загрузить. Проверьте подключение."
    /**
     * Update-check trio: progress while checking, the up-to-date result and the button that starts
     * a check.
     */
    override val checkingUpdate: String = "Проверяем обновления…"
    override val updateUpToDate: String = "Обновления: установлена последняя версия"
    override val checkUpdate: String = "Проверить обновления"
    // Секция «Безопасность».
    override val securitySection: String = "БЕЗОПАСНОСТЬ"
    override val logout: String = "Выйти"
    /**
     * Sign-out-everywhere action with its hint and a confirmation pair; the confirmation text
     * warns that this device is signed out too and lists the ways to sign back in.
     */
    override val logoutAll: String = "Выйти на всех устройствах"
    override val logoutAllHint: String = "Если телефон или компьютер потерян или украден"
    override val logoutAllConfirmTitle: String = "Выйти на всех устройствах?"
    override val logoutAllConfirmText: String = "Все устройства с этим аккаунтом, включая это, выйдут из него и отключатся. Чтобы снова пользоваться аккаунтом, войдите по паролю, через Google, Яндекс или Telegram."
    override val deleteAccount: String = "Удалить аккаунт"
    /**
     * Delete-account confirmation pair, followed by the delete and cancel buttons; the text states
     * the deletion cannot be undone.
     */
    override val deleteConfirmTitle: String = "Удалить аккаунт?"
    override val deleteConfirmText: String = "Аккаунт и подписка будут удалены навсегда. Это действие нельзя отменить."
    override val delete: String = "Удалить"
    override val cancel: String = "Отмена"
    override val languageLabel: String = "Язык"
    override val themeLabel: String = "Тема"
    /**
     * The three theme choices shown under themeLabel: follow the system, light, or dark.
     */
    override val themeSystem: String = "Системная"
    override val themeLight: String = "Светлая"
    override val themeDark: String = "Тёмная"
    override val premium: String = "Premium"
    override val tierFree: String = "Бесплатный"
    override val getPremiumTelegram: String = "Оформить (откроется Telegram-бот)"
    /**
     * Payment texts: a note that payment goes through the Telegram bot as a one-off charge without
     * auto-renewal, the card and SBP buttons, and the trial button that names its three days in
     * the literal.
     */
    override val paymentViaTelegram: String = "Оплата через Telegram-бота · разовый платёж, без автопродления."
    override val payCard: String = "Оплатить картой"
    override val paySbp: String = "Оплатить через СБП"
    override val startTrial: String = "3 дня бесплатно"


    // Экран входа/регистрации.

















    // Экран управления устройствами.

































































    // Common

    // Home

    // Locations screen


    override fun premiumUntil(date: String) = "до $date"
    /**
     * Builds the count followed by a form of «устройство» chosen by plural from the three forms
     * given. plansHeading, gridDevices and downsellOnly embed this result, so changing the wording
     * here changes all three.
     */
    override fun premiumDevices(count: Int) = "$count ${plural(count, "устройство", "устройства", "устройств")}"
    /**
     * days is inserted as given, with a form of «день» chosen by plural; the same-day case has its
     * own fixed text in premiumExpiringToday.
     */
    override fun premiumExpiringIn(days: Int) = "Premium истекает через $days ${plural(days, "день", "дня", "дней")}"

    // Common

    // Update
    override fun updateHeadline(forced: Boolean, version: String) =
        (if (forced) "Требуется обновление " else "Доступно обновление ") + version
    /**
     * downloading inserts pct unchanged before a percent sign, so downloading(42) reads «Загрузка…
     * 42%», and values outside 0–100 are not clamped. updateHeadline above picks one of two
     * prefixes by forced, each ending in a space, and appends version directly.
     */
    override fun downloading(pct: Int) = "Загрузка… $pct%"

    // Settings
    override fun devicesInUse(active: Int, max: Int) = "$active из $max"



    /**
     * discount and reward arrive as finished strings. discount goes to the friend's first Premium
     * and reward to the user's next one, so swapping the arguments swaps who gets what.
     */
    override fun referralSubtitle(discount: String, reward: String) =
        "Друг получит скидку $discount на первый Premium, а вы — $reward на следующий."
    /**
     * The share message is three concatenated literals. discountRub is a Double turned into text
     * by formatRub, and after the «\n» break the message ends with the url followed by «(код
     * code)».
     */
    override fun inviteShareText(url: String, code: String, discountRub: Double) =
        "Пользуюсь AlriNor VPN — стабильно работает даже на мобильном интернете, " +
            "трафик шифруется, логи не пишутся. По моей ссылке тебе будет скидка ${formatRub(discountRub)} " +
            "на первую подписку, а сначала есть 3 дня бесплатно, карта не нужна:\n$url (код $code)"
    /**
     * version puts «Версия » before v; the value is inserted unchanged, with no prefix or
     * formatting added.
     */
    override fun version(v: String) = "Версия $v"



    // Language
    override fun planDevicesDays(devices: Int, days: Int) = "$devices устр. · $days дн."

    // Theme



    // возврат с оплаты
    override val checkoutPending = "Проверяем ваш платёж…"
    /**
     * checkoutCancel has the same text as cancel but is a separate member, so the checkout button
     * can be reworded without touching other dialogs.
     */
    override val checkoutCancel = "Отмена"
    /**
     * creditBalance, discountFromReferral and discountFromPromo take amounts already formatted as
     * text, so currency sign and rounding come from the caller; each only places the amount inside
     * its sentence.
     */
    override fun creditBalance(amount: String) =
        "Ваши бонусы: $amount — применятся при оформлении"
    override fun discountFromReferral(amount: String) = "Скидка $amount по коду друга"
    override fun discountFromPromo(amount: String) = "Скидка $amount по промокоду"

    // оплата
    override val premiumSubtitle = "Режим в один клик для зоны, где сервис недоступен напрямую."
    /**
     * plansHeading(2) is «Тарифы на » followed by premiumDevices(2), so the noun agreement comes
     * entirely from premiumDevices.
     */
    override fun plansHeading(devices: Int) =
        "Тарифы на ${premiumDevices(devices)}"
    /**
     * gridDevices uses the same premiumDevices phrase with only «на » in front, so it agrees with
     * plansHeading for the same count.
     */
    override fun gridDevices(devices: Int) = "на ${premiumDevices(devices)}"

    /**
     * planPeriod pairs months with a form of «месяц» chosen by plural from the three forms given.
     */
    override fun planPeriod(months: Int) =
        "$months ${plural(months, "месяц", "месяца", "месяцев")}"

    /**
     * The minus sign is part of the literal, so callers pass a positive percent: planSavings(15)
     * reads «−15%», and a negative argument would show two signs.
     */
    override fun planSavings(percent: Int) = "−$percent%"
    /**
     * planPerMonth appends «/мес» to a preformatted amount; planPerMonth("300 ₽") gives «300
     * ₽/мес».
     */
    override fun planPerMonth(amount: String) = "$amount/мес"
    /**
     * downsellOnly reuses premiumDevices after «Только». downsellStay instead spells its own forms
     * after «на»; the second and third of those are identical, so plural's choice only matters for
     * the first.
     */
    override fun downsellOnly(devices: Int, pricePerMonth: String) =
        "Только ${premiumDevices(devices)} — $pricePerMonth/мес"
    override fun downsellStay(devices: Int, pricePerMonth: String) =
        "Остаться на $devices ${
            plural(devices, "устройстве", "устройствах", "устройствах")
        } — $pricePerMonth/мес"

    /**
     * renewNote inserts date as received; date formatting is up to the caller.
     */
    override fun renewNote(date: String) = "Срок добавится к текущему — до $date."
    /**
     * payWithAmount joins two texts with « · »; payWithAmount(payCard, "500 ₽") gives «Оплатить
     * картой · 500 ₽».
     */
    override fun payWithAmount(base: String, amount: String) = "$base · $amount"
    /**
     * All three amounts are preformatted strings placed in order: chargeTotal("900 ₽", "1000 ₽",
     * "100 ₽") reads «Спишется 900 ₽: 1000 ₽ минус 100 ₽». Nothing here checks that total equals
     * original minus discount.
     */
    override fun chargeTotal(total: String, original: String, discount: String) =
        "Спишется $total: $original минус $discount"

    /**
     * Button labels for confirming and for continuing past the legal notice, the latter also as
     * «create account» on registration.
     */
    override val confirm = "Подтвердить"
    override val legalContinue = "Продолжить"
    override val legalRegister = "Создать аккаунт"

    // трей
    override val trayOpen = "Открыть Nimbus"
    /**
     * trayExit has the same text as logout but is a separate member, so the tray menu can change
     * without affecting the settings screen.
     */
    override val trayExit = "Выйти"
    /**
     * Title and text for a blocking update notice; the text says the current version is no longer
     * supported and connecting requires the update.
     */
    override val updateRequiredTitle = "Требуется обновление"
    override val updateRequiredText = "Эта версия больше не поддерживается. Установите обновление, чтобы подключаться дальше."

    /**
     * status is an exhaustive when expression over StatusKey with no else, so a new key fails to
     * compile until a text is added. arg is read only by CONNECTED; every other key ignores it.
     */
    override fun status(key: StatusKey, arg: String?): String = when (key) {
        StatusKey.STARTING -> "Запуск…"
        StatusKey.LOADING -> "Загрузка…"
        StatusKey.REFRESH_FAILED -> "Не удалось обновить"
        StatusKey.NETWORK_UNAVAILABLE -> "Нет сети"
        StatusKey.NETWORK_RESTRICTED -> "Сеть ограничена"
        StatusKey.READY -> "Готово к подключению"
        StatusKey.CONNECTING -> "Подключение…"
        StatusKey.AD_OPENING -> "Открываем рекламу…"
        StatusKey.AD_CONFIRMING -> "Подтверждаем награду…"
        StatusKey.TUNNEL_STARTING -> "Поднимаем шифрование…"
        // Only null drops the suffix here, whereas error below also treats a blank arg as absent;
        // status(CONNECTED, "X") reads «Подключено · X».
        StatusKey.CONNECTED -> if (arg != null) "Подключено · $arg" else "Подключено"
        StatusKey.CONNECT_FAILED -> "Не удалось подключиться"
        StatusKey.DISCONNECTING -> "Отключение…"
        StatusKey.DISCONNECTED -> "Отключено"
        StatusKey.LOGGING_OUT -> "Выход…"
        StatusKey.DELETING_ACCOUNT -> "Удаление аккаунта…"
        // OPENING_PREMIUM, RETURN_AFTER_PAYMENT, PAYMENT_PENDING and PAYMENT_DONE word successive
        // steps of a purchase, from opening payment to Premium being on.
        StatusKey.OPENING_PREMIUM -> "Открываем оплату…"
        StatusKey.RETURN_AFTER_PAYMENT -> "Вернитесь в приложение после оплаты"
        StatusKey.PAYMENT_PENDING -> "Ждём подтверждение оплаты…"
        StatusKey.PAYMENT_DONE -> "Оплата прошла — Premium включён"
        StatusKey.TRIAL_STARTED -> "Пробный период включён"
        StatusKey.PROTOCOL_FALLBACK -> "Переключаемся на резервный протокол…"
        StatusKey.SESSION_ENDED -> "Сессия завершена"
    }

    // оплата
    override val plansError = "Не удалось загрузить тарифны. Повтоирте попытку."
    /**
     * Renewal heading, best-choice badge and the payment route labels for card or SberPay, SBP,
     * and Telegram.
     */
    override val subscribeHeading = "Продлить подписку"
    override val planBest = "Лучший выбор"
    override val renewCard = "Картой или SberPay"
    override val renewSbp = "Через СБП"
    override val premiumCta = "Получить Premium"
    override val payTelegram = "Оплатить в Telegram"
    /**
     * Two alternative notes under the payment buttons: one about card data handled by the payment
     * page, one telling an unsigned user to sign in afterwards so the payment attaches to the
     * subscription.
     */
    override val paymentNoteInApp =
        "Приложение не хранит данные вашей карты: формой платежа управляет безопасная страница CloudPayments."
    override val paymentNoteSignIn =
        "После оплаты войдите в аккаунт — платёж сразу привяжется к подписке."
    /**
     * Starts with two line breaks so it opens a new paragraph after the preceding text, and ends
     * with a space so whatever is joined after it continues the sentence.
     */
    override val legalPayPrefix = "\n\nНажимая «Получить Premium», вы принимаете условия "

    // экран входа и регистрации
    override val gateTitle = "Подключитесь"
    override val gateSubtitle = "Вход нужен , Free или Premium."
    override val loginTitle = "Войдите"
    override val loginSubtitle = "Используйте email, Telegram, Google, Яндекс или токен Supabase."
    override val login = "Войти"
    override val forgotPassword = "Забыли пароль?"
    override val continueWithGoogle = "Продолжить с Google"
    override val continueWithYandex = "Продолжить с Яндекс ID"
    override val continueWithTelegram = "Войти через Telegram"
    override val continueWithEmail = "Продолжить с Email"
    override val telegramWaiting = "Подтвердите вход в Telegram…"
    override val otherMethods = "Другие способы"
    override val continueWithoutAccount = "Продолжить без аккаунта"
    override val noAccount = "Нет аккаунта? Зарегистрируйтесь"
    override val haveAccount = "Уже есть аккаунт? Войдите"
    override val register = "Зарегистрироваться"
    override val registerTitle = "Создайте аккаунт"
    override val registerSubtitle = "Email нужен для подтверждения, восстановления и поддержки."
    /**
     * The six-character minimum appears only as text here and again in AuthError.WEAK_PASSWORD;
     * nothing in this object enforces it, so both literals must change together.
     */
    override val passwordHint = "Пароль минимум 6 символов"
    override val confirmPassword = "Повторите пароль"
    override val passwordsMismatch = "Пароли не совпадают"
    override val otpTitle = "Введите код"
    /**
     * codeSentTo and codeWeSentTo insert email unchanged into two wordings of the same notice.
     */
    override fun codeSentTo(email: String) = "Код отправлен на $email"
    override fun codeWeSentTo(email: String) = "Мы отправили код на $email"
    override val codeFromEmail = "Код из письма"
    /**
     * Hint telling the user to check the spam and promotions folders for the code email.
     */
    override val spamHint =
        "Проверьте «Спам» и «Промоакции». Письмо могло попасть туда из-за рассылок."
    override val resendCode = "Отправить код повторно"
    override val resetTitle = "Восстановление пароля"
    override val resetSubtitle = "Отправим код на email аккаунта"
    override val backToLogin = "Вернуться ко входу"
    override val sendCode = "Отправить код"
    override val newPassword = "Новый пароль"
    override val savePassword = "Сохранить пароль"

    /**
 * Both `when` blocks cover every enum constant without an `else`, so adding an ErrorKey or
 * AuthError constant will not compile until a string is added here.
 */
    // Errors
    override fun error(key: ErrorKey, arg: String?): String = when (key) {
        // arg is read only by FOREIGN_VPN_ACTIVE; all other keys return a fixed sentence.
        ErrorKey.DAILY_LIMIT_REACHED -> "Бесплатный гигабайт на сегодня закончился. Новый — в 03:00 по Москве, без ограничений — в Premium."
        ErrorKey.SUBSCRIPTION_EXPIRED -> "Срок подписки истёк"
        ErrorKey.SESSION_EXPIRED -> "Сеанс завершён. Войдите в аккаунт заново"
        ErrorKey.DEVICE_LIMIT -> "Достигнут лимит устройств. Отключите другое устройство или добавьте слот в Telegram-боте"
        ErrorKey.NODE_UNAVAILABLE -> "Сервер временно недоступен"
        // isNullOrBlank treats both null and whitespace as absent and gives the generic sentence;
        // otherwise arg goes in parentheses, so "X" yields «Другой VPN уже активен (X) — …».
        ErrorKey.FOREIGN_VPN_ACTIVE -> if (arg.isNullOrBlank())
            "Другой VPN уже активен — отключите его и попробуйте снова"
        else
            "Другой VPN уже активен ($arg) — отключите его и попробуйте снова"
        ErrorKey.AD_REQUIRED -> "Награда ещё не подтверждена. Попробуйте снова."
        ErrorKey.AD_NOT_COMPLETED -> "Реклама не досмотрена до конца"
        ErrorKey.AD_REWARD_FAILED -> "Награда за рекламу не подтверждена"
        ErrorKey.ADS_UNAVAILABLE -> "Бесплатный режим временно недоступен. Попробуйте 3 дня бесплатно или оформите Premium"
        ErrorKey.NETWORK_UNAVAILABLE -> "Нет подключения к сети. Повторим, как только связь появится."
        ErrorKey.NETWORK_RESTRICTED -> "Сеть работает с ограничениями — трафик до серверов не проходит"
        ErrorKey.API_UNREACHABLE -> "Нет связи с сервером управления: интернет работает, но наш сервер не отвечает. Попробуйте позже или через другую сеть."
        ErrorKey.PROTOCOL_UNAVAILABLE -> "Протокол недоступен на этом сервере"
        ErrorKey.SERVER_LOCKED -> "Этот сервер доступен по подписке Premium"
        ErrorKey.MAINTENANCE_BLOCKED -> "Идут технические работы"
        ErrorKey.UPDATE_ERROR -> "Ошибка обновления"
        ErrorKey.TRIAL_UNAVAILABLE -> "Пробный период уже использован на этом аккаунте"
        ErrorKey.PAYMENTS_UNAVAILABLE -> "Оплата в приложении временно недоступна — оформите через Telegram-бота"
        ErrorKey.PAYMENT_FAILED -> "Платёж не подтвердился. Если деньги списаны, напишите в поддержку"
        ErrorKey.SIGN_IN_REQUIRED -> "Войдите в аккаунт, чтобы продолжить"
        ErrorKey.DEVICE_REVOKE_CURRENT -> "Это устройство отвязать нельзя — отключите на нём VPN"
        ErrorKey.PROMO_CODE_REFUSED -> "Этот код применить нельзя"
        ErrorKey.GENERIC -> "Что-то пошло не так"
    }

    // Auth errors
    override fun authError(key: AuthError): String = when (key) {
        // authError takes no argument, so every message is fixed. Its GENERIC text matches
        // ErrorKey.GENERIC but is a separate literal, and both must be edited if they should stay
        // equal.
        AuthError.INVALID_CREDENTIALS -> "Неверный email или пароль"
        AuthError.EMAIL_TAKEN -> "Этот email уже используется"
        AuthError.TELEGRAM_CONFLICT -> "Этот Telegram уже привязан к другому аккаунту AlriNor VPN. Напишите в поддержку — перенесём."
        AuthError.ACCOUNT_CONFLICT -> "Эти данные уже заняты другим аккаунтом"
        AuthError.BAD_REQUEST -> "Проверьте введённые данные или код."
        AuthError.TOO_MANY -> "Слишком много попыток, подождите"
        AuthError.PROVIDER_UNAVAILABLE -> "Этот способ входа пока недоступен."
        AuthError.VERIFY_FAILED -> "Неверный код подтверждения"
        AuthError.RESET_FAILED -> "Не удалось сбросить пароль. Проверьте код."
        AuthError.PASSWORD_SET_FAILED -> "Не удалось задать пароль. Проверьте код."
        AuthError.WEAK_PASSWORD -> "Такой пароль слишком простой. Минимум 6 символов."
        AuthError.VERIFIED_EMAIL_REQUIRED -> "Чтобы задать пароль, нужна подтверждённая почта — код отправить некуда."
        AuthError.PASSWORD_ALREADY_SET -> "У аккаунта уже есть пароль — измените его через сброс пароля."
        AuthError.TELEGRAM_TIMEOUT -> "Подтверждение из Telegram не пришло. Попробуйте войти снова."
        AuthError.GENERIC -> "Что-то пошло не так"
    }

    // Navigation
    override val navPremium = "Подписка"

    // Subscription screen
    override val subscriptionBadgeActive = "АКТИВНА"
    /**
     * Badge texts typed in capitals, like subscriptionBadgeActive above; no case conversion
     * happens here.
     */
    override val subscriptionBadgeTrial = "ПРОБНЫЙ ПЕРИОД"
    override val subscriptionEmptyTitle = "Подписка не активна"
    /**
     * The two literals are joined with +, and the trailing space in the first is what separates
     * the words at the seam.
     */
    override val subscriptionEmptyBody =
        "Оформите подписку — и весь код AlriNor откроется на этом устройстве: " +
            "ночные свободные часы, выбор сервера и шифрование VLESS+Reality."
    /**
     * Note for the free tier; the limits it names (one device, night hours, reserve server) exist
     * only as text here.
     */
    override val subscriptionGuestDevicesNote =
        "Сейчас доступен бесплатный тариф: 1 устройство, только ночные 03:00–09:00 МСК " +
            "и только резервный сервер. Premium открывает десятки серверов, все протоколы и 24/7."

    // Subscription benefits
    override val subscriptionBenefitsHeading = "ПОДПИСКА ALRINOR VPN"
    /**
     * The benefit list: sessions, no ads, devices via subscriptionBenefitDevices, the protocol,
     * and the Apple link.
     */
    override val subscriptionBenefitSession = "5 одновременных сессий"

    /**
 * Russian subscription, trial, device and slot texts: the constant strings
 * and the formatted messages built around them.
 */

    // ─── Subscription status ─────────────────────────────────────────────

    override val subscriptionBenefitAds = "Без рекламы в приложении"
    /**
     * After «До» the noun is genitive, so the first form given to plural is «устройства», unlike
     * premiumDevices, which starts from «устройство».
     */
    override fun subscriptionBenefitDevices(count: Int) =
        "До $count ${plural(count, "устройства", "устройств", "устройств")} одновременно"
    override val subscriptionBenefitXray = "Надёжный протокол Xray Reality"
    override val subscriptionBenefitAppleLink = "Используйте с Apple-устройствами через универсальную ссылку"
    override val subscriptionSeePlans = "Посмотреть тарифы"
    override val subscriptionRenewCta = "Продлить подписку"
    /**
     * date is inserted as given into a two-literal sentence about what remains after expiry.
     */
    override fun subscriptionExpiringNote(date: String) =
        "После $date останется бесплатный тир: 60 минут за просмотр рекламы и одно подключение. " +
            "Докупленный слот закончится вместе с периодом."
    /**
     * Trial-upgrade title with two body variants; the Price variant below takes a formatted
     * monthly price.
     */
    override val subscriptionTrialUpgradeTitle = "Не дайте классическому тиру закончиться"
    override val subscriptionTrialUpgradeBody = "Чтобы пробный тир не продлевался автоматически, включён " +
        "автоплатёж — из Telegram-бота или здесь. В приложении подключим бота и сабмит-панель."
    /**
     * price is inserted before «/мес», so it should arrive formatted with its currency.
     */
    override fun subscriptionTrialUpgradeBodyPrice(price: String) =
        "Пробный период не продлевается — его продолжает подписка. Тарифы от $price/мес"

    // ─── Trial status ────────────────────────────────────────────────────

    override val trialStatusTitle = "Мой пробный период"
    /**
     * Trial texts for signed-in users, for users who still need to sign in, and for granting the
     * two days.
     */
    override val trialNote = "Клиент открыт, будто не в России. В 60-минутном тирнет-редиме в приложении появится " +
        "обратный отсчёт. Крестик убирает часы с поверхности."
    override val trialNoteSignIn = "Войдите и получите 2 дня — счётчик подключится сам"
    override val grantNote = "Получите 2 дня с диспетчером трафика: клиент откроется, а в окне появятся 60-минутные тирнет-часы."
    /**
     * Verb agreement is computed inline: the verb is «остался» only when days ends in 1 but not in
     * 11. So 1, 21 and 101 get «остался», while 11, 111, 2 and 5 get «осталось»; the noun form
     * then comes from plural.
     */
    override fun daysLeft(days: Int) =
        "${if (days % 10 == 1 && days % 100 != 11) "остался" else "осталось"} " +
            "$days ${plural(days, "день", "дня", "дней")}"

    // ─── Device slot reminder ────────────────────────────────────────────

    override val devicesCardTitle = "Устройства"
    /**
     * devicesBreakdown uses one fixed participle, while devicesBreakdownExtra below makes it agree
     * with extra; the plan count is never pluralized.
     */
    override fun devicesBreakdown(plan: Int, extra: Int) = "$plan по плану + $extra докуплено"
    override val devicesManage = "Управлять"
    override val devicesBuySlot = "Докупить слот"
    /**
     * referralRowBody is a fixed fallback; referralRowBodyAmount places two formatted amounts, the
     * user's first and the friend's second.
     */
    override val referralRowBody = "2 недели бесплатно за каждого друга"
    override fun referralRowBodyAmount(you: String, friend: String) =
        "$you вам и $friend другу — с его первой оплаты"
    override val manageInBot = "Управляем из бота"

    // ─── Device manager ──────────────────────────────────────────────────

    override val devicesTitle = "Ваши устройства"
    override val devicesLoading = "Проверяем устройства…"
    override val retry = "Повторить"
    /**
     * The participle agrees with active, not max: devicesCounter(3, 5) is «3 из 5 » followed by
     * the form plural picks for 3.
     */
    override fun devicesCounter(active: Int, max: Int) =
        "$active из $max ${plural(active, "занято", "заняты", "занято")}"
    override fun devicesBreakdownPlan(plan: Int) = "$plan по плану"
    /**
     * Only the extra count drives plural here; plan stays a bare number before «по плану».
     */
    override fun devicesBreakdownExtra(plan: Int, extra: Int) =
        "$plan по плану + $extra ${plural(extra, "докуплен", "докуплено", "докуплено")}"
    /**
     * Note under the meter when no slots were bought; the variant with bought slots follows.
     */
    override val devicesMeterNote = "устройства по подписке"
    /** Note under the meter when the user has bought extra slots. */
    override val devicesMeterNoteExtra = "по подписке + докупленное"
    /**
     * free picks the form of «подключение»; the second sentence is a fixed suggestion joined with
     * +.
     */
    override fun devicesFreeNote(free: Int) =
        "Свободно $free ${plural(free, "подключение", "подключения", "подключений")} — " +
            "можно войти в тот же аккаунт на планшете или ноутбуке."
    override val devicesLagHintLong = "Если слот заняло устройство, которым больше не пользуетесь, освободите его ниже."
    override val devicesSectionList = "СПИСОК УСТРОЙСТВ"
    /**
     * devicesCurrent marks this device in the list. devicesConnectedNow and devicesLastSeen are
     * status parts suited to devicesLine.
     */
    override val devicesCurrent = "ЭТО"
    override val devicesConnectedNow = "на связи сейчас"
    override fun devicesLastSeen(date: String) = "был на связи $date"
    /**
     * devicesLine joins two texts with « · »; devicesLine(devicePlatformWindows,
     * devicesConnectedNow) gives «Windows · на связи сейчас».
     */
    override fun devicesLine(os: String, status: String) = "$os · $status"
    override val devicePlatformAndroid = "Android"
    override val devicePlatformIos = "iPhone/iPad"
    override val devicePlatformWindows = "Windows"
    override val devicePlatformMacos = "macOS"
    override val devicePlatformLinux = "Linux"
    /**
     * The fallback label says the device has not connected instead of naming a platform.
     */
    override val devicePlatformUnknown = "Не подключалось"
    override val devicesRevoke = "Отвязать"
    override val devicesSoloNote = "Добавьте устройство по коду в клиенте с экрана входа — после подключения оно появится здесь."
    override val devicesEmpty = "Привязанных устройств пока нет."
    /**
     * Two revoke dialogs: one for another device, one for the current device, which adds a hint
     * and an acknowledgement button.
     */
    override fun devicesRevokeTitle(name: String) = "Отвязать $name?"
    override val devicesRevokeText = "Необратимо: это устройство должно будет снова зарегистрироваться по коду."
    override val devicesRevokeConfirm = "Отвязать"
    override val devicesRevokeCurrentTitle = "Отвязать это устройство?"
    override val devicesRevokeCurrentText = "Вы выйдете из системы, и этому клиенту придётся войти заново."
    override val devicesRevokeCurrentHint = "Вы сделали это, не прикоснувшись к телефону?"
    override val devicesRevokeCurrentOk = "Понял"
    override val devicesBuySlotPlus = "+"
    /**
     * total is the count after purchase and is shown as passed; the function does not add 1
     * itself.
     */
    override fun devicesBuySlotCaption(total: Int) = "+1 устройство — станет $total"
    override val devicesBuySlotNeedsSubscription = "Докупать слот можно только с активной подпиской"
    /**
     * date is inserted into the first of two joined literals; the text says a slot is priced for
     * the remaining term and does not carry over after renewal.
     */
    override fun devicesSlotFooter(date: String) =
        "Слот действует до конца подписки — $date — и стоит только за её остаток. " +
            "На новый период он не переносится: после продления слот докупается заново."

    // ─── Slot purchase ───────────────────────────────────────────────────

    override val slotTitle = "Докупить слот"
    /**
     * Slot purchase screen labels for loading, quantity, quantity note and total.
     */
    override val slotLoading = "Считаем стоимость…"
    override val slotQuantityLabel = "Количество"
    override val slotQuantityNote = "Один слот — одно дополнительное устройство"
    override val slotTotal = "Итого"
    /**
     * Argument order is price then monthly: slotWhyTitle("120 ₽", "300 ₽") reads «Почему 120 ₽, а
     * не 300 ₽».
     */
    override fun slotWhyTitle(price: String, monthly: String) = "Почему $price, а не $monthly"
    /**
     * slotWhyText, slotFormula and slotRepriceNote together explain the slot price.
     * slotFormula("300 ₽", 12) renders «300 ₽ × 12 … ÷ 30» with the day form from plural; it only
     * shows the formula and does no arithmetic.
     */
    override fun slotWhyText(monthly: String) =
        "$monthly — цена за месяц. Слот докупается до конца подписки, поэтому платите только за её остаток."
    // Monthly price prorated over the days left in the subscription.
    override fun slotFormula(monthly: String, days: Int) =
        "$monthly × $days ${plural(days, "день", "дня", "дней")} ÷ 30"
    override val slotRepriceNote = "Цена пересчитывается каждый день: чем ближе конец подписки, тем дешевле слот"
    /**
     * Argument order is after then now, the reverse of reading order in the call, so
     * slotBenefitAllowance(5, 4) reads «станет 5 вместо 4».
     */
    override fun slotBenefitAllowance(after: Int, now: Int) =
        "Одновременных подключений станет $after вместо $now"
    override fun slotBenefitExpiry(date: String) =
        "Слот действует до $date — до конца текущей подписки. На новый период не переносится"
    /**
     * slotPayCard and slotPaySbp append price after « · », matching payWithAmount.
     */
    override fun slotPayCard(price: String) = "Оплатить картой · $price"
    override fun slotPaySbp(price: String) = "Оплатить через СБП · $price"


    // Russian UI strings and the helpers that build messages from counts, prices and names.
    // App / tray
    val loading = "Загрузка…"
    /**
     * loading, trayShow and the gate values below carry no override, so they are not part of
     * Strings and are reachable only through RuStrings.
     */
    val trayShow = "Показать AlriNor"

    // Gate
    val gateChecking = "Проверяем доступность сервиса…"
    /**
     * Gate screen texts for a failed check, its retry, and an invalid or expired link with a
     * sign-in action.
     */
    val gateErrorTitle = "Не удалось подключиться"
    val gateRetry = "Повторить"
    val gateBadTokenTitle = "Ссылка недействительна"
    val gateBadTokenText = "В приложение вставлена ссылка, которой больше нет, или код просрочен. Это значит: вы ещё не входили или кончилась подписка."
    val gateBadTokenLogin = "Войти через сайт"

    /**
     * These three getters have no backing field and no override: each access reads the nested
     * Companion, whose values are set once when it is first used.
     */
    val slotStatus: String get() = Companion.slotStatus
    val slotReopenPay: String get() = Companion.slotReopenPay
    val slotStay: String get() = Companion.slotStay
    /**
     * Overriding getters like this one meet the Strings contract by forwarding to the nested
     * Companion, while formatted texts that take arguments stay as functions here.
     */
    override val slotPayBot: String get() = Companion.slotPayBot
    override val slotPriceChangedTitle: String get() = Companion.slotPriceChangedTitle
    /**
     * Argument order is now then was, matching «$now вместо $was»; swapping them inverts the
     * message.
     */
    override fun slotPriceChangedText(now: String, was: String) = "Пока экран был открыт, подписка стала длиннее, и слот на её остаток стоит дороже: $now вместо $was."
    /**
     * days is the remaining term on which the new price is based, with its noun form from plural.
     */
    override fun slotPriceChangedDays(days: Int) = "Цена считается за остаток подписки — сейчас это $days ${plural(days, "день", "дня", "дней")}."
    override fun slotPriceChangedConfirm(price: String) = "Оплатить $price"
    override val slotMinTitle: String get() = Companion.slotMinTitle
    /**
     * slotMinText explains that the prorated price falls below the payment system's minimum;
     * slotMinResult then shows both amounts joined by « · минимум ».
     */
    override fun slotMinText(days: Int, price: String) = "Подписка заканчивается через $days ${plural(days, "день", "дня", "дней")}, и слот на этот остаток стоил бы $price — меньше минимального платежа, который принимает платёжная система."
    override fun slotMinResult(price: String, min: String) = "$price · минимум $min"
    override val slotMinWait: String get() = Companion.slotMinWait

    // Body
    override val slotOptions: String get() = Companion.slotOptions
    /**
     * Option cards on the slot status screen: disconnect a device, or buy for the remaining term.
     */
    override val slotOptionDisconnectTitle: String get() = Companion.slotOptionDisconnectTitle
    override val slotOptionDisconnectText: String get() = Companion.slotOptionDisconnectText
    override val slotOptionRenewTitle: String get() = Companion.slotOptionRenewTitle
    override val slotOptionRenewText: String get() = Companion.slotOptionRenewText
    override val slotOptionRenewCta: String get() = Companion.slotOptionRenewCta
    /**
     * Texts for a user without a subscription, ending with a call to subscribe and a footer.
     */
    override val slotNosubTitle: String get() = Companion.slotNosubTitle
    override val slotNosubText: String get() = Companion.slotNosubText
    override val slotNosubFree: String get() = Companion.slotNosubFree
    override val slotNosubCta: String get() = Companion.slotNosubCta
    override val slotNosubFooter: String get() = Companion.slotNosubFooter
    /**
     * Texts for a user who is not signed in.
     */
    override val slotSigninTitle: String get() = Companion.slotSigninTitle
    override val slotSigninText: String get() = Companion.slotSigninText
    override val slotSigninCta: String get() = Companion.slotSigninCta
    /**
     * Texts for when slot data failed to load.
     */
    override val slotUnavailableTitle: String get() = Companion.slotUnavailableTitle
    override val slotUnavailableText: String get() = Companion.slotUnavailableText

    // Settings — connection
    override val connectionSection: String get() = Companion.connectionSection
    /**
     * Settings toggles with hints; autoConnectFreeHint replaces the hint when the feature needs
     * Premium.
     */
    override val appSection: String get() = Companion.appSection
    override val autoConnect: String get() = Companion.autoConnect
    override val autoConnectHint: String get() = Companion.autoConnectHint
    override val autoConnectFreeHint: String get() = Companion.autoConnectFreeHint
    override val launchAtLogin: String get() = Companion.launchAtLogin
    override val launchAtLoginHint: String get() = Companion.launchAtLoginHint
    override val serviceInstallFailedTitle: String get() = Companion.serviceInstallFailedTitle
    /**
     * command is placed after a blank line so it stands alone in the dialog; copyCommand labels
     * the button for copying it.
     */
    override fun serviceInstallFailedText(command: String) = "Без неё подключиться не получится. Система не дала прав администратора: пароль не принят или окно пароля не появилось. Установите службу из терминала и запустите приложение снова:\n\n$command"
    override val copyCommand: String get() = Companion.copyCommand
    /**
     * Connection notifications: notifyConnectedTo adds the country, and
     * notifyDisconnectedBodyBlocked is the variant saying the internet stays blocked until
     * reconnect.
     */
    override val notifyConnectedTitle: String get() = Companion.notifyConnectedTitle
    override val notifyConnectedBody: String get() = Companion.notifyConnectedBody
    override fun notifyConnectedTo(country: String) = "Соединение установлено — $country"
    override val notifyDisconnectedTitle: String get() = Companion.notifyDisconnectedTitle
    override val notifyDisconnectedBody: String get() = Companion.notifyDisconnectedBody
    override val notifyDisconnectedBodyBlocked: String get() = Companion.notifyDisconnectedBodyBlocked
    override val localNetwork: String get() = Companion.localNetwork
    override val localNetworkHint: String get() = Companion.localNetworkHint
    /**
     * Local network bypass and kill switch toggles, each with a one-line hint.
     */
    override val killSwitch: String get() = Companion.killSwitch
    override val killSwitchHint: String get() = Companion.killSwitchHint
    override val crashReports: String get() = Companion.crashReports
    override val crashReportsHint: String get() = Companion.crashReportsHint
    override val autoUpdate: String get() = Companion.autoUpdate
    override val autoUpdateHint: String get() = Companion.autoUpdateHint

    // Settings — update notification
    override fun notifyUpdatedTitle(version: String) = "AlriNor обновлён до $version"
    /**
     * notifyUpdatedTitle inserts version as given; the body is a fixed restart prompt.
     */
    override val notifyUpdatedBody: String get() = Companion.notifyUpdatedBody

    // Settings — selective routing
    override val domainsTitle: String get() = Companion.domainsTitle
    override val domainsOff: String get() = Companion.domainsOff
    /**
     * domainsCount avoids plural agreement by using a fixed genitive after a colon, so it reads
     * «Доменов: 3» for any count.
     */
    override fun domainsCount(count: Int) = "Доменов: $count"
    override val domainsHint: String get() = Companion.domainsHint
    override val domainsInputHint: String get() = Companion.domainsInputHint
    override val domainsAdd: String get() = Companion.domainsAdd
    override val domainsEmpty: String get() = Companion.domainsEmpty
    override val domainsSectionList: String get() = Companion.domainsSectionList
    /**
     * domainsLimit uses the same fixed form; max is inserted as given.
     */
    override fun domainsLimit(max: Int) = "Не больше $max доменов"
    /**
     * An exhaustive when expression over the five DomainRuleError values with no else, so a new
     * value fails to compile until a text is added.
     */
    override fun domainRuleError(error: DomainRuleError) = when (error) {
        DomainRuleError.EMPTY -> "Введите домен"
        DomainRuleError.IP_ADDRESS -> "Введите имя, а не IP-адрес"
        DomainRuleError.NOT_A_HOSTNAME -> "Это не похоже на доменное имя"
        DomainRuleError.TOO_LONG -> "Слишком длинное имя"
        DomainRuleError.LIMIT_REACHED -> "Список заполнен — сначала удалите лишнее"
    }
    /**
     * Note that selective routing is applied in WireGuard mode but not when AmneziaWG sets up the
     * connection.
     */
    override val domainsNoteAwg: String get() = Companion.domainsNoteAwg

    // Settings — promo
    override val promoCode: String get() = Companion.promoCode
    /**
     * Two hint and body pairs: one for users without Premium, one explaining which plans a code
     * applies to once Premium is active.
     */
    override val promoCodeHint: String get() = Companion.promoCodeHint
    override val promoCodeHintPremium: String get() = Companion.promoCodeHintPremium
    override val promoCodeBody: String get() = Companion.promoCodeBody
    override val promoCodeBodyPremium: String get() = Companion.promoCodeBodyPremium
    override val promoCodeApply: String get() = Companion.promoCodeApply
    override val promoCodeApplied: String get() = Companion.promoCodeApplied
    override val promoCodeClaimHint: String get() = Companion.promoCodeClaimHint
    /**
     * promoCodeClaimHintApplied inserts the entered code; promoCodeClaimHint is the wording
     * without a code.
     */
    override fun promoCodeClaimHintApplied(code: String) = "Код $code применится при оформлении Premium."

    // Settings — report problem
    override val reportProblem: String get() = Companion.reportProblem
    /**
     * Report-a-problem hint and progress, success and empty-input texts.
     */
    override val reportProblemHint: String get() = Companion.reportProblemHint
    override val reportProblemSending: String get() = Companion.reportProblemSending
    override val reportProblemSent: String get() = Companion.reportProblemSent
    /**
     * path is placed in the sentence as given; the text tells the user the path is already on the
     * clipboard.
     */
    override fun reportProblemMailFallback(path: String) = "Напрямую не отправилось. Открыли письмо в поддержку и папку с журналом — приложите к письму файл $path (путь скопирован в буфер)."
    override val reportProblemEmpty: String get() = Companion.reportProblemEmpty

    /**
     * A nested object named Companion but declared without the companion keyword; being private,
     * only RuStrings can read it, and its values are set once on first access.
     */
    private object Companion {
        // Paywall — status screen
        val slotStatus: String = "Сейчас к вам добавлена группа устройств. Чтобы новые устройства попали в список нужной страны, переподключитесь после обновления."
        /**
         * Read through the non-override getters slotReopenPay and slotStay above.
         */
        val slotReopenPay: String = "Теперь в группе устройств другая страна."
        val slotStay: String = "Оставить как есть"
        /**
         * Read through the overriding slotPayBot getter, which is part of the Strings contract.
         */
        val slotPayBot: String = "Перейти к оплате"

        // Paywall — price changed since the screen was opened
        val slotPriceChangedTitle: String = "Цена изменилась"

        // Paywall — price would be below the minimum the payment system accepts
        val slotMinTitle: String = "Слот сейчас недоступен"
        /**
         * Completes the minimum-price case with slotMinTitle and the slotMinText function outside
         * this object.
         */
        val slotMinWait: String = "Подождать"

        // Status screen — body
        val slotOptions: String = "Что можно сделать"

        /**
         * Title and text for the disconnect option on the slot status screen.
         */
        val slotOptionDisconnectTitle: String = "Отключить устройство"
        val slotOptionDisconnectText: String = "Этот телефон возьмёт другое свободное устройство из любого слота и получит на него конфиг."

        /**
         * Title, text and button for the remaining-term purchase option.
         */
        val slotOptionRenewTitle: String = "Купить другой слот на оставшийся срок подписки"
        val slotOptionRenewText: String = "На те же 4 устройства — не целиком, а только за остаток срока подписки. Сейчас это получается дешевле."
        val slotOptionRenewCta: String = "Пока так оставить"

        // Status screen — no subscription
        val slotNosubTitle: String = "Нет подписки"
        /**
         * Body, free-tier note, call to action and footer for the no-subscription case.
         */
        val slotNosubText: String = "Дополнительный слот доступен только с подпиской."
        val slotNosubFree: String = "На бесплатном тарифе доступно одно устройство."
        val slotNosubCta: String = "Оформить подписку"
        val slotNosubFooter: String = "Подписку можно отменить в любой момент."

        // Status screen — not signed in
        val slotSigninTitle: String = "Войдите в аккаунт"
        /**
         * Text and button for the signed-out case.
         */
        val slotSigninText: String = "Чтобы управлять устройствами, войдите в аккаунт."
        val slotSigninCta: String = "Войти"

        // Status screen — fetch failed
        val slotUnavailableTitle: String = "Не удалось загрузить данные"
        /**
         * Body for the failed-fetch case.
         */
        val slotUnavailableText: String = "Проверьте подключение к интернету и попробуйте ещё раз."

        // Settings — sections, startup and service install
        val connectionSection: String = "Подключение"
        /**
         * Section headers and startup toggles, then the service install title; its body is the
         * serviceInstallFailedText function because it needs the command.
         */
        val appSection: String = "Приложение"
        val autoConnect: String = "Автоподключение"
        val autoConnectHint: String = "Подключаться к VPN при запуске приложения"
        val autoConnectFreeHint: String = "Доступно с подпиской Premium"
        val launchAtLogin: String = "Запускать при входе в систему"
        val launchAtLoginHint: String = "Приложение запустится вместе с системой"
        val serviceInstallFailedTitle: String = "Не удалось установить службу"
        val copyCommand: String = "Скопировать команду"

        // Settings — notifications about the connection
        val notifyConnectedTitle: String = "VPN подключён"
        /**
         * Fixed notification texts; notifyConnectedTo outside this object adds the country
         * variant.
         */
        val notifyConnectedBody: String = "Соединение установлено"
        val notifyDisconnectedTitle: String = "VPN отключён"
        val notifyDisconnectedBody: String = "Соединение разорвано"
        val notifyDisconnectedBodyBlocked: String = "Соединение разорвано. Интернет заблокирован до переподключения."

        // Settings — local network access and kill switch
        val localNetwork: String = "Принтеры и локальная сеть"
        /**
         * Local network bypass and kill switch texts, each a title and hint pair.
         */
        val localNetworkHint: String = "Принтер, NAS или Chromecast в локальной сети оставить с прямым подключением, минуя VPN"
        val killSwitch: String = "Блокировать сеть вне VPN"
        val killSwitchHint: String = "Интернет не пропускается в обход VPN даже при сбое туннеля"

        // Settings — crash reports
        val crashReports: String = "Отчёты о сбоях"
        /**
         * Crash report toggle hint.
         */
        val crashReportsHint: String = "Отправлять анонимные отчёты о сбоях"

        // Settings — self-update
        val autoUpdate: String = "Автоматическое обновление"
        /**
         * Auto-update hint and the body shown after an update is installed.
         */
        val autoUpdateHint: String = "Программа скачивает новую версию и спросит о перезапуске"
        val notifyUpdatedBody: String = "Обновление установлено. Перезапустите программу, чтобы начать пользоваться новой версией."

        // Settings — domain routing ("selective routing")
        val domainsTitle: String = "Выборочная маршрутизация"
        /**
         * Label shown when the domain list is off, next to domainsCount for the on state.
         */
        val domainsOff: String = "Выключена"
        val domainsHint: String = "Сайты из списка открываются напрямую, мимо VPN — со своего обычного IP-адреса. Это для тех, кто использует VPN на анонимность и не хочет, чтобы домашний банк или налоговая всё время видели иностранный IP."
        /**
         * Example placeholder shown inside the domain input field.
         */
        val domainsInputHint: String = "example.com"
        val domainsAdd: String = "Добавить"
        val domainsEmpty: String = "Список пуст — весь трафик идёт через VPN."
        val domainsSectionList: String = "СПИСОК"
        /**
         * domainsNoteAwg is exposed by the overriding getter near domainRuleError.
         */
        val domainsNoteAwg: String = "Работает в режиме WireGuard. В AmneziaWG выборочная маршрутизация при установлении соединения не используется."

        // Settings — promo
        val promoCode: String = "Промокод"
        /**
         * Promo hints and bodies for users without and with Premium.
         */
        val promoCodeHint: String = "Скидка применится, когда подключите Premium"
        val promoCodeHintPremium: String = "Скидка на продление или не-Premium тарифы"
        val promoCodeBody: String = "Введите промокод, чтобы получить скидку на подписку."
        val promoCodeBodyPremium: String = "Премиальные тарифы (Premium и Premium+) идут по полной цене. Код сработает на продление своей подписки или на тарифы Free и Starter."
        val promoCodeApply: String = "Применить"
        /**
         * Ends with a colon, so the discount value is expected to follow it on screen.
         */
        val promoCodeApplied: String = "Скидка:"
        val promoCodeClaimHint: String = "Код применится при оформлении подписки."

        // Settings — report problem
        val reportProblem: String = "Сообщить о проблеме"
        /**
         * Report form hint and the progress, success and empty-input texts.
         */
        val reportProblemHint: String = "Опишите, что произошло"
        val reportProblemSending: String = "Отправляем…"
        val reportProblemSent: String = "Отправлено. Спасибо!"
        val reportProblemEmpty: String = "Опишите проблему"
    }
}
