package app.alrinor.vpn.desktop.tunnel

import app.alrinor.vpn.tunnel.AwgEndpoints
import java.net.Inet6Address
import java.net.InetAddress

/**
 * IPv6-адрес узла: bracketed-литерал `[addr]` из host:port endpoint или host-only адрес.
 * IPv4 (и неразрешимые строки) → null.
 */
internal object NodeIpv6 {

    /**
     * Host-only IPv6-строка без порта и скобок. IPv4, имена хостов и мусор → null.
     */
    fun bare(host: String): Inet6Address? {
        // Without a colon the string cannot be IPv6, so IPv4 addresses and host names never reach
        // the JDK.
        if (host.isEmpty() || ':' !in host) return null
        // Дешёвые лексические гейты; финальная проверка делегируется JDK-парсеру.
        if (!host.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }) return null
        return runCatching { InetAddress.getByName(host) }.getOrNull() as? Inet6Address
    }

    fun literal(hostPort: String): Inet6Address? {
        // Адрес в квадратных скобках: скобки обрезаются, содержимое разбирается как bare-адрес.
        val host = AwgEndpoints.hostOf(hostPort.trim()) ?: return null
        // Only a bracketed host is accepted. For example, `[2001:db8::1]` yields 2001:db8::1.
        if (!host.startsWith('[') || !host.endsWith(']')) return null
        return bare(host.substring(1, host.length - 1))
    }
}
