/*
 * Copies each set of package names the flow emits into the view model's state, replacing only the
 * packages field.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PackagesCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(packages: Set<String>) {
        viewModel._state.update { it.copy(packages = packages) }
    }
}
