/*
 * Renders one billing plan as a selectable row with a radio button, the plan name with its device
 * and day summary, and a price on the right. The price comes from the state's quote for this plan
 * when that quote carries a discount; otherwise it comes from the plan itself.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.ui.UiState

// Card content for a single plan on the premium screen.
@Composable
internal fun ColumnScope.premiumPlanContent(
    state: UiState,
    plan: BillingPlan,
    onSelectPlan: (String) -> Unit,
    s: Strings,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the name block whatever width remains after the price is measured, so
        // long names wrap instead of pushing the price off the row.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The button only mirrors state.selectedPlanId. A click just reports plan.id, so it
            // appears checked only after the caller updates the state.
            RadioButton(
                selected = state.selectedPlanId == plan.id,
                onClick = { onSelectPlan(plan.id) },
            )
            Column {
                Text(plan.name, fontWeight = FontWeight.SemiBold)
                Text(
                    s.planDevicesDays(plan.maxDevices, plan.durationDays),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // There is no quote when no entry is stored under this plan id.
        val quote = state.planQuotes[plan.id]
        // A missing quote or a discountRub of zero or less falls back to plan.priceRub. For
        // example, a quote with discountRub 0 shows only the list price, even if its finalPriceRub
        // differs.
        if (quote != null && quote.discountRub > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatRub(quote.originalPriceRub),
                    textDecoration = TextDecoration.LineThrough,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    formatRub(quote.finalPriceRub),
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Text(formatRub(plan.priceRub), fontWeight = FontWeight.Bold)
        }
    }
}
