/*
 * Mirrors each stored server id onto the view model and adopts it as the selected server only when
 * none is selected yet.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StoredServerIdCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel.storedServerId = value
        // A null emission clears storedServerId but leaves the current selection untouched.
        if (value != null) {
            viewModel._state.update {
                // Example: when "b" arrives, a selection of "a" stays "a", while a null selection
                // becomes "b".
                if (it.selectedServerId == null) it.copy(selectedServerId = value) else it
            }
        }
    }
}
