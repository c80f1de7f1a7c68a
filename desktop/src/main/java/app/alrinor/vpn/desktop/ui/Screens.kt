/*
 * Compose UI for the sign-in flow. Each screen keeps its typed text in `remember` state, and it
 * lets its main button be pressed only when `state.loading` is false and the fields pass simple
 * local checks. It hands the raw values to its callback and shows progress or the last `AuthError`
 * through `AuthStatus`. Every screen draws inside `ScreenColumn`, and all text comes from
 * `LocalStrings.current`. The layout helpers, the buttons and the icons are shared by the screens,
 * and all colours come from `Brand`.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sign-in screens, the pieces all screens share, and the icons: plain solid shapes on a 24-unit grid.

/** The site the tray's "Website" item and the legal links open. */
const val SITE_BASE = "https://vpn.example/"

/**
 * The viewport is 24 by 24 units inside a 24 dp box, so one path unit is one dp at this size. The
 * path string is parsed by `addPathNodes` into one path with a solid fill. The black fill only
 * shows where no tint is applied; `ProviderIcon` tints it.
 */
private fun icon(name: String, path: String): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    .addPath(addPathNodes(path), fill = SolidColor(Color.Black)).build()

/**
 * Each icon is a top-level value, so it is built once and reused on every recomposition.
 */
val googleIcon = icon("google", "M12 2a10 10 0 1 0 10 10h-10v4h5.7A6 6 0 1 1 16 7.8l2.9-2.8A10 10 0 0 0 12 2z")
val telegramIcon = icon("telegram", "M2 11L22 3l-4 18-6-5-3 4v-6l10-8-12 7z")
val mailIcon = icon("mail", "M2 5h20v14H2V7l10 7 10-7V5z")
val searchIcon = icon("search", "M10 2a8 8 0 1 0 4.9 14.3l5.4 5.4 1.4-1.4-5.4-5.4A8 8 0 0 0 10 2z")
val globeOffIcon = icon("globeOff", "M12 2a10 10 0 1 0 0 20 10 10 0 1 0 0-20zM5 6.4L6.4 5 19 17.6 17.6 19z")
val trashIcon = icon("trash", "M4 4h16v2H4zM6 7h12l-1 14H7z")
val shieldIcon = icon("shield", "M12 2L4 5v6c0 5 3.4 9.7 8 11 4.6-1.3 8-6 8-11V5z")
val crownIcon = icon("crown", "M2 7l5 4 5-7 5 7 5-4-2 12H4z")
val subscriptionIcon = icon("subscription", "M2 5h20v14H2zM2 8v3h20V8z")
val settingsIcon = icon("settings", "M10 2h4l1 3 3-1 2 3-2 3 2 3-2 3-3-1-1 3h-4l-1-3-3 1-2-3 2-3-2-3 2-3 3 1z")

/**
 * The content description is null, so the icon counts as decoration, and the button text next to
 * it carries the meaning.
 */
@Composable
fun ProviderIcon(icon: ImageVector) = Icon(icon, null, Modifier.size(20.dp), tint = Brand.textStrong)

/**
 * This icon is a single bold glyph drawn as text in `Brand.error`, not a vector, so its size
 * follows `fontSize` rather than `Modifier.size`.
 */
@Composable
fun YandexIcon() = Text("Я", color = Brand.error, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)

@Composable
fun HeaderBrand() = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    // The image is loaded by resource name through `painterResource`.
    Image(painterResource("alrinor-icon.png"), null, Modifier.size(40.dp))
    Text("AlriNor VPN", color = Brand.textStrong, fontStyle = FontStyle.Italic, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
}

