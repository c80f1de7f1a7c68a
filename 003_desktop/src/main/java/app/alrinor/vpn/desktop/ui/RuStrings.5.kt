package app.alrinor.vpn.desktop.ui

/**
 * Russian subscription, trial, device and slot texts: the constant strings
 * and the formatted messages built around them.
 */
object RuStrings : Strings {

    // ─── Subscription status ─────────────────────────────────────────────

    override val subscriptionBenefitAds = "Без рекламы в приложении"
    /**
     * All three forms are genitive because "До" governs the genitive case. The first form covers
     * "До 1 устройства".
     */
    override fun subscriptionBenefitDevices(count: Int) =
        "До $count ${plural(count, "устройства", "устройств", "устройств")} одновременно"
    override val subscriptionBenefitXray = "Надёжный протокол Xray Reality"
    override val subscriptionBenefitAppleLink = "Используйте с Apple-устройствами через универсальную ссылку"
    override val subscriptionSeePlans = "Посмотреть тарифы"
    override val subscriptionRenewCta = "Продлить подписку"
    /**
     * `date` is inserted verbatim, so the caller owns its format and locale. The free-tier terms
     * are fixed in the text.
     */
    override fun subscriptionExpiringNote(date: String) =
        "После $date останется бесплатный тир: 60 минут за просмотр рекламы и одно подключение. " +
            "Докупленный слот закончится вместе с периодом."
    override val subscriptionTrialUpgradeTitle = "Не дайте классическому тиру закончиться"
    override val subscriptionTrialUpgradeBody = "Чтобы пробный тир не продлевался автоматически, включён " +
        "автоплатёж — из Telegram-бота или здесь. В приложении подключим бота и сабмит-панель."
    /**
     * `price` is followed by "/мес", so it must not already include a period.
     */
    override fun subscriptionTrialUpgradeBodyPrice(price: String) =
        "Пробный период не продлевается — его продолжает подписка. Тарифы от $price/мес"

    // ─── Trial status ────────────────────────────────────────────────────

    override val trialStatusTitle = "Мой пробный период"
    override val trialNote = "Клиент открыт, будто не в России. В 60-минутном тирнет-редиме в приложении появится " +
        "обратный отсчёт. Крестик убирает часы с поверхности."
    override val trialNoteSignIn = "Войдите и получите 2 дня — счётчик подключится сам"
    override val grantNote = "Получите 2 дня с диспетчером трафика: клиент откроется, а в окне появятся 60-минутные тирнет-часы."
    /**
     * The verb agrees with the number separately from the noun: singular "остался" only when the
     * last digit is 1 and the last two digits are not 11. For example, 21 gives "остался 21 день"
     * and 11 gives "осталось 11 дней".
     */
    override fun daysLeft(days: Int) =
        "${if (days % 10 == 1 && days % 100 != 11) "остался" else "осталось"} " +
            "$days ${plural(days, "день", "дня", "дней")}"

    // ─── Device slot reminder ────────────────────────────────────────────

    override val devicesCardTitle = "Устройства"
    /**
     * Unlike `devicesBreakdownExtra`, the word "докуплено" stays fixed whatever the value of
     * `extra`.
     */
    override fun devicesBreakdown(plan: Int, extra: Int) = "$plan по плану + $extra докуплено"
    override val devicesManage = "Управлять"
    override val devicesBuySlot = "Докупить слот"
    override val referralRowBody = "2 недели бесплатно за каждого друга"
    override fun referralRowBodyAmount(you: String, friend: String) =
        "$you вам и $friend другу — с его первой оплаты"
    override val manageInBot = "Управляем из бота"

    // ─── Device manager ──────────────────────────────────────────────────

