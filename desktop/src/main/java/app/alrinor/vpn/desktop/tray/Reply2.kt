package app.alrinor.vpn.desktop.tray

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/** A two-value D-Bus reply. */
class Reply2<A, B>(
    @Position(0) @JvmField val first: A,
    @Position(1) @JvmField val second: B,
) : Tuple()
