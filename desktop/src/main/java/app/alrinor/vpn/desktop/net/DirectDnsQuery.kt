package app.alrinor.vpn.desktop.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.random.Random
import kotlin.text.Charsets

/**
 * A minimal DNS A lookup sent to one specific server from one specific local address.
 *
 * It sends DNS straight over UDP to the server instead of asking the OS resolver: one datagram
 * out, the first matching answer back.
 */
object DirectDnsQuery {

    /**
     * Resolve [hostname]'s A records directly from [server], sending the query out through
     * [local]'s interface. Blocking; call off the main thread.
     *
     * An empty list means no A record came back: the server answered without one, answered with
     * an error code, or nothing matching arrived before the timeout.
     */
    fun resolveA(
        hostname: String,
        local: Inet4Address,
        server: String,
        timeoutMs: Int = TIMEOUT_MS,
    ): List<Inet4Address> {
        // DNS message ids are 16 bits, so this picks one of 0 to 65535 to match the reply against.
        val id = Random.nextInt(0x10000)
        val query = buildQuery(id, hostname)
        // Port 0 takes any free local port; binding to local is what sends the query out through
        // that interface.
        DatagramSocket(InetSocketAddress(local, 0)).use { socket ->
            socket.soTimeout = timeoutMs
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(server), DNS_PORT))
            val buffer = ByteArray(MAX_MESSAGE)
            // One deadline for the whole wait, so stray replies cannot stretch it past timeoutMs.
            val deadline = System.currentTimeMillis() + timeoutMs
            // A stray reply to some other id is ignored, not returned: taking it would hand back
            // an answer to somebody else's question.
            while (true) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0L) return emptyList()
                // Each receive gets only what is left of the deadline; for example, 2000 ms with
                // 1500 ms used leaves 500 ms.
                socket.soTimeout = remaining.toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    return emptyList()
                }
                // The buffer is reused, so only the bytes received are passed on. A null result
                // means the reply was not ours, and we keep listening.
                parseAnswer(buffer.copyOf(packet.length), id)?.let { return it }
            }
        }
    }

    fun buildQuery(id: Int, hostname: String): ByteArray {
        // A trailing dot is accepted. An empty name splits into one empty label and fails the
        // check below.
        val labels = hostname.trimEnd('.').split('.')
        // A label over 63 bytes would set the top length bits that mark a compression pointer.
        require(labels.all { it.isNotEmpty() && it.length <= 63 }) { "not a DNS name: $hostname" }
        val out = ArrayList<Byte>(HEADER_SIZE + hostname.length + 6)
        out.addU16(id)
        out.addU16(FLAG_RECURSION_DESIRED)
        out.addU16(1) // QDCOUNT
        out.addU16(0) // ANCOUNT
        out.addU16(0) // NSCOUNT
        out.addU16(0) // ARCOUNT
        for (label in labels) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.add(bytes.size.toByte())
            bytes.forEach(out::add)
        }
        out.add(0) // root label ends the name
        out.addU16(TYPE_A)
        out.addU16(CLASS_IN)
        return out.toByteArray()
    }

    /**
     * Null if [message] is not the reply to [expectedId]; otherwise the A records, which may be
     * empty when the server answered with an error code or without any A record.
     */
    fun parseAnswer(message: ByteArray, expectedId: Int): List<Inet4Address>? {
        if (message.size < HEADER_SIZE) return null
        if (message.u16(0) != expectedId) return null
        val flags = message.u16(2)
        if (flags and FLAG_RESPONSE == 0) return null
        // Any nonzero RCODE is a final answer with no addresses, not a reason to keep waiting.
        if (flags and RCODE_MASK != 0) return emptyList()
        val questions = message.u16(4)
        val answers = message.u16(6)
        var pos = HEADER_SIZE
        repeat(questions) {
            pos = skipName(message, pos) ?: return emptyList()
            pos += 4 // QTYPE + QCLASS
        }
        val found = ArrayList<Inet4Address>()
        repeat(answers) {
            // A truncated or malformed record ends parsing, keeping the addresses already read.
            pos = skipName(message, pos) ?: return found
            // TYPE, CLASS, TTL and RDLENGTH take 10 bytes before the record data, and RDLENGTH is
            // at offset 8.
            if (pos + 10 > message.size) return found
            val type = message.u16(pos)
            val klass = message.u16(pos + 2)
            val length = message.u16(pos + 8)
            pos += 10
            if (pos + length > message.size) return found
            if (type == TYPE_A && klass == CLASS_IN && length == 4) {
                found += InetAddress.getByAddress(message.copyOfRange(pos, pos + 4)) as Inet4Address
            }
            pos += length
        }
        return found
    }

    /** Steps over one (possibly compressed) domain name; returns the offset after it. */
    private fun skipName(message: ByteArray, start: Int): Int? {
        var pos = start
        while (pos < message.size) {
            val length = message[pos].toInt() and 0xFF
            when {
                length == 0 -> return pos + 1
                // A pointer is two bytes and always ends the name. It is stepped over without
                // being followed.
                length and 0xC0 == 0xC0 -> return if (pos + 2 <= message.size) pos + 2 else null
                else -> pos += 1 + length
            }
        }
        return null
    }

    private fun ByteArray.u16(at: Int): Int = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)

    private fun ArrayList<Byte>.addU16(value: Int) {
        add((value shr 8).toByte())
        add(value.toByte())
    }

    private const val DNS_PORT = 53

    private const val TIMEOUT_MS = 2_000
    /**
     * Java cuts a longer datagram to this size, and the parser then stops at the cut.
     */
    private const val MAX_MESSAGE = 1500
    private const val HEADER_SIZE = 12
    private const val FLAG_RESPONSE = 0x8000
    private const val FLAG_RECURSION_DESIRED = 0x0100
    private const val RCODE_MASK = 0x000F
    private const val TYPE_A = 1
    private const val CLASS_IN = 1
}
