package app.alrinor.vpn.desktop.tray

/** One tray menu entry; a `null` in a menu list stands for a separator. */
data class TrayMenuItem(val label: String, val onClick: () -> Unit)
