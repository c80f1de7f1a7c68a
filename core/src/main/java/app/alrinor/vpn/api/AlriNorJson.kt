package app.alrinor.vpn.api

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.OkHttpClient

/** The one JSON setup of the API and update clients: unknown fields are skipped, defaults are sent. */
val alriNorJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    encodeDefaults = true
}

/**
 * Keeps API hosts reachable when the resolver fails for a while: each host's last good answer is
 * remembered and given again when a later lookup fails.
 */
object ApiFallbackDns {
    private val lastGood = ConcurrentHashMap<String, List<InetAddress>>()

    fun route(client: OkHttpClient): OkHttpClient {
        val primary = client.dns
        return client.newBuilder().dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = try {
                primary.lookup(hostname).also { if (it.isNotEmpty()) lastGood[hostname] = it }
            } catch (e: UnknownHostException) {
                lastGood[hostname] ?: throw e
            }
        }).build()
    }
}