@Composable
fun PushedHeader(title: String, onBack: () -> Unit) = Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
    // The back label is the localized back string with a leading arrow added in code.
    TextButton(onClick = onBack) { Text("← " + LocalStrings.current.back, color = Brand.blueText) }
    Text(title, color = Brand.textStrong, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/** The column every screen draws in, as PromoCodeScreen does; with [onBack] it opens with a [PushedHeader]. */
@Composable
internal fun ScreenColumn(title: String? = null, onBack: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
) {
    // A title together with `onBack` gives a header with a back button. A title alone gives a bold
    // heading with 16 dp of top padding. With no title nothing is drawn, so the content starts at
    // the top; `AuthGateScreen` relies on this and adds its own spacer.
    if (title != null && onBack != null) PushedHeader(title, onBack)
    else if (title != null) Text(title, Modifier.padding(top = 16.dp), color = Brand.textStrong, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // The content shares the column's 10 dp spacing. Padding is applied after `verticalScroll`, so
    // it scrolls together with the content.
    content()
    // Keeps the last item 24 dp clear of the bottom edge when the column is scrolled to the end.
    Spacer(Modifier.height(24.dp))
}

/**
 * Muted text at 13 sp with a 19 sp line height, used for hints, status and errors. Callers pass a
 * colour to mark errors or fainter hints.
 */
@Composable
internal fun Note(text: String, color: Color = Brand.textMuted) = Text(text, color = color, fontSize = 13.sp, lineHeight = 19.sp)

/**
 * Full width and 48 dp high. Each screen computes `enabled` from `state.loading` and its own field
 * checks.
 */
@Composable
internal fun MainButton(text: String, enabled: Boolean = true, onClick: () -> Unit) = Button(
    onClick, Modifier.fillMaxWidth().height(48.dp), enabled = enabled,
    colors = ButtonDefaults.buttonColors(containerColor = Brand.blue, contentColor = Color.White),
) { Text(text) }

@Composable
internal fun LinkButton(text: String, onClick: () -> Unit) = TextButton(onClick) { Text(text, color = Brand.blueText) }

/**
 * Always single line. `secret` only masks what is shown: `onChange` still receives the raw text,
 * and the caller decides whether to trim it before storing.
 */
@Composable
internal fun Field(value: String, onChange: (String) -> Unit, label: String, secret: Boolean = false) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None, colors = brandTextFieldColors(),
)

@Composable
internal fun ToggleRow(label: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the `Switch` to the right end, whatever the length of the label.
        Column(Modifier.weight(1f)) {
            Text(label, color = Brand.textPrimary, fontSize = 15.sp)
            // The hint line is drawn only when `hint` is not null.
            if (hint != null) Note(hint, Brand.textFaint)
        }
        Switch(checked, onChange)
    }

/** The loader while a request runs, else the last error. */
@Composable
private fun AuthStatus(loading: Boolean, error: AuthError?) {
    // Loading wins: an error is shown only when nothing is running. When there is neither, nothing
    // is drawn and the slot takes no space.
    if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = Brand.blue)
    else if (error != null) Note(LocalStrings.current.authError(error), Brand.error)
}

@Composable
private fun Legal(prefix: String, onOpenUrl: (String) -> Unit) {
    val s = LocalStrings.current
    Note(prefix, Brand.textFaint)
    Row {
        // The link is built by appending to `SITE_BASE`, which ends in '/', so each page name is
        // joined without a separator.
        LinkButton(s.terms) { onOpenUrl(SITE_BASE + "terms") }
        LinkButton(s.privacy) { onOpenUrl(SITE_BASE + "privacy") }
    }
}

/**
 * Same full width and 48 dp height as `MainButton`. The icon slot comes first, then a 10 dp gap,
 * then the label.
 */
@Composable
private fun ProviderButton(text: String, enabled: Boolean, onClick: () -> Unit, icon: @Composable () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(48.dp), enabled = enabled) {
        icon()
        Spacer(Modifier.width(10.dp))
        Text(text, color = Brand.textPrimary)
    }

@Composable
fun AuthGateScreen(
    state: AuthUiState,
    onLoginGoogle: () -> Unit,
    onLoginYandex: () -> Unit,
    onStartTelegram: () -> Unit,
    onChooseOtherMethod: () -> Unit,
    onOpenUrl: (String) -> Unit,
    googleAvailable: Boolean,
    yandexAvailable: Boolean,
    telegramAvailable: Boolean,
    telegramState: TelegramLoginUiState,
    signInRequired: Boolean,
    onContinueWithoutAccount: () -> Unit,
) = ScreenColumn {
    // No title is passed to `ScreenColumn`, so the gate draws its own top spacer, brand header and
    // heading.
    val s = LocalStrings.current
    Spacer(Modifier.height(24.dp))
    HeaderBrand()
    Text(s.gateTitle, color = Brand.textStrong, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Note(s.gateSubtitle)
    // While Telegram waits for the bot, the other ways stay open; picking one cancels the wait.
    val idle = !state.loading && !telegramState.starting
    // `idle` is false while a request is loading or Telegram is starting, and in that time every
    // button here is disabled, email included. Once starting ends and `telegramState.awaiting` is
    // true, all the buttons come back.
    if (googleAvailable) ProviderButton(s.continueWithGoogle, idle, onLoginGoogle) { ProviderIcon(googleIcon) }
    if (yandexAvailable) ProviderButton(s.continueWithYandex, idle, onLoginYandex) { YandexIcon() }
    if (telegramAvailable) ProviderButton(s.continueWithTelegram, idle, onStartTelegram) { ProviderIcon(telegramIcon) }
    // The waiting note depends only on `telegramState.awaiting`, not on `telegramAvailable`.
    if (telegramState.awaiting) Note(s.telegramWaiting)
    ProviderButton(s.continueWithEmail, idle, onChooseOtherMethod) { ProviderIcon(mailIcon) }
    // The loader shows if either flow is busy. When both flows hold an error, the one from `state`
    // is shown.
    AuthStatus(state.loading || telegramState.starting, state.error ?: telegramState.error)
    // A device that has to sign in is not offered the anonymous way.
    if (!signInRequired) LinkButton(s.continueWithoutAccount, onContinueWithoutAccount)
    // Uses the prefix worded for continuing; `RegisterScreen` passes its own.
    Legal(s.legalContinue, onOpenUrl)
}

@Composable
fun EmailLoginScreen(
    state: AuthUiState,
    onLogin: (String, String) -> Unit,
    onOpenRegister: () -> Unit,
    onOpenReset: () -> Unit,
    onBack: () -> Unit,
    onBackToChoice: () -> Unit,
) {
    val s = LocalStrings.current
    // The typed values live only while this screen is in the composition; leaving it and coming
    // back starts with empty fields.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    ScreenColumn(s.loginTitle, onBack) {
        Note(s.loginSubtitle)
        Field(email, { email = it }, s.email)
        Field(password, { password = it }, s.password, secret = true)
        AuthStatus(state.loading, state.error)
        // The email must not be blank, so an address of only spaces keeps the button disabled. The
        // password only has to be non-empty. Both values go to `onLogin` untrimmed.
        MainButton(s.login, !state.loading && email.isNotBlank() && password.isNotEmpty()) { onLogin(email, password) }
        LinkButton(s.forgotPassword, onOpenReset)
        // The two strings are joined with no separator, so any spacing must be inside the
        // localized strings.
        LinkButton(s.noAccount + s.register, onOpenRegister)
        // This is a separate way out from `onBack`, which the header's back button calls.
        LinkButton(s.otherMethods, onBackToChoice)
    }
}

