package app.alrinor.vpn.ui

import app.alrinor.vpn.platform.ioDispatcher

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The coroutine dispatchers the Main ViewModel runs on. Defaults to
 * `Dispatchers.Main` and the platform IO dispatcher.
 */
data class MainDispatchers(
    val main: CoroutineDispatcher = Dispatchers.Main,
    val io: CoroutineDispatcher = ioDispatcher,
)
