package app.alrinor.vpn.ui

import kotlinx.coroutines.Job

/**
 * Waits for the pending job to finish.
 */
internal suspend fun joinPending(pending: Job) {
    // This returns once the job completes, cancelled or not.
    pending.join()
}
