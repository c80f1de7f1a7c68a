package app.alrinor.vpn.desktop.tray

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** `(sa(iiay)ss)`. */
@JvmSuppressWildcards
class ToolTip(
    @Position(0) @JvmField val iconName: String,
    @Position(1) @JvmField val icon: List<Pixmap>,
    @Position(2) @JvmField val title: String,
    @Position(3) @JvmField val description: String,
) : Struct()
