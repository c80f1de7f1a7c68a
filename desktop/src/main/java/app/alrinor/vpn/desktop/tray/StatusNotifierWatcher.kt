package app.alrinor.vpn.desktop.tray

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * `org.kde.StatusNotifierWatcher` — the tray host service. Only
 * `RegisterStatusNotifierItem` is declared.
 */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    /**
     * The name must match the D-Bus member exactly, hence the capital.
     */
    fun RegisterStatusNotifierItem(service: String)
}
