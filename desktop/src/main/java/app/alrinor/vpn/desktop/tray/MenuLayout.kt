package app.alrinor.vpn.desktop.tray

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/**
 * `(ia{sv}av)`. Field types map to D-Bus:
 *
 * - `Int` → `i`
 * - `Map<String, Variant<*>>` → `a{sv}`
 * - `List<Variant<*>>` → `av`
 */
@JvmSuppressWildcards
class MenuLayout(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val properties: Map<String, Variant<*>>,
    @Position(2) @JvmField val children: List<Variant<*>>,
) : Struct()
