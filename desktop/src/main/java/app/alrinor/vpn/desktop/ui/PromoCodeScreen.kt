/*
 * Renders a promo-code entry screen: a header with a back action, body text that depends on
 * premium status, a single-line code field with an apply button, an optional error line and a
 * hint. The typed text lives in local state, and whether the code counts as applied is recomputed
 * from it and `savedCode` on every recomposition. When the caller passes a different `savedCode`,
 * the field resets to it; if it matches, the button switches to its applied label and disables.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.alrinor.vpn.ui.ErrorKey

@Composable
fun PromoCodeScreen(
    savedCode: String?,
    isPremium: Boolean,
    error: ErrorKey?,
    onApply: (String) -> Unit,
    onBack: () -> Unit
) {
    val strings = LocalStrings.current
    // Keyed on savedCode so the field resets to the new saved value whenever it changes; null
    // starts the field empty.
    var entered by remember(savedCode) { mutableStateOf(savedCode ?: "") }
    // Counts as applied only when a saved code exists and the entered text matches it ignoring
    // case, so "abc" matches a saved "ABC"; a null or blank saved code never counts.
    val applied = !savedCode.isNullOrBlank() && entered.trim().equals(savedCode, true)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title comes from the shared strings, and the back arrow calls `onBack`.
        PushedHeader(strings.promoCode, onBack)
        Text(
            if (isPremium) strings.promoCodeBodyPremium else strings.promoCodeBody,
            modifier = Modifier.padding(bottom = 16.dp),
            color = Brand.textMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each edit is trimmed before it is stored, so typing "AB " stores "AB"; spaces inside
            // the code are kept.
            OutlinedTextField(
                value = entered,
                onValueChange = { entered = it.trim() },
                modifier = Modifier.weight(1f),
                singleLine = true,
                colors = brandTextFieldColors()
            )
            // Enabled only for non-blank text that is not already applied: with `savedCode` "ABC"
            // and "abc" typed, the button is disabled and shows the applied label in the success
            // colour.
            TextButton(
                onClick = { onApply(entered.trim()) },
                enabled = entered.isNotBlank() && !applied
            ) {
                Text(
                    if (applied) strings.promoCodeApplied else strings.promoCodeApply,
                    color = if (applied) Brand.success else Brand.blueText
                )
            }
        }
        // Shown only while `error` is non-null; the text comes from mapping the key through
        // `strings.error`.
        error?.let { Text(strings.error(it), color = Brand.error, fontSize = 12.sp) }
        Spacer(Modifier.height(10.dp))
        // The null check lets `savedCode` be passed as a non-null string, so the hint can name the
        // applied code.
        Text(
            if (applied && savedCode != null) strings.promoCodeClaimHintApplied(savedCode) else strings.promoCodeClaimHint,
            color = Brand.textFaint,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(24.dp))
    }
}
