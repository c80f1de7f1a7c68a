package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.ErrorKey

/**
 * Both `when` blocks cover every enum constant without an `else`, so adding an ErrorKey or
 * AuthError constant will not compile until a string is added here.
 */
internal object RuStrings : Strings {
    // Errors
    override fun error(key: ErrorKey, arg: String?): String = when (key) {
        // The 03:00 Moscow reset time is literal text, not formatted from a clock or time zone, so
        // it has to be edited by hand if the schedule changes.
        ErrorKey.DAILY_LIMIT_REACHED -> "Бесплатный гигабайт на сегодня закончился. Новый — в 03:00 по Москве, без ограничений — в Premium."
        ErrorKey.SUBSCRIPTION_EXPIRED -> "Срок подписки истёк"
        ErrorKey.SESSION_EXPIRED -> "Сеанс завершён. Войдите в аккаунт заново"
        ErrorKey.DEVICE_LIMIT -> "Достигнут лимит устройств. Отключите другое устройство или добавьте слот в Telegram-боте"
        ErrorKey.NODE_UNAVAILABLE -> "Сервер временно недоступен"
        // A null or blank arg drops the parenthesised part, so the message never shows empty "()".
        ErrorKey.FOREIGN_VPN_ACTIVE -> if (arg.isNullOrBlank())
            "Другой VPN уже активен — отключите его и попробуйте снова"
        else
            "Другой VPN уже активен ($arg) — отключите его и попробуйте снова"
        // Only this message and FOREIGN_VPN_ACTIVE could use arg; every other key ignores it.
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
        ErrorKey.GENERIC -> "Что-то пошло не так"
    }

    // Auth errors
    override fun authError(key: AuthError): String = when (key) {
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
        // The 6-character minimum exists only in this text; this object performs no password
        // check.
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
    override val subscriptionBadgeTrial = "ПРОБНЫЙ ПЕРИОД"
    override val subscriptionEmptyTitle = "Подписка не активна"
    override val subscriptionEmptyBody =
        "Оформите подписку — и весь код AlriNor откроется на этом устройстве: " +
            "ночные свободные часы, выбор сервера и шифрование VLESS+Reality."
    /**
     * The 1-device limit, the 03:00–09:00 window and the server list are fixed wording, not values
     * read from settings.
     */
    override val subscriptionGuestDevicesNote =
        "Сейчас доступен бесплатный тариф: 1 устройство, только ночные 03:00–09:00 МСК " +
            "и только резервный сервер. Premium открывает десятки серверов, все протоколы и 24/7."

    // Subscription benefits
    override val subscriptionBenefitsHeading = "ПОДПИСКА ALRINOR VPN"
    /**
     * The session count is plain text and must be edited here if the limit changes.
     */
    override val subscriptionBenefitSession = "5 одновременных сессий"
}
