package app.alrinor.vpn.ui

/** Статус фоновой работы приложения. */
enum class BackgroundWorkStatus { UNRESTRICTED, RESTRICTED }
