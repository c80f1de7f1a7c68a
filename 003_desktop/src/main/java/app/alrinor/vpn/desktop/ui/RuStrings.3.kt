package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.StatusKey

object RuStrings : Strings {

    // возврат с оплаты
    override val checkoutPending = "Проверяем ваш платёж…"
    override val checkoutCancel = "Отмена"
    override fun creditBalance(amount: String) =
        "Ваши бонусы: $amount — применятся при оформлении"
    override fun discountFromReferral(amount: String) = "Скидка $amount по коду друга"
    override fun discountFromPromo(amount: String) = "Скидка $amount по промокоду"

    // оплата
    override val premiumSubtitle = "Режим в один клик для зоны, где сервис недоступен напрямую."
    override fun plansHeading(devices: Int) =
        "Тарифы на ${premiumDevices(devices)}"
    override fun gridDevices(devices: Int) = "на ${premiumDevices(devices)}"

    /**
     * The three forms are for counts like 1, 2–4 and 5+ (месяц, месяца, месяцев), the order
     * Russian grammar needs.
     */
    override fun planPeriod(months: Int) =
        "$months ${plural(months, "месяц", "месяца", "месяцев")}"

    /**
     * Uses a typographic minus sign, not a hyphen. For example, planSavings(20) gives "−20%".
     */
    override fun planSavings(percent: Int) = "−$percent%"
    /**
     * The caller formats the amount, and this only appends the per-month suffix.
     */
    override fun planPerMonth(amount: String) = "$amount/мес"
    override fun downsellOnly(devices: Int, pricePerMonth: String) =
        "Только ${premiumDevices(devices)} — $pricePerMonth/мес"
    /**
     * After "на" the noun takes the prepositional case, where the plural has the same form for 2–4
     * and 5+. That is why the last two arguments match and premiumDevices is not reused.
     */
    override fun downsellStay(devices: Int, pricePerMonth: String) =
        "Остаться на $devices ${
            plural(devices, "устройстве", "устройствах", "устройствах")
        } — $pricePerMonth/мес"

    override fun renewNote(date: String) = "Срок добавится к текущему — до $date."
    override fun payWithAmount(base: String, amount: String) = "$base · $amount"
    /**
     * Amounts arrive as formatted strings. For example, ("900 ₽", "1000 ₽", "100 ₽") gives
     * "Спишется 900 ₽: 1000 ₽ минус 100 ₽".
     */
    override fun chargeTotal(total: String, original: String, discount: String) =
        "Спишется $total: $original минус $discount"

    override val confirm = "Подтвердить"
    override val legalContinue = "Продолжить"
    override val legalRegister = "Создать аккаунт"

    // трей
    override val trayOpen = "Открыть Nimbus"
    override val trayExit = "Выйти"

    /**
     * The when has no else branch, so every StatusKey value needs its own Russian text here.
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
        // Only CONNECTED reads arg. A null arg drops the " · " suffix, and every other key ignores
        // arg.
        StatusKey.CONNECTED -> if (arg != null) "Подключено · $arg" else "Подключено"
        StatusKey.CONNECT_FAILED -> "Не удалось подключиться"
        StatusKey.DISCONNECTING -> "Отключение…"
        StatusKey.DISCONNECTED -> "Отключено"
        StatusKey.LOGGING_OUT -> "Выход…"
        StatusKey.DELETING_ACCOUNT -> "Удаление аккаунта…"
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
    override val subscribeHeading = "Продлить подписку"
    override val planBest = "Лучший выбор"
    override val renewCard = "Картой или SberPay"
    override val renewSbp = "Через СБП"
    override val premiumCta = "Получить Premium"
    override val payTelegram = "Оплатить в Telegram"
    override val paymentNoteInApp =
        "Приложение не хранит данные вашей карты: формой платежа управляет безопасная страница CloudPayments."
    override val paymentNoteSignIn =
        "После оплаты войдите в аккаунт — платёж сразу привяжется к подписке."
    /**
     * The two leading newlines put this prefix in its own paragraph, and the trailing space lets
     * the next text join it directly.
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
    override val passwordHint = "Пароль минимум 6 символов"
    override val confirmPassword = "Повторите пароль"
    override val passwordsMismatch = "Пароли не совпадают"
    override val otpTitle = "Введите код"
    override fun codeSentTo(email: String) = "Код отправлен на $email"
    override fun codeWeSentTo(email: String) = "Мы отправили код на $email"
    override val codeFromEmail = "Код из письма"
    override val spamHint =
        "Проверьте «Спам» и «Промоакции». Письмо могло попасть туда из-за рассылок."
    override val resendCode = "Отправить код повторно"
    override val resetTitle = "Восстановление пароля"
    override val resetSubtitle = "Отправим код на email аккаунта"
    override val backToLogin = "Вернуться ко входу"
    override val sendCode = "Отправить код"
    override val newPassword = "Новый пароль"
    override val savePassword = "Сохранить пароль"
}
