@file:JvmName("AutoUpdateSettingKt")

package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.desktop.service.ControlResponse
import kotlinx.coroutines.delay

/**
 * Read the progress a handed-over install is reporting, or nothing when it is not reporting one.
 *
 * A download is capped below 1 so it never reads as finished; `ready` and `installing` read as 1.
 */
fun serviceProgress(answer: ControlResponse): Float? =
    when (answer.updateState) {
        "downloading" -> (answer.updateProgress ?: 0f).coerceIn(0f, 0.99f)
        "checking" -> 0f
        "ready", "installing" -> 1f
        // Any other state, or none, has no progress to mirror.
        else -> null
    }

private const val POLL_MS = 1_000L

/** How long the service may report no progress before we conclude that nothing is in progress. */
internal const val IDLE_GRACE_MS = 20_000L

/** How long a silent service is given to come back before we stop following it. */
internal const val SILENT_GRACE_MS = 60_000L

/** The longest a hand-off is followed. */
internal const val FOLLOW_LIMIT_MS = 30 * 60 * 1_000L

/**
 * Follow an update that was handed over to the service.
 *
 * Starting from [first], the service's status is polled via [poll] every [pause], and any progress is
 * passed to [onProgress]. Ends with [ServiceFollow.FAILED] when the service reports a failure,
 * [ServiceFollow.NOTHING_TO_DO] when it reports no progress for [IDLE_GRACE_MS], and
 * [ServiceFollow.HANDED_OVER] when it stops answering for [SILENT_GRACE_MS] or [FOLLOW_LIMIT_MS] runs out.
 */
suspend fun followService(
    first: ControlResponse,
    poll: () -> ControlResponse,
    onProgress: (Float) -> Unit,
    clock: () -> Long = System::currentTimeMillis,
    pause: suspend () -> Unit = { delay(POLL_MS) },
): ServiceFollow {
    val start = clock()

    // When each condition started, rather than how many times it was seen.
    var idleSince: Long? = null
    var silentSince: Long? = null
    // first is examined before any pause or poll, so an answer that is already failed returns
    // FAILED at once.
    var answer = first

    while (true) {
        // An overall cap, so a hand-off that neither finishes nor fails cannot be followed forever.
        if (clock() - start >= FOLLOW_LIMIT_MS) return ServiceFollow.HANDED_OVER

        val now = clock()

        // A non-ok answer counts as silence, not failure; at the default one-second poll, about
        // sixty straight non-ok answers end the follow.
        if (!answer.ok) {
            silentSince = silentSince ?: now
            if (now - silentSince >= SILENT_GRACE_MS) return ServiceFollow.HANDED_OVER
        } else {
            // Any ok answer restarts the silence window, so a service that answers only now and
            // then never reaches the grace.
            silentSince = null

            // A failed state only counts on an ok answer; on a non-ok answer it is treated as
            // silence.
            when (answer.updateState) {
                "failed" -> return ServiceFollow.FAILED

                else -> {
                    // The idle clock restarts whenever there is progress to show, so a long download
                    // is not mistaken for nothing happening.
                    val progress = serviceProgress(answer)

                    if (progress != null) {
                        idleSince = null
                        onProgress(progress)
                    } else {
                        // Unknown states and a missing state both land here. If idle starts at
                        // 5000 ms, NOTHING_TO_DO comes once now reaches 25000.
                        idleSince = idleSince ?: now
                        if (now - idleSince >= IDLE_GRACE_MS) return ServiceFollow.NOTHING_TO_DO
                    }
                }
            }
        }

        // The pause comes before the poll, so poll is never called before first has been handled.
        pause()
        answer = poll()
    }
}
