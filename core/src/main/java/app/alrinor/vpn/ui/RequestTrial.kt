/*
 * Starts a trial through billing; exceptions propagate to the caller unchanged.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.TrialResponse

suspend fun requestTrial(model: MainViewModel): TrialResponse =
    model.dependencies.billingRepository.startTrial()
