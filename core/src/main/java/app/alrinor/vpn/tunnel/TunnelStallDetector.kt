package app.alrinor.vpn.tunnel

/**
 * Notes:
 * - Window semantics: traffic floors are enforced over the ~[WINDOW_MILLIS]
 *   window ending at each observation, not per consecutive-tick pair.
 * - Samples are evaluated with monotonic deltas only; a gap larger than
 *   [GAP_RESET_STEPS] expected intervals, or an inconsistent reading
 *   (non-advancing clock, shrinking counters), resets the detector and
 *   yields UNOBSERVED.
 * - Post-rekey exception: when a handshake completed inside the compared
 *   window, the configured handshake byte allowances are subtracted from
 *   the deltas before comparing against the floors.
 */
class TunnelStallDetector(private val thresholds: StallThresholds) {

    /** Recent samples, oldest first. */
    private val samples = ArrayDeque<StallSample>()

    /** Minimum TX bytes over [WINDOW_MILLIS] this signature must produce. */
    val minimumWindowTxFloor: Long
        get() = thresholds.txFloor(WINDOW_MILLIS)

    /** Minimum RX bytes over [WINDOW_MILLIS] this signature must produce. */
    val minimumWindowRxFloor: Long
        get() = thresholds.rxFloor(WINDOW_MILLIS)

    /**
     * Feeds one observation. A monitoring gap is measured against
     * [expectedGapMillis]; a non-positive value disables gap detection.
     */
    fun observe(sample: StallSample, expectedGapMillis: Long): StallVerdict {
        val previous = samples.lastOrNull()
        if (previous != null) {
            val monotonicGap = sample.monotonicMillis - previous.monotonicMillis
            // This check runs before the consistency check. With expectedGapMillis = 1000, any gap
            // over 3000 ms discards the history and keeps only this sample as the new baseline.
            if (expectedGapMillis > 0L && monotonicGap > GAP_RESET_STEPS * expectedGapMillis) {
                // Implausible jump: throw the evidence away and re-arm.
                samples.clear()
                samples.addLast(sample)
                return StallVerdict(
                    kind = StallVerdict.Kind.UNOBSERVED,
                    windowMillis = monotonicGap.coerceAtLeast(0L),
                    lastHandshakeMillis = sample.lastHandshakeMillis,
                )
            }
            // A non-advancing clock or shrinking counters would give zero or negative deltas, so
            // the history is rebased instead of judged.
            if (monotonicGap <= 0L || sample.txBytes < previous.txBytes || sample.rxBytes < previous.rxBytes) {
                // Inconsistent reading: rebase without issuing a verdict.
                samples.clear()
                samples.addLast(sample)
                return StallVerdict(
                    kind = StallVerdict.Kind.UNOBSERVED,
                    windowMillis = monotonicGap.coerceAtLeast(0L),
                    lastHandshakeMillis = sample.lastHandshakeMillis,
                )
            }
        }
        samples.addLast(sample)
        prune(sample.monotonicMillis)

        // Window reference: the newest sample at least WINDOW_MILLIS old.
        // Until one exists no verdict is issued.
        val reference = samples.lastOrNull {
            // The newest qualifying sample keeps the window as short as possible. With ticks at 0,
            // 2000, 4000 and 6000, the sample at 2000 is only 4000 ms old, so the reference is 0
            // and the window is 6000 ms.
            sample.monotonicMillis - it.monotonicMillis >= WINDOW_MILLIS
        } ?: return StallVerdict(
            kind = StallVerdict.Kind.WARMING_UP,
            lastHandshakeMillis = sample.lastHandshakeMillis,
        )

        val windowMillis = sample.monotonicMillis - reference.monotonicMillis
        // A handshake counts as inside the window when its timestamp differs from the reference's,
        // including a change from null to a value.
        val handshakeInWindow =
            sample.lastHandshakeMillis != null &&
                sample.lastHandshakeMillis != reference.lastHandshakeMillis
        val rawTx = sample.txBytes - reference.txBytes
        val rawRx = sample.rxBytes - reference.rxBytes
        // The allowance is clamped at zero, so a handshake-only window gives a delta of 0, never a
        // negative one.
        val txDelta = if (handshakeInWindow) (rawTx - thresholds.handshakeTxBytes).coerceAtLeast(0L) else rawTx
        val rxDelta = if (handshakeInWindow) (rawRx - thresholds.handshakeRxBytes).coerceAtLeast(0L) else rawRx
        val txFloor = thresholds.txFloor(windowMillis)
        val rxFloor = thresholds.rxFloor(windowMillis)
        // TX is checked first: low TX means IDLE whatever RX shows. SUSPECT means TX met its floor
        // while RX did not.
        val kind = when {
            txDelta < txFloor -> StallVerdict.Kind.IDLE
            rxDelta < rxFloor -> StallVerdict.Kind.SUSPECT
            else -> StallVerdict.Kind.HEALTHY
        }
        return StallVerdict(
            kind = kind,
            windowMillis = windowMillis,
            txDelta = txDelta,
            rxDelta = rxDelta,
            txFloor = txFloor,
            rxFloor = rxFloor,
            lastHandshakeMillis = sample.lastHandshakeMillis,
        )
    }

    /** Clears the history: the next observe starts a fresh baseline. */
    fun reset() = samples.clear()

    /**
     * Drops the oldest sample while it is older than [HISTORY_MILLIS] and
     * the next one can still serve as a window reference.
     */
    private fun prune(now: Long) {
        // At least one sample always remains, and the one that becomes first must still be a valid
        // window reference. For example, with now = 20000 and samples at 4000 and 10000, the
        // sample at 4000 is dropped.
        while (samples.size > 1 &&
            now - samples[0].monotonicMillis > HISTORY_MILLIS &&
            now - samples[1].monotonicMillis >= WINDOW_MILLIS
        ) {
            samples.removeFirst()
        }
    }

    companion object {
        /** Traffic floors are enforced over roughly this much monotonic time. */
        const val WINDOW_MILLIS = 4_500L

        /** Age beyond which samples may be pruned. */
        const val HISTORY_MILLIS = 15_000L

        /**
         * Inter-sample gaps above this multiple of the expected interval
         * reset the detector.
         */
        const val GAP_RESET_STEPS = 3
    }
}
