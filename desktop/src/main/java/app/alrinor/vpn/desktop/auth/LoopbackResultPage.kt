package app.alrinor.vpn.desktop.auth

/** The page the browser shows once a loopback sign-in redirect has come back. */
internal object LoopbackResultPage {
    fun render(success: Boolean): String =
        if (success) GoogleLoopbackSignIn.SUCCESS_PAGE else GoogleLoopbackSignIn.FAILURE_PAGE
}
