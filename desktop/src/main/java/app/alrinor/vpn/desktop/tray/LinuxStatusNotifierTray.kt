package app.alrinor.vpn.desktop.tray

import app.alrinor.vpn.logging.AppLog

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The Linux system tray, done directly over D-Bus — which is what the
 * StatusNotifierItem protocol *is*. Two objects are exported below the
 * conventional object names: the item the tray watcher renders, and the menu it
 * reads. The watcher is then told the item's bus name.
 */
internal class LinuxStatusNotifierTray private constructor(
    private val connection: DBusConnection,
    private val item: ItemObject,
    private val menu: MenuObject,
) : AutoCloseable {

    /**
     * Presents [icon] and [tooltip], and announces the change with the
     * NewIcon and NewToolTip signals.
     */
    fun setIcon(icon: BufferedImage?, tooltip: String) {
        // The properties are updated before the signals go out, so a watcher that re-reads on the
        // signal sees the new values. A null icon becomes an empty pixmap list.
        item.update(icon?.let { pixmaps(it) }.orEmpty(), tooltip)
        runCatching {
            connection.sendMessage(StatusNotifierItem.NewIcon(ITEM_PATH))
            connection.sendMessage(StatusNotifierItem.NewToolTip(ITEM_PATH))
        }.onFailure { AppLog.w(TAG, "icon update not announced: ${it.javaClass.simpleName}: ${it.message}") }
    }

    /**
     * Replaces the menu whole and announces the new revision with
     * LayoutUpdated, so that a watcher re-reads it.
     */
    fun setMenu(items: List<TrayMenuItem?>) {
        val revision = menu.replace(items)
        runCatching {
            // Parent 0 marks the whole menu, from the root down, as changed.
            connection.sendMessage(DbusMenu.LayoutUpdated(MENU_PATH, UInt32(revision.toLong()), 0))
        }.onFailure { AppLog.w(TAG, "menu update not announced: ${it.javaClass.simpleName}: ${it.message}") }
    }

    override fun close() {
        runCatching { connection.close() }
    }

    companion object {
        private const val TAG = "LinuxTray"
        private const val WATCHER = "org.kde.StatusNotifierWatcher"
        private const val ITEM_PATH = "/StatusNotifierItem"
        private const val MENU_PATH = "/MenuBar"

        /** The sizes the icon is rendered at. */
        private val ICON_SIZES = listOf(16, 22, 24, 32, 48, 64)

        /**
         * Brings the tray up. Returns `null`, having closed the connection,
         * when there is no session bus, no watcher, or registration fails.
         */
        fun start(
            title: String,
            icon: BufferedImage?,
            onActivate: () -> Unit,
            items: List<TrayMenuItem?>,
        ): LinuxStatusNotifierTray? {
            // Nothing exists yet on failure, so there is nothing to close.
            val connection = runCatching { DBusConnectionBuilder.forSessionBus().build() }
                .getOrElse {
                    AppLog.i(TAG, "no session bus — no tray: ${it.javaClass.simpleName}: ${it.message}")
                    return null
                }
            return try {
                // Asked before anything is exported: without a watcher there
                // is nobody to tell, and nothing should be left on the bus.
                val dbus = connection.getRemoteObject(
                    "org.freedesktop.DBus",
                    "/org/freedesktop/DBus",
                    DBus::class.java,
                )
                if (!dbus.NameHasOwner(WATCHER)) {
                    AppLog.i(TAG, "no StatusNotifierWatcher in this session — no tray")
                    connection.close()
                    return null
                }
                // Unique per process.
                val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
                val menu = MenuObject(items)
                val item = ItemObject(title, icon?.let { pixmaps(it) }.orEmpty(), onActivate)
                // The name is requested and both objects are exported before the watcher hears of
                // the item, so that reads the watcher makes right after registration find
                // everything in place.
                connection.requestBusName(busName)
                connection.exportObject(ITEM_PATH, item)
                connection.exportObject(MENU_PATH, menu)
                connection
                    .getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
                    .RegisterStatusNotifierItem(busName)
                AppLog.i(TAG, "tray registered as $busName")
                LinuxStatusNotifierTray(connection, item, menu)
            } catch (e: Exception) {
                // Everything left on the bus goes with the connection, and a failure while closing
                // is ignored.
                AppLog.w(TAG, "tray registration failed — no tray: ${e.javaClass.simpleName}: ${e.message}")
                runCatching { connection.close() }
                null
            }
        }

        /** The image as the pixel blobs the item protocol carries (ARGB, one byte per channel). */
        internal fun pixmaps(source: BufferedImage): List<Pixmap> = ICON_SIZES.map { size ->
            val scaled = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            with(scaled.createGraphics()) {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                drawImage(source, 0, 0, size, size, null)
                dispose()
            }
            // Four bytes per pixel, rows top to bottom: 16 px gives 1024 bytes, 64 px gives 16384.
            val bytes = ByteArray(size * size * 4)
            var index = 0
            for (y in 0 until size) {
                for (x in 0 until size) {
                    val argb = scaled.getRGB(x, y)
                    // Alpha first, then red, green and blue. Each shift brings one channel into
                    // the low byte, and toByte keeps only that byte.
                    bytes[index++] = (argb ushr 24).toByte()
                    bytes[index++] = (argb ushr 16).toByte()
                    bytes[index++] = (argb ushr 8).toByte()
                    bytes[index++] = argb.toByte()
                }
            }
            Pixmap(size, size, bytes)
        }

        /** An item with no icon and a no-op action, for tests. */
        internal fun itemForTest(): ItemObject = ItemObject("AlriNor VPN", emptyList()) {}
    }

    class ItemObject(
        private val title: String,
        icon: List<Pixmap>,
        private val onActivate: () -> Unit,
    ) : ReadOnlyProperties(
        "org.kde.StatusNotifierItem",
        ConcurrentHashMap<String, Variant<*>>(
            mapOf(
                "Category" to Variant("ApplicationStatus"),
                "Id" to Variant("alrinor-vpn"),
                "Title" to Variant(title),
                "Status" to Variant("Active"),
                "IconName" to Variant(""),
                "IconPixmap" to Variant(icon, "a(iiay)"),
                "ToolTip" to Variant(ToolTip("", icon, title, ""), "(sa(iiay)ss)"),
                "ItemIsMenu" to Variant(false),
                "Menu" to Variant(DBusPath(MENU_PATH)),
            ),
        ),
    ), StatusNotifierItem {

        /** Replaces the icon and tooltip the property getters report. */
        fun update(icon: List<Pixmap>, tooltip: String) {
            // Both keys change on every call, and the tooltip keeps its icon in step with
            // IconPixmap.
            values["IconPixmap"] = Variant(icon, "a(iiay)")
            values["ToolTip"] = Variant(ToolTip("", icon, title, tooltip), "(sa(iiay)ss)")
        }

        override fun getObjectPath(): String = ITEM_PATH

        // Both primary and secondary click open the app.
        override fun Activate(x: Int, y: Int) = onActivate()

        override fun SecondaryActivate(x: Int, y: Int) = onActivate()

        /**
         * The menu is reached through the Menu property, so this does nothing.
         */
        override fun ContextMenu(x: Int, y: Int) = Unit

        override fun Scroll(delta: Int, orientation: String) = Unit
    }

    /**
     * A single-level menu: the root and one entry per item. An id without an
     * item is reported as a separator.
     */
    class MenuObject(items: List<TrayMenuItem?>) : ReadOnlyProperties(
        "com.canonical.dbusmenu",
        mutableMapOf(
            "Version" to Variant(UInt32(3)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        ),
    ), DbusMenu {

        /**
         * Written by replace on the caller's thread and read by incoming D-Bus calls.
         */
        @Volatile
        private var items: List<TrayMenuItem?> = items

        /** Bumped on every change. */
        @Volatile
        private var revision = 1

        /**
         * The returned revision is the one setMenu announces.
         */
        fun replace(newItems: List<TrayMenuItem?>): Int {
            items = newItems
            revision++
            return revision
        }

        override fun getObjectPath(): String = MENU_PATH

        override fun GetLayout(
            parentId: Int,
            recursionDepth: Int,
            propertyNames: List<String>,
        ): Reply2<UInt32, MenuLayout> {
            // One snapshot per call, so a concurrent replace cannot mix two lists within one
            // reply.
            val current = items
            // A node other than the root, or a request with depth 0, comes back without children.
            // A parent id with no item is reported as a separator.
            if (parentId != 0 || recursionDepth == 0) {
                val node = if (parentId == 0) {
                    MenuLayout(0, mapOf("children-display" to Variant("submenu")), emptyList())
                } else {
                    MenuLayout(parentId, itemProperties(current.getOrNull(parentId - 1)), emptyList())
                }
                return Reply2(UInt32(revision.toLong()), node)
            }
            // Menu ids are list index plus one, and 0 is the root. Index 0 becomes id 1.
            val children = current.indices.map { index ->
                Variant(MenuLayout(index + 1, itemProperties(current[index]), emptyList()), LAYOUT_SIG)
            }
            val root = MenuLayout(0, mapOf("children-display" to Variant("submenu")), children)
            return Reply2(UInt32(revision.toLong()), root)
        }

        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties> {
            val current = items
            // An empty id list means every item. Ids outside 1..size are dropped, not reported.
            val wanted = ids.ifEmpty { (1..current.size).toList() }
            return wanted.filter { it in 1..current.size }.map { id ->
                ItemProperties(id, itemProperties(current[id - 1]))
            }
        }

        override fun GetProperty(id: Int, name: String): Variant<*> =
            itemProperties(items.getOrNull(id - 1))[name] ?: Variant("")

        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            // Other event kinds, and ids with no item, are ignored.
            if (eventId != "clicked") return
            // Failures of the action are swallowed.
            runCatching { items.getOrNull(id - 1)?.onClick?.invoke() }
        }

        override fun EventGroup(events: List<MenuEvent>): List<Int> {
            // Each event goes through Event. The returned list is always empty, so no id is ever
            // reported back.
            events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
            return emptyList()
        }

        /**
         * The layout does not change on opening, so no refresh is requested.
         */
        override fun AboutToShow(id: Int): Boolean = false

        override fun AboutToShowGroup(ids: List<Int>): Reply2<List<Int>, List<Int>> =
            Reply2(emptyList(), emptyList())

        private fun itemProperties(entry: TrayMenuItem?): Map<String, Variant<*>> {
            if (entry == null) {
                return mapOf(
                    "type" to Variant("separator"),
                )
            }
            return mapOf(
                "label" to Variant(entry.label),
                "enabled" to Variant(true),
                "visible" to Variant(true),
            )
        }

        private companion object {
            /**
             * One layout node: id, property map, then child variants.
             */
            const val LAYOUT_SIG = "(ia{sv}av)"
        }
    }
}
