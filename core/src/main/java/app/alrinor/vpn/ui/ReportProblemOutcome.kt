/*
 * Sends the pending problem report and returns its outcome; exceptions are not caught here.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.support.ProblemReportOutcome

internal suspend fun MainViewModel.reportProblemOutcome(): ProblemReportOutcome {
    return dependencies.problemReports.send()
}
