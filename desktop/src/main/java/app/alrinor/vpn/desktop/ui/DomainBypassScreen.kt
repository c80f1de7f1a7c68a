/*
 * Renders a screen for editing a list of domains: a text field with an Add button, an optional
 * validation error, the current domains with a delete button on each row, and closing notes. The
 * screen keeps only the draft input text itself; the list and the error come from the caller, and
 * every change goes out through onAdd, onRemove and onInputChanged. Adding does not change the
 * list here: the caller's onAdd decides, and the new list and any DomainRuleError come back as
 * parameters on a later composition. DomainRow draws one entry and reports its deletion through a
 * closure bound to that domain.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.split.DomainRules

/**
 * domains and error are read fresh on each composition, so a shown error stays until the caller
 * passes null; onInputChanged fires on every keystroke and gives the caller a point to clear it.
 */
@Composable
fun DomainBypassScreen(
    domains: List<String>,
    error: DomainRuleError?,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    onInputChanged: () -> Unit,
    onBack: () -> Unit,
) {
    val s = LocalStrings.current
    // The draft text survives recomposition through remember and starts empty; it is not kept once
    // the screen leaves the composition.
    var input by remember { mutableStateOf("") }

    // Whitespace-only input such as "  " does nothing; any other text goes to onAdd untrimmed, and
    // the field is cleared right after the call, whether or not the caller accepted the domain.
    fun submit() {
        if (input.isBlank()) return
        onAdd(input)
        input = ""
    }

    // Padding comes after verticalScroll, so the horizontal inset applies to the scrolled content
    // rather than shrinking the scroll viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        PushedHeader(s.domainsTitle, onBack)
        Text(
            s.domainsHint,
            color = Brand.textMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 16.dp),
        )

        // Add-domain input + Add button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each edit updates the local draft first and then notifies the caller, so the caller
            // sees the change with the new text already held.
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it
                    onInputChanged()
                },
                placeholder = { Text(s.domainsInputHint, color = Brand.textFaint) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = brandTextFieldColors(),
            )
            // enabled uses the same blank check as submit, so a click never reaches submit with
            // empty input.
            TextButton(
                onClick = { submit() },
                enabled = input.isNotBlank(),
            ) {
                // The label colour repeats the blank check so the text looks disabled together
                // with the button.
                Text(
                    s.domainsAdd,
                    color = if (input.isBlank()) Brand.textFaint else Brand.blueText,
                )
            }
        }

        // Inline validation error.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            // s.domainRuleError turns the error value into the message that is shown.
            Text(s.domainRuleError(error), color = Brand.error, fontSize = 12.sp)
        }

        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, bottom = 8.dp),
        ) {
            Text(
                s.domainsSectionList,
                color = Brand.textFaint,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f),
            )
            // The MAX_DOMAINS cap only appears as a label here; nothing on this screen enforces
            // it.
            Text(
                s.domainsLimit(DomainRules.MAX_DOMAINS),
                color = Brand.textFaint,
                fontSize = 11.sp,
            )
        }

        if (domains.isEmpty()) {
            Text(
                s.domainsEmpty,
                color = Brand.textMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(8.dp),
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brand.surface)
                    .border(1.dp, Brand.outline, RoundedCornerShape(16.dp)),
            ) {
                // A divider goes before every row except the first, so three domains get two
                // dividers.
                domains.forEachIndexed { index, domain ->
                    if (index > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Brand.surfaceElevated),
                        )
                    }
                    // The closure captures the domain string, so onRemove receives the text of the
                    // entry rather than its index.
                    DomainRow(domain = domain, onRemove = { onRemove(domain) })
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            s.domainsNoteAwg,
            color = Brand.textFaint,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun DomainRow(domain: String, onRemove: () -> Unit) {
    val s = LocalStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the globe icon as decorative, so accessibility services
        // skip it.
        Icon(globeOffIcon, null, Modifier.size(20.dp), tint = Brand.textMuted)
        // weight(1f) gives the domain text all the width the fixed-size icon and button leave
        // free.
        Text(
            domain,
            color = Brand.textPrimary,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f),
        )
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(36.dp).clip(CircleShape),
        ) {
            Icon(
                trashIcon,
                contentDescription = s.delete,
                modifier = Modifier.size(18.dp),
                tint = Brand.textMuted,
            )
        }
    }
}
