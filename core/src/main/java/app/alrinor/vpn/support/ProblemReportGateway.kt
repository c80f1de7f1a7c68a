package app.alrinor.vpn.support

/** Sends a problem report and tells how it went. */
interface ProblemReportGateway {
    /**
     * Suspends until the send completes, so call it from a coroutine.
     */
    suspend fun send(): ProblemReportOutcome

    /** A gateway that cannot send; every send fails. */
    object None : ProblemReportGateway {
        override suspend fun send(): ProblemReportOutcome = ProblemReportOutcome.FAILED
    }
}
