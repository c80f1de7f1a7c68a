package app.alrinor.vpn.ui

/**
 * Each function here depends only on its arguments. A prompt timestamp of zero or below counts as
 * never shown, so a stored zero or negative value lets the battery prompt appear again.
 */
internal object SettingsPresentation {

    // Маппинг «разрешено / запрещено» на показываемый статус фонового режима.
    fun backgroundWork(unrestricted: Boolean): BackgroundWorkStatus =
        if (unrestricted) BackgroundWorkStatus.UNRESTRICTED else BackgroundWorkStatus.RESTRICTED

    // Просьба про фон показывается только при ограниченном фоне и только если ещё не показывалась.
    fun shouldShowBatteryPrompt(unrestricted: Boolean, promptShownAt: Long): Boolean =
        !unrestricted && promptShownAt <= 0L

    // В параметры тумблер или замок апгрейда по состоянию премиума.
    fun autoConnectRow(isPremium: Boolean): AutoConnectRow =
        if (isPremium) AutoConnectRow.TOGGLE else AutoConnectRow.UPGRADE

    // Автоподключение только для премиума, без активного подключения и при выбранном сервере;
    // alreadyAttempted гасит повтор.
    fun shouldAutoConnect(
        enabled: Boolean,
        isPremium: Boolean,
        connected: Boolean,
        hasSelectedServer: Boolean,
        alreadyAttempted: Boolean,
    ): Boolean =
        enabled && isPremium && !connected && hasSelectedServer && !alreadyAttempted
}
