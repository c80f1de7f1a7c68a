/*
 * Turns each problem-report outcome into the message shown to the user, using the strings current
 * when the event arrives. Sent and no-log outcomes map directly to a message. A failed send first
 * tries to export diagnostics for mail.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.alrinor.vpn.desktop.DesktopDiagnostics
import app.alrinor.vpn.support.ProblemReportOutcome
import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ReportProblemCollector(
    private val stringsNow: State<Strings>,
    private val reportMessage: MutableState<String?>,
) : FlowCollector<MainViewModel.Event.ProblemReported> {
    override suspend fun emit(value: MainViewModel.Event.ProblemReported) {
        reportMessage.value = when (value.outcome) {
            ProblemReportOutcome.SENT -> stringsNow.value.reportProblemSent
            ProblemReportOutcome.NO_LOG -> stringsNow.value.reportProblemEmpty
            ProblemReportOutcome.FAILED -> {
                val exported = DesktopDiagnostics.exportForMail()
                if (exported != null) {
                    // The exported file's absolute path is put into the fallback text. If that
                    // text is null, the empty-report message is used instead.
                    stringsNow.value.reportProblemMailFallback(exported.absolutePath) ?: stringsNow.value.reportProblemEmpty
                } else {
                    stringsNow.value.reportProblemEmpty
                }
            }
        }
    }
}
