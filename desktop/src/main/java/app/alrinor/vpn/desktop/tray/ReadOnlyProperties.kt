package app.alrinor.vpn.desktop.tray

import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/**
 * A read-only implementation of the D-Bus `Properties` interface for a fixed
 * set of properties on one interface.
 */
abstract class ReadOnlyProperties(
    private val interfaceName: String,
    /** Every property of [interfaceName], already wrapped in a `Variant`. */
    protected val values: MutableMap<String, Variant<*>>,
) : Properties {

    /**
     * A property of another interface, or an unknown name, throws instead of returning null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(interfaceName: String, propertyName: String): A =
        values[propertyName]?.takeIf { interfaceName == this.interfaceName }
            ?.let { it as A }
            ?: throw DBusExecutionException("no property $interfaceName.$propertyName")

    /**
     * Returns a copy; another interface name yields an empty map, not an error.
     */
    override fun GetAll(interfaceName: String): Map<String, Variant<*>> =
        if (interfaceName == this.interfaceName) values.toMap() else emptyMap()

    /**
     * Every write is refused, whatever the value.
     */
    override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) {
        throw DBusExecutionException("$interfaceName.$propertyName is read-only")
    }
}
