package app.alrinor.vpn.desktop.tunnel

/**
 * [UapiChannel] over a Windows named pipe.
 *
 * The pipe name carries the interface alias.
 */
class WindowsPipeUapiChannel(iface: String) : UapiChannel {

    private val path: String = pipePathFor(iface)

    override fun transact(request: String): String = NamedPipeClient.transact(path, request)

    companion object {
        // E.g. "awg0" becomes \\.\pipe\ProtectedPrefix\Administrators\AmneziaWG\awg0; each
        // backslash is doubled for Kotlin.
        fun pipePathFor(iface: String): String =
            "\\\\.\\pipe\\ProtectedPrefix\\Administrators\\AmneziaWG\\$iface"
    }
}
