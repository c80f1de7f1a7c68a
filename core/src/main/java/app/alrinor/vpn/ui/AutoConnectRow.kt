package app.alrinor.vpn.ui

/**
 * Вид строки «Автоподключение»: `TOGGLE` — переключатель, `UPGRADE` — предложение улучшить тариф.
 */
enum class AutoConnectRow { TOGGLE, UPGRADE }
