package app.alrinor.vpn.split

import app.alrinor.vpn.api.UpdateApi
import app.alrinor.vpn.logging.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The live [SplitDefaultsGateway]: fetches the default-exclusion list via
 * [UpdateApi], bounded by [timeoutMillis]. When the request fails or times out it
 * falls back to [fallback] - normally [BundledSplitDefaults].
 */
class SplitDefaultsRepository(
    private val api: UpdateApi,
    private val fallback: Set<String> = BundledSplitDefaults.PACKAGES,
    private val timeoutMillis: Long = REQUEST_TIMEOUT_MS,
) : SplitDefaultsGateway {

    override suspend fun defaultExclusions(): Set<String> {
        val fetched = withTimeoutOrNull(timeoutMillis) {
            try {
                // A successful but empty list is returned as is, not replaced by the fallback.
                api.splitDefaults().packages.toSet()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                AppLog.w(TAG, "split defaults unreachable, using the bundled list", error)
                null
            }
        }
        // Fall back to the bundled list on timeout or failure.
        return fetched ?: fallback
    }

    private companion object {
        const val TAG = "SplitDefaults"
        /**
         * 5 seconds.
         */
        const val REQUEST_TIMEOUT_MS = 5_000L
    }
}
