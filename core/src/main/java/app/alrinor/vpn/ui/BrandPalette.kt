package app.alrinor.vpn.ui

/**
 * Brand palette на Long (ARGB) — platform-free значения цветов тёмной темы.
 */
object BrandPalette {
    /**
     * Long rather than Int: literals with a 0xFF alpha byte exceed Int.MAX_VALUE. The top byte is
     * alpha.
     */
    const val BlueDark: Long = 0xFF235A9E

    // Синий для action-текста
    const val BlueText: Long = 0xFF4FA3E3
    /**
     * Same value as BlueText, but kept separate so action text can diverge from the brand blue.
     */
    const val Blue: Long = 0xFF4FA3E3
    const val BlueDarkest: Long = 0xFF15366B

    const val BlueLight: Long = 0xFF6FB7EC

    // Нейтральные фоны/поверхности
    const val White: Long = 0xFFFFFFFF
    const val Cloud: Long = 0xFFA8CFEC
    const val Background: Long = 0xFF04070E // фон приложения
    const val Surface: Long = 0xFF0C1320
    const val SurfaceElevated: Long = 0xFF141D2E
    const val SurfaceSunken: Long = 0xFF0A1220
    const val Outline: Long = 0xFF22304A

    // Текст
    const val TextPrimary: Long = 0xFFE9EDF3
    const val TextMuted: Long = 0xFF8A93A3

    // Бледнее [TextMuted] — для вспомогательных подписей.
    const val TextFaint: Long = 0xFF6E7787
    /**
     * Glow is identical in both themes. Only GlowAlpha differs: 0.45 here, 0.35 in Light.
     */
    const val Glow: Long = 0xFF6D4BD8

    // Состояния
    const val Success: Long = 0xFF3FB984
    const val Error: Long = 0xFFE5484D

    // Медаль/значок
    const val Gold: Long = 0xFFE8B84B
    const val GoldDark: Long = 0xFFB98A22

    // Gold-текст
    const val GoldText: Long = 0xFFE8B84B

    // Верхний stop градиента шапки auth-экрана.
    const val AuthHeaderTop: Long = 0xFF2E6FB5
    // Прозрачность halo-glow для тёмной темы.
    const val GlowAlpha: Float = 0.45f

    // Обводка карточек (в тёмной теме прозрачная), scrim-оверлей и обводка контролов.
    const val CardOutline: Long = 0x00000000
    /**
     * Alpha 0xC7 = 199/255 ≈ 0.78, over the same RGB as Background.
     */
    const val Scrim: Long = 0xC704070E // ~78% scrim
    /**
     * Same value as Outline.
     */
    const val ControlOutline: Long = 0xFF22304A

    // Градиент кнопки подключения (Blue -> BlueDark -> BlueDarkest)
    private val ConnectGradient: List<Long> = listOf(Blue, BlueDark, BlueDarkest)

    // Градиент wordmark-текста (BlueLight -> BlueDark)
    private val WordmarkGradient: List<Long> = listOf(BlueLight, BlueDark)

    // Градиент шапки auth-экрана (AuthHeaderTop -> BlueDark -> BlueDarkest -> Background)
    private val AuthHeaderGradient: List<Long> = listOf(AuthHeaderTop, BlueDark, BlueDarkest, Background)
    /**
     * Each getter returns the same private list instance on every call.
     */
    val connectGradient: List<Long>
        get() = ConnectGradient
    val wordmarkGradient: List<Long>
        get() = WordmarkGradient
    val authHeaderGradient: List<Long>
        get() = AuthHeaderGradient

    /** Палитра светлой темы. */
    object Light {
        const val White: Long = 0xFFFFFFFF
        const val Blue: Long = 0xFF2F78C4

        /**
         * Equals the dark theme's Blue.
         */
        const val BlueLight: Long = 0xFF4FA3E3
        const val BlueDark: Long = 0xFF235A9E
        const val BlueDarkest: Long = 0xFF15366B

        // Тёмный синий текст на светлом фоне
        const val BlueText: Long = 0xFF235A9E
        const val Cloud: Long = 0xFFA8CFEC
        const val Background: Long = 0xFFF2F5FA
        const val Surface: Long = 0xFFFFFFFF
        const val SurfaceElevated: Long = 0xFFE6ECF4
        const val SurfaceSunken: Long = 0xFFEEF2F7
        const val Outline: Long = 0xFFDCE3EE

        // Текст
        const val TextPrimary: Long = 0xFF0E1726
        const val TextMuted: Long = 0xFF586375

        const val TextFaint: Long = 0xFF6B7586
        const val Glow: Long = 0xFF6D4BD8

        // Состояния
        const val Success: Long = 0xFF177A4E
        const val Error: Long = 0xFFC8323A

        // Медаль/значок
        const val Gold: Long = 0xFFE8B84B
        const val GoldDark: Long = 0xFFB98A22

        // Тёмный gold-текст для светлого фона
        const val GoldText: Long = 0xFF946500

        /**
         * Same top stop as the dark theme.
         */
        const val AuthHeaderTop: Long = 0xFF2E6FB5

        // Приглушённый halo для светлого фона.
        const val GlowAlpha: Float = 0.35f

        const val CardOutline: Long = 0xFFE3E9F2
        /**
         * Alpha 0x73 = 115/255 ≈ 0.45, over the same RGB as Light.TextPrimary.
         */
        const val Scrim: Long = 0x730E1726 // ~45% scrim

        // Обводка контролов светлой темы.
        const val ControlOutline: Long = 0xFFCBD5E3
        /**
         * Reuses the dark theme's list, so the connect gradient is identical in both themes.
         */
        private val ConnectGradient: List<Long> = BrandPalette.connectGradient
        /**
         * Ends at BlueDarkest, while the dark wordmark gradient ends at BlueDark.
         */
        private val WordmarkGradient: List<Long> = listOf(BlueLight, BlueDarkest)

        // Градиент шапки auth-экрана светлой темы, переходящий в фон
        private val AuthHeaderGradient: List<Long> =
            listOf(AuthHeaderTop, 0xFF3B86D0, 0xFF8DC0EA, Background)
        val connectGradient: List<Long>
            get() = ConnectGradient
        val wordmarkGradient: List<Long>
            get() = WordmarkGradient
        val authHeaderGradient: List<Long>
            get() = AuthHeaderGradient
    }
}
