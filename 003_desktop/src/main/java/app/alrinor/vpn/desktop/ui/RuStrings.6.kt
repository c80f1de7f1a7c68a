package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.split.DomainRuleError

// Russian UI strings and the helpers that build messages from counts, prices and names.
class RuStrings : Strings {
    // App / tray
    override val loading = "Загрузка…"
    override val trayShow = "Показать AlriNor"
    override val trayExit = "Выйти"

    // Gate
    override val gateChecking = "Проверяем доступность сервиса…"
    override val gateErrorTitle = "Не удалось подключиться"
    override val gateRetry = "Повторить"
    override val gateBadTokenTitle = "Ссылка недействительна"
    override val gateBadTokenText = "В приложение вставлена ссылка, которой больше нет, или код просрочен. Это значит: вы ещё не входили или кончилась подписка."
    override val gateBadTokenLogin = "Войти через сайт"

    /**
     * These overrides have no backing field. Each read returns the single value held in the
     * companion, so a RuStrings instance stores no copies of its own. Fixed texts live in the
     * companion; texts that take arguments are functions on the class.
     */
    override val slotStatus: String get() = Companion.slotStatus
    override val slotReopenPay: String get() = Companion.slotReopenPay
    override val slotStay: String get() = Companion.slotStay
    override val slotPayBot: String get() = Companion.slotPayBot
    override val slotPriceChangedTitle: String get() = Companion.slotPriceChangedTitle
    /**
     * Both prices arrive already formatted. The new price comes first and the old one second, so
     * swapping the arguments inverts the message.
     */
    override fun slotPriceChangedText(now: String, was: String) = "Пока экран был открыт, подписка стала длиннее, и слот на её остаток стоит дороже: $now вместо $was."
    /**
     * The word forms go to plural in this order: singular, then the 2–4 form, then the 5+ form.
     * For example, 1 день, 3 дня, 5 дней. Any other text that puts a count before "день" needs the
     * same three forms.
     */
    override fun slotPriceChangedDays(days: Int) = "Цена считается за остаток подписки — сейчас это $days ${plural(days, "день", "дня", "дней")}."
    override fun slotPriceChangedConfirm(price: String) = "Оплатить $price"
    override val slotMinTitle: String get() = Companion.slotMinTitle
    /**
     * Uses the same plural forms as slotPriceChangedDays. Here `days` is the rest of the
     * subscription, and `price` is what a slot for that rest would cost.
     */
    override fun slotMinText(days: Int, price: String) = "Подписка заканчивается через $days ${plural(days, "день", "дня", "дней")}, и слот на этот остаток стоил бы $price — меньше минимального платежа, который принимает платёжная система."
    /**
     * Joins the two amounts with a middle dot, e.g. "49 ₽ · минимум 60 ₽". Both values are
     * formatted by the caller.
     */
    override fun slotMinResult(price: String, min: String) = "$price · минимум $min"
    override val slotMinWait: String get() = Companion.slotMinWait

    // Body
    override val slotOptions: String get() = Companion.slotOptions
    override val slotOptionDisconnectTitle: String get() = Companion.slotOptionDisconnectTitle
    override val slotOptionDisconnectText: String get() = Companion.slotOptionDisconnectText
    override val slotOptionRenewTitle: String get() = Companion.slotOptionRenewTitle
    override val slotOptionRenewText: String get() = Companion.slotOptionRenewText
    override val slotOptionRenewCta: String get() = Companion.slotOptionRenewCta
    override val slotNosubTitle: String get() = Companion.slotNosubTitle
    override val slotNosubText: String get() = Companion.slotNosubText
    override val slotNosubFree: String get() = Companion.slotNosubFree
    override val slotNosubCta: String get() = Companion.slotNosubCta
    override val slotNosubFooter: String get() = Companion.slotNosubFooter
    override val slotSigninTitle: String get() = Companion.slotSigninTitle
    override val slotSigninText: String get() = Companion.slotSigninText
    override val slotSigninCta: String get() = Companion.slotSigninCta
    override val slotUnavailableTitle: String get() = Companion.slotUnavailableTitle
    override val slotUnavailableText: String get() = Companion.slotUnavailableText