    override val devicesTitle = "Ваши устройства"
    override val devicesLoading = "Проверяем устройства…"
    override val retry = "Повторить"
    /**
     * The participle agrees with `active`, the occupied count, not with `max`. So 2 of 5 reads "2
     * из 5 заняты".
     */
    override fun devicesCounter(active: Int, max: Int) =
        "$active из $max ${plural(active, "занято", "заняты", "занято")}"
    override fun devicesBreakdownPlan(plan: Int) = "$plan по плану"
    /**
     * Only `extra` is inflected, because the participle follows it directly. "по плану" needs no
     * agreement with `plan`.
     */
    override fun devicesBreakdownExtra(plan: Int, extra: Int) =
        "$plan по плану + $extra ${plural(extra, "докуплен", "докуплено", "докуплено")}"
    override val devicesMeterNote = "устройства по подписке"
    /** Note under the meter when the user has bought extra slots. */
    override val devicesMeterNoteExtra = "по подписке + докупленное"
    override fun devicesFreeNote(free: Int) =
        "Свободно $free ${plural(free, "подключение", "подключения", "подключений")} — " +
            "можно войти в тот же аккаунт на планшете или ноутбуке."
    override val devicesLagHintLong = "Если слот заняло устройство, которым больше не пользуетесь, освободите его ниже."
    override val devicesSectionList = "СПИСОК УСТРОЙСТВ"
    override val devicesCurrent = "ЭТО"
    override val devicesConnectedNow = "на связи сейчас"
    override fun devicesLastSeen(date: String) = "был на связи $date"
    override fun devicesLine(os: String, status: String) = "$os · $status"
    override val devicePlatformAndroid = "Android"
    override val devicePlatformIos = "iPhone/iPad"
    override val devicePlatformWindows = "Windows"
    override val devicePlatformMacos = "macOS"
    override val devicePlatformLinux = "Linux"
    override val devicePlatformUnknown = "Не подключалось"
    override val devicesRevoke = "Отвязать"
    override val devicesSoloNote = "Добавьте устройство по коду в клиенте с экрана входа — после подключения оно появится здесь."
    override val devicesEmpty = "Привязанных устройств пока нет."
    override fun devicesRevokeTitle(name: String) = "Отвязать $name?"
    override val devicesRevokeText = "Необратимо: это устройство должно будет снова зарегистрироваться по коду."
    /**
     * This has the same text as `devicesRevoke` but a separate key, so the dialog button and the
     * list action can diverge.
     */
    override val devicesRevokeConfirm = "Отвязать"
    override val devicesRevokeCurrentTitle = "Отвязать это устройство?"
    override val devicesRevokeCurrentText = "Вы выйдете из системы, и этому клиенту придётся войти заново."
    override val devicesRevokeCurrentHint = "Вы сделали это, не прикоснувшись к телефону?"
    override val devicesRevokeCurrentOk = "Понял"
    override val devicesBuySlotPlus = "+"
    /**
     * `total` is shown as-is, with nothing added here. The caller passes the count after the
     * purchase, so 3 devices become 4.
     */
    override fun devicesBuySlotCaption(total: Int) = "+1 устройство — станет $total"
    override val devicesBuySlotNeedsSubscription = "Докупать слот можно только с активной подпиской"
    override fun devicesSlotFooter(date: String) =
        "Слот действует до конца подписки — $date — и стоит только за её остаток. " +
            "На новый период он не переносится: после продления слот докупается заново."

    // ─── Slot purchase ───────────────────────────────────────────────────

    override val slotTitle = "Докупить слот"
    override val slotLoading = "Считаем стоимость…"
    override val slotQuantityLabel = "Количество"
    override val slotQuantityNote = "Один слот — одно дополнительное устройство"
    override val slotTotal = "Итого"
    /**
     * Both prices arrive already formatted, and no currency or period is added here. `price` is
     * the prorated amount and `monthly` is the full monthly rate.
     */
    override fun slotWhyTitle(price: String, monthly: String) = "Почему $price, а не $monthly"
    override fun slotWhyText(monthly: String) =
        "$monthly — цена за месяц. Слот докупается до конца подписки, поэтому платите только за её остаток."
    // Monthly price prorated over the days left in the subscription.
    override fun slotFormula(monthly: String, days: Int) =
        "$monthly × $days ${plural(days, "день", "дня", "дней")} ÷ 30"
    override val slotRepriceNote = "Цена пересчитывается каждый день: чем ближе конец подписки, тем дешевле слот"
    override fun slotBenefitAllowance(after: Int, now: Int) =
        "Одновременных подключений станет $after вместо $now"
    override fun slotBenefitExpiry(date: String) =
        "Слот действует до $date — до конца текущей подписки. На новый период не переносится"
    override fun slotPayCard(price: String) = "Оплатить картой · $price"
    override fun slotPaySbp(price: String) = "Оплатить через СБП · $price"

}
