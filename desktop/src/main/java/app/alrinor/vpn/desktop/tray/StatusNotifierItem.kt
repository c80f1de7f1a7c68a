/*
 * Declares the D-Bus contract that a tray item exports: four methods the tray host calls with
 * pointer positions or scroll input, plus two signals.
 */
package app.alrinor.vpn.desktop.tray

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/** `org.kde.StatusNotifierItem`: the item's methods and its signals. */
@DBusInterfaceName("org.kde.StatusNotifierItem")
@JvmSuppressWildcards
interface StatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    /**
     * Each signal is built with the object path of the item that emits it.
     */
    class NewIcon(path: String) : DBusSignal(path)
    class NewToolTip(path: String) : DBusSignal(path)
}
