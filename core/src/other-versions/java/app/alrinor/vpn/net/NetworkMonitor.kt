package app.alrinor.vpn.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Source of the device's current network state.
 */
interface NetworkMonitor {
    val status: StateFlow<NetworkStatus>
    /**
     * Reads the latest value without collecting. The state may change right after the call.
     */
    fun current(): NetworkStatus = status.value

    // Null object that always reports UNKNOWN.
    object Unknown : NetworkMonitor {
        override val status: StateFlow<NetworkStatus> =
            MutableStateFlow(NetworkStatus.UNKNOWN)
    }
}