    // Settings — connection
    override val connectionSection: String get() = Companion.connectionSection
    override val appSection: String get() = Companion.appSection
    override val autoConnect: String get() = Companion.autoConnect
    override val autoConnectHint: String get() = Companion.autoConnectHint
    override val autoConnectFreeHint: String get() = Companion.autoConnectFreeHint
    override val launchAtLogin: String get() = Companion.launchAtLogin
    override val launchAtLoginHint: String get() = Companion.launchAtLoginHint
    override val serviceInstallFailedTitle: String get() = Companion.serviceInstallFailedTitle
    /**
     * The text opens with "Без неё", which refers to the service named in
     * serviceInstallFailedTitle, so it only reads right under that title. The command sits after a
     * blank line to stand apart from the prose, and copyCommand labels the button that copies it.
     */
    override fun serviceInstallFailedText(command: String) = "Без неё подключиться не получится. Система не дала прав администратора: пароль не принят или окно пароля не появилось. Установите службу из терминала и запустите приложение снова:\n\n$command"
    override val copyCommand: String get() = Companion.copyCommand
    override val notifyConnectedTitle: String get() = Companion.notifyConnectedTitle
    override val notifyConnectedBody: String get() = Companion.notifyConnectedBody
    /**
     * This is the notifyConnectedBody text with the country added after a dash. It is used when a
     * country name is known.
     */
    override fun notifyConnectedTo(country: String) = "Соединение установлено — $country"
    override val notifyDisconnectedTitle: String get() = Companion.notifyDisconnectedTitle
    override val notifyDisconnectedBody: String get() = Companion.notifyDisconnectedBody
    override val notifyDisconnectedBodyBlocked: String get() = Companion.notifyDisconnectedBodyBlocked
    override val localNetwork: String get() = Companion.localNetwork
    override val localNetworkHint: String get() = Companion.localNetworkHint
    override val killSwitch: String get() = Companion.killSwitch
    override val killSwitchHint: String get() = Companion.killSwitchHint
    override val crashReports: String get() = Companion.crashReports
    override val crashReportsHint: String get() = Companion.crashReportsHint
    override val autoUpdate: String get() = Companion.autoUpdate
    override val autoUpdateHint: String get() = Companion.autoUpdateHint

    // Settings — update notification
    override fun notifyUpdatedTitle(version: String) = "AlriNor обновлён до $version"
    override val notifyUpdatedBody: String get() = Companion.notifyUpdatedBody

    // Settings — selective routing
    override val domainsTitle: String get() = Companion.domainsTitle
    override val domainsOff: String get() = Companion.domainsOff
    /**
     * The label comes before the number, so the single "доменов" form reads correctly for any
     * count and no plural call is needed.
     */
    override fun domainsCount(count: Int) = "Доменов: $count"
    override val domainsHint: String get() = Companion.domainsHint
    override val domainsInputHint: String get() = Companion.domainsInputHint
    override val domainsAdd: String get() = Companion.domainsAdd
    override val domainsEmpty: String get() = Companion.domainsEmpty
    override val domainsSectionList: String get() = Companion.domainsSectionList
    override fun domainsLimit(max: Int) = "Не больше $max доменов"
    /**
     * This `when` is an expression with no else branch, so it must cover every DomainRuleError.
     * Adding a constant to the enum stops this from compiling until a message is added here.
     */
    override fun domainRuleError(error: DomainRuleError) = when (error) {
        DomainRuleError.EMPTY -> "Введите домен"
        DomainRuleError.IP_ADDRESS -> "Введите имя, а не IP-адрес"
        DomainRuleError.NOT_A_HOSTNAME -> "Это не похоже на доменное имя"
        DomainRuleError.TOO_LONG -> "Слишком длинное имя"
        // This is the per-entry error shown once the list is full. domainsLimit states the maximum
        // itself.
        DomainRuleError.LIMIT_REACHED -> "Список заполнен — сначала удалите лишнее"
    }
    override val domainsNoteAwg: String get() = Companion.domainsNoteAwg

    // Settings — promo
    override val promoCode: String get() = Companion.promoCode
    override val promoCodeHint: String get() = Companion.promoCodeHint
    override val promoCodeHintPremium: String get() = Companion.promoCodeHintPremium
    override val promoCodeBody: String get() = Companion.promoCodeBody
    override val promoCodeBodyPremium: String get() = Companion.promoCodeBodyPremium
    override val promoCodeApply: String get() = Companion.promoCodeApply
    override val promoCodeApplied: String get() = Companion.promoCodeApplied
    override val promoCodeClaimHint: String get() = Companion.promoCodeClaimHint
    /**
     * This is the variant of promoCodeClaimHint used once a code is entered. It names the code and
     * ties it to Premium instead of any subscription.
     */
    override fun promoCodeClaimHintApplied(code: String) = "Код $code применится при оформлении Premium."

    // Settings — report problem
    override val reportProblem: String get() = Companion.reportProblem
    override val reportProblemHint: String get() = Companion.reportProblemHint
    override val reportProblemSending: String get() = Companion.reportProblemSending
    override val reportProblemSent: String get() = Companion.reportProblemSent
    /**
     * The text tells the user the mail draft and the log folder were opened and that `path` is
     * already on the clipboard. Show it only after those steps have been done.
     */
    override fun reportProblemMailFallback(path: String) = "Напрямую не отправилось. Открыли письмо в поддержку и папку с журналом — приложите к письму файл $path (путь скопирован в буфер)."
    override val reportProblemEmpty: String get() = Companion.reportProblemEmpty

