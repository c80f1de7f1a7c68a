/*
 * Stand-in for the tray host a Linux desktop panel provides: the org.kde.StatusNotifierWatcher on the session bus,
 * which tray items register with, and which reads their com.canonical.dbusmenu menu and clicks its entries.
 * Used by runs and tests only (stubs/tray.sh starts it), never by the program's main code.
 */
package app.alrinor.vpn.stubs.tray

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.TypeRef
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusProperty.Access
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.connections.base.AbstractConnectionBase
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

const val WATCHER = "org.kde.StatusNotifierWatcher"
const val WATCHER_PATH = "/StatusNotifierWatcher"
/** Where an item that registers by bus name alone lives. */
const val ITEM_PATH = "/StatusNotifierItem"

@DBusInterfaceName(WATCHER)
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)

    /** Each item as `busname/object/path`. */
    @get:DBusBoundProperty(name = "RegisteredStatusNotifierItems", type = ItemList::class, access = Access.READ)
    val registeredItems: List<String>

    /** `as`, for the property's signature. */
    interface ItemList : TypeRef<List<String>>
}

@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
}

@DBusInterfaceName("com.canonical.dbusmenu")
@JvmSuppressWildcards
interface DbusMenu : DBusInterface {
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): Reply2<UInt32, MenuNode>
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
}

/** A two-value reply; dbus-java reads its types from the type arguments, so it stays generic. */
class Reply2<A, B>(@Position(0) @JvmField val first: A, @Position(1) @JvmField val second: B) : Tuple()

/** `(ia{sv}av)`: one menu node; each child is a variant holding another node. */
@JvmSuppressWildcards
class MenuNode(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val properties: Map<String, Variant<*>>,
    @Position(2) @JvmField val children: List<Variant<*>>,
) : Struct()

/** The watcher: keeps the registered items until their bus name goes away. */
class Watcher(bus: DBusConnection) : StatusNotifierWatcher {
    private val items = CopyOnWriteArrayList<String>()

    init {
        bus.addSigHandler(DBus.NameOwnerChanged::class.java) { signal ->
            if (signal.newOwner.isEmpty() && items.removeIf { it.substringBefore('/') == signal.name }) {
                println("item gone: ${signal.name}")
            }
        }
    }

    override val registeredItems: List<String> get() = items.toList()

    /** [service] is a bus name (the item is at [ITEM_PATH]) or an object path on the caller's own connection. */
    override fun RegisterStatusNotifierItem(service: String) {
        val item = if (service.startsWith("/")) AbstractConnectionBase.getCallInfo().source + service else service + ITEM_PATH
        if (items.addIfAbsent(item)) println("item registered: $item")
    }

    override fun getObjectPath() = WATCHER_PATH
}

/** One menu entry of one item, as the watcher reads it. */
data class Entry(val menu: DbusMenu, val id: Int, val label: String)

/** The item's menu object, from its Menu property. */
fun menuObject(bus: DBusConnection, item: String): DbusMenu {
    val name = item.substringBefore('/')
    val path = bus.getRemoteObject(name, "/" + item.substringAfter('/'), Properties::class.java)
        .Get<Any>("org.kde.StatusNotifierItem", "Menu").let { (it as? Variant<*>)?.value ?: it }
    return bus.getRemoteObject(name, (path as DBusPath).path, DbusMenu::class.java)
}

/** Reads the item's menu: GetLayout from the root, all levels, with the entries' labels. */
fun menuOf(bus: DBusConnection, item: String): List<Entry> {
    val menu = menuObject(bus, item)
    val root = menu.GetLayout(0, -1, listOf("label", "type")).second
    val entries = mutableListOf<Entry>()
    fun walk(id: Int, properties: Map<*, *>, children: List<*>) {
        if (id != 0) {
            val label = (properties["label"] as? Variant<*>)?.value ?: if ((properties["type"] as? Variant<*>)?.value == "separator") "---" else ""
            entries += Entry(menu, id, label.toString())
        }
        children.forEach { child ->
            // A child node comes back as its struct's fields: id, properties, children.
            val fields = ((child as Variant<*>).value as? Array<*>)?.toList() ?: (child.value as List<*>)
            walk(fields[0] as Int, fields[1] as Map<*, *>, fields[2] as List<*>)
        }
    }
    walk(root.id, root.properties, root.children)
    return entries
}

/** `list`, `click <label-or-id>` or `activate`, on [items]; returns false when nothing matched. */
fun command(bus: DBusConnection, items: List<String>, line: String): Boolean {
    val words = line.trim().split(Regex("\\s+"), limit = 2)
    when (words[0]) {
        "" -> return true
        "list" -> if (items.isEmpty()) println("no items") else items.forEach { item ->
            println("item $item")
            menuOf(bus, item).forEach { println("  ${it.id} ${it.label}") }
        }
        "click" -> {
            val target = words.getOrElse(1) { "" }
            val entry = items.flatMap { menuOf(bus, it) }.firstOrNull { it.label == target || it.id.toString() == target }
                ?: return false.also { println("no menu entry '$target'") }
            entry.menu.Event(entry.id, "clicked", Variant(0), UInt32(System.currentTimeMillis() / 1000))
            println("clicked ${entry.id} ${entry.label}")
        }
        "activate" -> {
            if (items.isEmpty()) return false.also { println("no item") }
            items.forEach { item ->
                bus.getRemoteObject(item.substringBefore('/'), "/" + item.substringAfter('/'), StatusNotifierItem::class.java).Activate(0, 0)
                println("activated $item")
            }
        }
        else -> return false.also { println("commands: list | click <label-or-id> | activate") }
    }
    return true
}

/**
 * No arguments: own the watcher name and serve; commands are read from stdin, line by line, while it is open.
 * With arguments: run them as one command against the watcher already running, and exit 1 if it fails.
 */
fun main(args: Array<String>) {
    val bus = DBusConnectionBuilder.forSessionBus().build()
    if (args.isNotEmpty()) {
        val ok = runCatching {
            command(bus, bus.getRemoteObject(WATCHER, WATCHER_PATH, StatusNotifierWatcher::class.java).registeredItems, args.joinToString(" "))
        }.onFailure { println("error: ${it.javaClass.simpleName}: ${it.message}") }.getOrDefault(false)
        bus.close()
        exitProcess(if (ok) 0 else 1)
    }
    val watcher = Watcher(bus)
    bus.exportObject(watcher)
    bus.requestBusName(WATCHER)
    println("tray watcher ready: $WATCHER on ${System.getenv("DBUS_SESSION_BUS_ADDRESS")}")
    generateSequence(::readLine).forEach { line ->
        runCatching { command(bus, watcher.registeredItems, line) }
            .onFailure { println("error: ${it.javaClass.simpleName}: ${it.message}") }
    }
    CountDownLatch(1).await()
}
