/*
 * Sends one UAPI request over a Unix domain socket whose path is built from the interface name,
 * and returns the reply text. Each transact call opens a new connection, writes the request as
 * UTF-8 and hands the channel to readResponse, which gathers chunks until a blank line, end of
 * stream or the size cap; use closes the socket on every path.
 */
package app.alrinor.vpn.desktop.tunnel

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Path

/**
 * UAPI-канал через Unix-сокет `SOCKET_DIR/<iface>.sock`.
 *
 * Ответ читается до пустой строки (`\n\n`) или до конца потока.
 */
internal class UnixSocketUapiChannel(
    private val iface: String,
) : UapiChannel {
    override fun transact(request: String): String {
        val address = UnixDomainSocketAddress.of(Path.of(SOCKET_DIR, "$iface.sock"))
        return SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
            if (!channel.connect(address)) {
                throw IOException("UAPI-сокет не подключился: $address")
            }
            channel.write(ByteBuffer.wrap(request.toByteArray(StandardCharsets.UTF_8)))
            readResponse(channel)
        }
    }

    private fun readResponse(channel: SocketChannel): String {
        val buffer = ByteBuffer.allocate(BUFFER_BYTES)
        val response = StringBuilder()
        while (true) {
            buffer.clear()
            val read = channel.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            buffer.flip()
            response.append(StandardCharsets.UTF_8.decode(buffer))
            // The whole accumulated text is searched, so a blank line split across two reads is
            // still found.
            if (response.contains("\n\n")) break
            // The cap is 4 * 1024 * 1024 = 4,194,304 characters, checked only after the blank-line
            // test.
            if (response.length > MAX_RESPONSE_CHARS) {
                throw IOException("ответ UAPI не завершился за $MAX_RESPONSE_CHARS символов")
            }
        }
        // On end of stream, whatever arrived is returned, even an empty string.
        return response.toString()
    }

    private companion object {
        const val SOCKET_DIR = "/var/run/amneziawg"
        const val BUFFER_BYTES = 16 * 1024
        const val MAX_RESPONSE_CHARS = 4 * 1024 * 1024
    }
}
