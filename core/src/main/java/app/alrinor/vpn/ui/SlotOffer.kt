package app.alrinor.vpn.ui

/** Чистый вывод экрана слота. */
data class SlotOffer(
    /** null, если покупка доступна; иначе причина отказа. */
    val refusal: SlotRefusal?,
    /** Слотов за покупку. */
    val slots: Int,
    /** Что платим сейчас. */
    val priceRub: Double,
    /** Что платил бы за полный месяц. */
    val monthlyPriceRub: Double,
    /** Минимальная цена. */
    val minPriceRub: Double,
    /** Дней до конца подписки. */
    val daysRemaining: Int,
    /** Слотов сегодня, без покупки. */
    val allowanceNow: Int,
    /** Слотов сверх тарифа. */
    val extraSlots: Int,
    /** Конец подписки. */
    val expiresAt: String?,
) {
    /**
     * Purchase is available exactly when no refusal is set, and entryPriceRub follows the same
     * rule. For example, allowanceNow 3 and slots 2 give allowanceAfter 5. The formula is hidden
     * if either value is zero.
     */
    val available: Boolean get() = refusal == null

    /** Сколько слотов станет после покупки. */
    val allowanceAfter: Int get() = allowanceNow + slots

    /** К доплате; null, если покупка недоступна. */
    val entryPriceRub: Double? get() = if (available) priceRub else null

    /** Показывать ли строки формулы. */
    val showsFormula: Boolean get() = monthlyPriceRub > 0.0 && daysRemaining > 0
}
