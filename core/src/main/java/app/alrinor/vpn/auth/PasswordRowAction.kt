package app.alrinor.vpn.auth

/**
 * What the password row offers: resetting the password, setting one, or nothing.
 */
enum class PasswordRowAction { RESET, SET, NONE }

/**
 * Decides what the "Пароль" row in Settings → Аккаунт does when tapped: nothing when logged out,
 * reset when a password already exists, set when only a verified email is present.
 */
fun passwordRowAction(
    isLoggedIn: Boolean,
    hasPassword: Boolean,
    hasVerifiedEmail: Boolean,
): PasswordRowAction = when {
    !isLoggedIn -> PasswordRowAction.NONE
    // Checked before the email flag, so a user with both a password and a verified email gets
    // reset.
    hasPassword -> PasswordRowAction.RESET
    hasVerifiedEmail -> PasswordRowAction.SET
    else -> PasswordRowAction.NONE
}
