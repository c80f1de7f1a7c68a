package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.platform.currentLanguage
import app.alrinor.vpn.platform.epochMillis
import app.alrinor.vpn.update.UpdateStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Refreshes the update manifest and the update, maintenance and notice state derived from it.
 * Unless forced, release builds check at most once an hour while no update or maintenance
 * state is shown; debug builds are not throttled. A dismissed notice stays dismissed.
 */
internal suspend fun checkForUpdate(model: MainViewModel, force: Boolean) {
    if (force) {
        // Only forced checks show the progress flag.
        model._state.update { it.copy(checkingUpdate = true) }
    }
    // Failures are only recorded here and handled after the try/catch.
    var capturedThrowable: Throwable? = null
    try {
        val now = epochMillis()
        val shouldCheck = if (force) true else run {
            // 3600000 ms is one hour; a debug throttle of 0 lets every unforced call fetch.
            val throttle = if (model.dependencies.isDebugBuild) 0L else 3600000L
            val last = model.dependencies.preferences.lastUpdateCheckAt.first()
            // While an update or maintenance state is shown, the throttle is bypassed so a later
            // manifest can clear it.
            now - last >= throttle ||
                model._state.value.update != null ||
                model._state.value.maintenance != null
        }

        if (shouldCheck) {
            // If the fetch throws, nothing below runs, so the last-check time is not advanced and
            // the next call is not throttled.
            val manifest = withContext(model.dispatchers.io) { model.updateChecker.checkForUpdate() }
            model.updateCheckFailed = false
            model.dependencies.preferences.setLastUpdateCheckAt(now)

            val maintenance = manifest.maintenance
            val maintenanceState = if (maintenance.isActive) MaintenanceUiState(
                blocking = maintenance.blockConnect,
                message = model.resolveLocaleMessage(maintenance),
                eta = maintenance.eta,
                infoUrl = maintenance.infoUrl,
            ) else null

            val dismissedNotice = model.dependencies.preferences.dismissedNoticeId.first()
            val ru = currentLanguage() == "ru"

            val notice = manifest.notice?.takeIf { it.id != dismissedNotice }?.let { n ->
                // A notice without a body for the current language is not shown.
                val body = n.body(ru) ?: return@let null
                NoticeUiState(id = n.id, title = n.title(ru), body = body, linkUrl = n.linkUrl)
            }

            val status = manifest.update
            val update = when {
                // A download in flight keeps driving the sheet — a re-check never yanks it.
                model._state.value.update?.installing == true -> model._state.value.update
                status !is UpdateStatus.Available -> null
                else -> {
                    // A skipped optional release stays skipped unless the check was forced.
                    val skipped = model.dependencies.preferences.skippedUpdateVersionCode.first()
                    // A forced release is never hidden by a previous skip.
                    if (!force && !status.forced && status.versionCode == skipped) null
                    else UpdateUiState(status)
                }
            }
            // One state update publishes update, maintenance and notice together; an absent
            // maintenance or notice clears any shown before.
            model._state.update { it.copy(update = update, maintenance = maintenanceState, notice = notice, updateChecked = true) }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) {
            model._state.update { it.copy(checkingUpdate = false) }
            throw e
        }
        capturedThrowable = e
    }
    if (capturedThrowable != null) {
        // Remember the failure so the check is asked for again later.
        model.updateCheckFailed = true
        AppLog.i("AlriNorConnect", "update check did not reach the backend — asking again once it answers")
    }
    // The in-progress flag is cleared whether or not the check succeeded.
    model._state.update { it.copy(checkingUpdate = false) }
}