@Composable
fun RegisterScreen(
    state: AuthUiState,
    onRegister: (String, String) -> Unit,
    onOpenLogin: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onBack: () -> Unit,
) {
    val s = LocalStrings.current
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    ScreenColumn(s.registerTitle, onBack) {
        Note(s.registerSubtitle)
        Field(email, { email = it }, s.email)
        Field(password, { password = it }, s.password, secret = true)
        Note(s.passwordHint, Brand.textFaint)
        Field(again, { again = it }, s.confirmPassword, secret = true)
        // The mismatch note appears only once something is typed in the confirmation field. For
        // example, "abc1" against "abc" shows the note; an empty confirmation shows nothing.
        if (again.isNotEmpty() && again != password) Note(s.passwordsMismatch, Brand.error)
        AuthStatus(state.loading, state.error)
        // `again == password` also keeps the button disabled while the confirmation is still
        // empty. Password strength is not checked here: a weak password comes back as
        // `state.error`.
        MainButton(s.register, !state.loading && email.isNotBlank() && password.isNotEmpty() && again == password) {
            onRegister(email, password)
        }
        // Joined the same way as the login screen's register link.
        LinkButton(s.haveAccount + s.login, onOpenLogin)
        Legal(s.legalRegister, onOpenUrl)
    }
}

@Composable
fun OtpScreen(state: AuthUiState, email: String, onVerify: (String) -> Unit, onResend: () -> Unit, onBack: () -> Unit) {
    val s = LocalStrings.current
    // The code is stored trimmed on every edit. Only outer whitespace goes, so " 123 456 " becomes
    // "123 456".
    var code by remember { mutableStateOf("") }
    ScreenColumn(s.otpTitle, onBack) {
        Note(s.codeSentTo(email))
        Field(code, { code = it.trim() }, s.codeFromEmail)
        Note(s.spamHint, Brand.textFaint)
        AuthStatus(state.loading, state.error)
        // The only local check on the code is that it is not empty; it has no length or digit
        // check.
        MainButton(s.confirm, !state.loading && code.isNotEmpty()) { onVerify(code) }
        // Resend is never disabled, so it can be pressed while a request is loading.
        LinkButton(s.resendCode, onResend)
    }
}

@Composable
fun ResetRequestScreen(state: AuthUiState, onRequest: (String) -> Unit, onBack: () -> Unit) {
    val s = LocalStrings.current
    var email by remember { mutableStateOf("") }
    ScreenColumn(s.resetTitle, onBack) {
        Note(s.resetSubtitle)
        Field(email, { email = it }, s.email)
        AuthStatus(state.loading, state.error)
        MainButton(s.sendCode, !state.loading && email.isNotBlank()) { onRequest(email) }
        // Calls the same `onBack` as the header's back button.
        LinkButton(s.backToLogin, onBack)
    }
}

@Composable
fun ResetConfirmScreen(state: AuthUiState, email: String, onConfirm: (String, String) -> Unit, onResend: () -> Unit, onBack: () -> Unit) {
    val s = LocalStrings.current
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    ScreenColumn(s.resetTitle, onBack) {
        Note(s.codeWeSentTo(email))
        // Trimmed the same way as in `OtpScreen`. Unlike `RegisterScreen`, the new password has no
        // confirmation field.
        Field(code, { code = it.trim() }, s.codeFromEmail)
        Field(password, { password = it }, s.newPassword, secret = true)
        AuthStatus(state.loading, state.error)
        // Both the code and the new password only have to be non-empty before `onConfirm` gets
        // them.
        MainButton(s.savePassword, !state.loading && code.isNotEmpty() && password.isNotEmpty()) { onConfirm(code, password) }
        LinkButton(s.resendCode, onResend)
    }
}