    /**
     * Private, so these values are reachable only through the RuStrings overrides above. Each is
     * created once, when the companion is first used.
     */
    private companion object {
        // Paywall — status screen
        val slotStatus: String = "Сейчас к вам добавлена группа устройств. Чтобы новые устройства попали в список нужной страны, переподключитесь после обновления."
        val slotReopenPay: String = "Теперь в группе устройств другая страна."
        val slotStay: String = "Оставить как есть"
        val slotPayBot: String = "Перейти к оплате"

        // Paywall — price changed since the screen was opened
        val slotPriceChangedTitle: String = "Цена изменилась"

        // Paywall — price would be below the minimum the payment system accepts
        val slotMinTitle: String = "Слот сейчас недоступен"
        val slotMinWait: String = "Подождать"

        // Status screen — body
        val slotOptions: String = "Что можно сделать"

        val slotOptionDisconnectTitle: String = "Отключить устройство"
        val slotOptionDisconnectText: String = "Этот телефон возьмёт другое свободное устройство из любого слота и получит на него конфиг."

        val slotOptionRenewTitle: String = "Купить другой слот на оставшийся срок подписки"
        /**
         * The device count is written into the text rather than passed in. It has to be edited by
         * hand if the slot size ever differs.
         */
        val slotOptionRenewText: String = "На те же 4 устройства — не целиком, а только за остаток срока подписки. Сейчас это получается дешевле."
        val slotOptionRenewCta: String = "Пока так оставить"

        // Status screen — no subscription
        val slotNosubTitle: String = "Нет подписки"
        val slotNosubText: String = "Дополнительный слот доступен только с подпиской."
        val slotNosubFree: String = "На бесплатном тарифе доступно одно устройство."
        val slotNosubCta: String = "Оформить подписку"
        val slotNosubFooter: String = "Подписку можно отменить в любой момент."

        // Status screen — not signed in
        val slotSigninTitle: String = "Войдите в аккаунт"
        val slotSigninText: String = "Чтобы управлять устройствами, войдите в аккаунт."
        val slotSigninCta: String = "Войти"

        // Status screen — fetch failed
        val slotUnavailableTitle: String = "Не удалось загрузить данные"
        val slotUnavailableText: String = "Проверьте подключение к интернету и попробуйте ещё раз."

        // Settings — sections, startup and service install
        val connectionSection: String = "Подключение"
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
        val notifyConnectedBody: String = "Соединение установлено"
        val notifyDisconnectedTitle: String = "VPN отключён"
        val notifyDisconnectedBody: String = "Соединение разорвано"
        val notifyDisconnectedBodyBlocked: String = "Соединение разорвано. Интернет заблокирован до переподключения."

        // Settings — local network access and kill switch
        val localNetwork: String = "Принтеры и локальная сеть"
        val localNetworkHint: String = "Принтер, NAS или Chromecast в локальной сети оставить с прямым подключением, минуя VPN"
        val killSwitch: String = "Блокировать сеть вне VPN"
        val killSwitchHint: String = "Интернет не пропускается в обход VPN даже при сбое туннеля"

        // Settings — crash reports
        val crashReports: String = "Отчёты о сбоях"
        val crashReportsHint: String = "Отправлять анонимные отчёты о сбоях"

        // Settings — self-update
        val autoUpdate: String = "Автоматическое обновление"
        val autoUpdateHint: String = "Программа скачивает новую версию и спросит о перезапуске"
        val notifyUpdatedBody: String = "Обновление установлено. Перезапустите программу, чтобы начать пользоваться новой версией."

        // Settings — domain routing ("selective routing")
        val domainsTitle: String = "Выборочная маршрутизация"
        val domainsOff: String = "Выключена"
        val domainsHint: String = "Сайты из списка открываются напрямую, мимо VPN — со своего обычного IP-адреса. Это для тех, кто использует VPN на анонимность и не хочет, чтобы домашний банк или налоговая всё время видели иностранный IP."
        /**
         * This is a placeholder showing the expected input shape, a bare host name with no scheme
         * or path. It stays untranslated on purpose.
         */
        val domainsInputHint: String = "example.com"
        val domainsAdd: String = "Добавить"
        val domainsEmpty: String = "Список пуст — весь трафик идёт через VPN."
        /**
         * Written in capitals here, so the header shows in upper case unless the UI changes its
         * case.
         */
        val domainsSectionList: String = "СПИСОК"
        /**
         * Pairs with domainsHint. It states that the domain list has an effect only in WireGuard
         * mode and is not used when connecting with AmneziaWG.
         */
        val domainsNoteAwg: String = "Работает в режиме WireGuard. В AmneziaWG выборочная маршрутизация при установлении соединения не используется."

        // Settings — promo
        val promoCode: String = "Промокод"
        val promoCodeHint: String = "Скидка применится, когда подключите Premium"
        val promoCodeHintPremium: String = "Скидка на продление или не-Premium тарифы"
        val promoCodeBody: String = "Введите промокод, чтобы получить скидку на подписку."
        val promoCodeBodyPremium: String = "Премиальные тарифы (Premium и Premium+) идут по полной цене. Код сработает на продление своей подписки или на тарифы Free и Starter."
        val promoCodeApply: String = "Применить"
        val promoCodeApplied: String = "Скидка:"
        val promoCodeClaimHint: String = "Код применится при оформлении подписки."

        // Settings — report problem
        val reportProblem: String = "Сообщить о проблеме"
        val reportProblemHint: String = "Опишите, что произошло"
        val reportProblemSending: String = "Отправляем…"
        val reportProblemSent: String = "Отправлено. Спасибо!"
        val reportProblemEmpty: String = "Опишите проблему"
    }
}
