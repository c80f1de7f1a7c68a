/*
 * Adapts MainViewModel.selectPlan into a one-argument callback that passes the plan string through
 * unchanged.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

internal class SelectPlanAction(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override fun invoke(plan: String) {
        viewModel.selectPlan(plan)
    }
}
