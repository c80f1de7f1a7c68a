/*
 * Names the three results that sending a problem report can end in.
 */
package app.alrinor.vpn.support

/**
 * NO_LOG means collecting gave null or threw; FAILED covers timeouts, exceptions and unsuccessful
 * responses.
 */
enum class ProblemReportOutcome { SENT, NO_LOG, FAILED }
