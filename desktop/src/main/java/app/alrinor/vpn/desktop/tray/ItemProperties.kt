package app.alrinor.vpn.desktop.tray

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** `(ia{sv})`: one menu item's id and properties, as GetGroupProperties returns them. */
@JvmSuppressWildcards
class ItemProperties(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val properties: Map<String, Variant<*>>,
) : Struct()
