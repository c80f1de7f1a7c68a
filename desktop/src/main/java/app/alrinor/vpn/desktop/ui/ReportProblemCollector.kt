package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.alrinor.vpn.desktop.DesktopDiagnostics
import app.alrinor.vpn.support.ProblemReportOutcome
import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ReportProblemCollector(
    private val sNow: State<Strings>,
    private val reportMessage: MutableState<String?>,
) : FlowCollector<MainViewModel.Event.ProblemReported> {
    override suspend fun emit(value: MainViewModel.Event.ProblemReported) {
        // The strings are read at emit time, so the message uses the current language.
        reportMessage.value = when (value.outcome) {
            ProblemReportOutcome.SENT -> sNow.value.reportProblemSent
            ProblemReportOutcome.NO_LOG -> sNow.value.reportProblemEmpty
            ProblemReportOutcome.FAILED -> {
                // On failure, export diagnostics for the user to send by mail.
                val exported = DesktopDiagnostics.exportForMail()
                if (exported != null) {
                    // Uses the empty-log text when there is no mail-fallback message.
                    sNow.value.reportProblemMailFallback(exported.absolutePath) ?: sNow.value.reportProblemEmpty
                } else {
                    sNow.value.reportProblemEmpty
                }
            }
        }
    }
}
