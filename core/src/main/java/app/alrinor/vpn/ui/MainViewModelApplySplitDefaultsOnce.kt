/*
 * Builds a SplitDefaultsApplier from the view model's preferences, split-defaults gateway and
 * installed-apps dependencies, runs applyOnce, logs any thrown failure as a warning, and returns
 * the Result.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.split.SplitDefaultsApplier

suspend fun MainViewModel.applySplitDefaultsOnce(): Result<Set<String>> {
    val result = runCatching {
        SplitDefaultsApplier(
            preferences = dependencies.preferences,
            gateway = dependencies.splitDefaults,
            installedApps = dependencies.installedApps,
        ).applyOnce()
    }
    result.onFailure {
        AppLog.w("AlriNorConnect", "split defaults could not be applied", it)
    }
    return result
}
