package app.alrinor.vpn.support

import app.alrinor.vpn.api.AlriNorApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects a problem report and sends it over [AlriNorApi]. The send is bounded by [timeoutMs],
 * so a hung socket can't leave the caller waiting.
 */
class ProblemReportRepository(
    private val api: AlriNorApi,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val collect: suspend () -> ProblemReport?,
) : ProblemReportGateway {

    override suspend fun send(): ProblemReportOutcome {
        // Cancellation is rethrown so it still propagates; any other collect error, like a null
        // report, gives NO_LOG.
        val report = try { collect() } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        } ?: return ProblemReportOutcome.NO_LOG
        val sent = try {
            // Only the upload is timed; collect is not bounded.
            withTimeoutOrNull(timeoutMs) {
                api.sendDiagnostics(report.header, report.fileName, report.gzippedLog).isSuccessful
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            false
        }
        // A timeout's null and an unsuccessful response both become FAILED.
        return if (sent == true) ProblemReportOutcome.SENT else ProblemReportOutcome.FAILED
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 15_000L
    }
}
