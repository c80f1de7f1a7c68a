package app.alrinor.vpn.desktop.tray

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** `(iiay)` — a pixmap, used for the tooltip icon. */
@JvmSuppressWildcards
class Pixmap(
    @Position(0) @JvmField val width: Int,
    @Position(1) @JvmField val height: Int,
    @Position(2) @JvmField val data: ByteArray,
) : Struct()
