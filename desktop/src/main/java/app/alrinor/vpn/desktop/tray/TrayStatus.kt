package app.alrinor.vpn.desktop.tray

/** The tray's own three-state status. */
enum class TrayStatus { OFF, CONNECTING, ON }
