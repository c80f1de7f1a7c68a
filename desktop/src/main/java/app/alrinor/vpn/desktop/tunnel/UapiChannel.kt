package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.desktop.DesktopPlatform

/**
 * Канал обмена с UAPI userspace-туннеля: Named Pipe на Windows,
 * Unix-сокет на остальных системах.
 */
interface UapiChannel {
    /**
     * Отправляет запрос и возвращает ответ.
     */
    fun transact(request: String): String

    companion object {
        /**
         * Канал, подходящий текущей OS: Named Pipe или Unix-сокет.
         *
         * @param iface имя интерфейса.
         */
        fun forInterface(iface: String): UapiChannel =
            if (DesktopPlatform.isWindows) {
                WindowsPipeUapiChannel(iface)
            } else {
                // Construction does not connect; each transact opens its own socket.
                UnixSocketUapiChannel(iface)
            }
    }
}
