package app.alrinor.vpn.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Observes default-network status.
 *
 * Kept behind an interface so the classification is platform-supplied.
 */
interface NetworkMonitor {
    /** The current default-network status; updates when the default network changes. */
    val status: StateFlow<NetworkStatus>

    /** The current status, without subscribing. */
    fun current(): NetworkStatus = status.value

    /**
     * A monitor that always reports [NetworkStatus.UNKNOWN] — for callers that
     * do not supply real connectivity observation.
     */
    object Unknown : NetworkMonitor {
        /**
         * Nothing in this object emits again, so collectors see only UNKNOWN and current() always
         * returns it.
         */
        override val status: StateFlow<NetworkStatus> = MutableStateFlow(NetworkStatus.UNKNOWN)
    }
}
