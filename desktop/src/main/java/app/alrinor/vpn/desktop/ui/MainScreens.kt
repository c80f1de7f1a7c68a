/*
 * Compose screens for the desktop shell's home, locations, premium, device-slot, devices,
 * settings, language, theme, referral and about views. Most read one UiState snapshot, and the
 * slot and devices screens take their own sub-states. Local UI-only values live in remember: the
 * search query, favourites filter, copied flag and launch-at-login switch. connectBlock holds the
 * single rule for whether a connect may start, and HomeScreen uses it both to enable the button
 * and to pick the hint beneath it. The Section, Card, NavRow and ChoiceRow helpers give the
 * screens one look, and isoDate turns server timestamps into local dates.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.alrinor.vpn.desktop.DesktopBuildConfig
import app.alrinor.vpn.tunnel.RoutingMode
import app.alrinor.vpn.ui.CheckoutUiState
import app.alrinor.vpn.ui.AUTO_SERVER_ID
import app.alrinor.vpn.ui.DevicesUiState
import app.alrinor.vpn.ui.DiscountReason
import app.alrinor.vpn.ui.PaymentChannel
import app.alrinor.vpn.ui.PremiumPresentation
import app.alrinor.vpn.ui.LocationRow
import app.alrinor.vpn.ui.LocationsPresentation
import app.alrinor.vpn.ui.RevokeAction
import app.alrinor.vpn.ui.SlotOffer
import app.alrinor.vpn.ui.SlotRefusal
import app.alrinor.vpn.ui.SlotUiState
import app.alrinor.vpn.ui.SupportLinks
import app.alrinor.vpn.ui.ThemeMode
import app.alrinor.vpn.ui.UiState
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// The main shell's screens, each in its plainest form: it shows what its parameters carry and
// calls the callbacks it is given.

/** The text that says why a connect cannot start now, or null when it can. */
internal fun connectBlock(state: UiState): ((Strings) -> String)? {
    // Null when nothing is selected or the selected id is not in the loaded list, for example
    // before servers arrive.
    val server = state.servers.firstOrNull { it.id == state.selectedServerId }
    // The first matching branch wins. A signed-out user during blocking maintenance gets the
    // maintenance text, and the premium check runs only once a server was found.
    return when {
        state.maintenance?.blocking == true -> Strings::connectBlockedMaintenance
        // Signed out, connecting, connected, loading and refreshing all share one busy hint;
        // HomeScreen hides this hint when signed out.
        !state.isLoggedIn || state.connecting || state.connected || state.loading || state.refreshing -> Strings::connectBusyHint
        server == null -> Strings::connectNoServer
        // A locked server blocks only the free tier; premium users fall through to null.
        server.locked && !state.isPremium -> Strings::connectNeedsPremium
        else -> null
    }
}

/** True when a connect can start now: signed in, idle, a server picked that the tier may use, no blocking maintenance. */
fun canConnectNow(state: UiState): Boolean = connectBlock(state) == null

/** An ISO date-time as a date in [lang]; the text itself when it does not parse. */
private fun isoDate(iso: String, lang: Locale): String =
    runCatching { OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy", lang)) }.getOrDefault(iso)

/**
 * Small faint caption that opens a group of rows.
 */
@Composable
private fun Section(text: String) = Text(text, Modifier.padding(top = 8.dp), color = Brand.textFaint, fontSize = 11.sp)

/**
 * Background and border use the same 16 dp shape so the fill and outline line up; children are
 * spaced 6 dp apart.
 */
@Composable
private fun Card(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxWidth().background(Brand.surface, RoundedCornerShape(16.dp))
        .border(1.dp, Brand.outline, RoundedCornerShape(16.dp)).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) { content() }

/**
 * The whole row is the click target, and the value text is optional.
 */
@Composable
private fun NavRow(label: String, value: String?, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the spare width, pushing the value and chevron to the right
        // edge.
        Text(label, Modifier.weight(1f), color = Brand.textPrimary, fontSize = 15.sp)
        if (value != null) Text(value, color = Brand.textMuted, fontSize = 13.sp)
        Text("  ›", color = Brand.textFaint)
    }

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The radio button and the row both call onClick, so a click anywhere on the row selects
        // it.
        RadioButton(selected, onClick)
        Text(label, color = Brand.textPrimary, fontSize = 15.sp)
    }

/**
 * The when is exhaustive, so a new ThemeMode entry needs a case here before this compiles.
 */
private fun themeName(s: Strings, mode: ThemeMode) = when (mode) {
    ThemeMode.SYSTEM -> s.themeSystem
    ThemeMode.LIGHT -> s.themeLight
    ThemeMode.DARK -> s.themeDark
}

/** The check-for-updates link of Settings and About: "up to date" only after a check that offers nothing. */
private fun updateCheckLabel(s: Strings, state: UiState) = when {
    // An in-progress check takes precedence over any earlier result.
    state.checkingUpdate -> s.checkingUpdate
    // With updateChecked true and an update found, the label stays on the plain check text, since
    // the update itself is shown elsewhere.
    state.updateChecked && state.update == null -> s.updateUpToDate
    else -> s.checkUpdate
}

/**
 * Stacks optional cards for maintenance, notice and update, then the status, location, connect
 * controls, premium links, referral banner and the VPN disclosure dialog.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onConnectToggle: () -> Unit,
    onOpenPremium: () -> Unit,
    onOpenPromo: () -> Unit,
    onSelectLocation: () -> Unit,
    onAcceptDisclosure: () -> Unit,
    onDismissDisclosure: () -> Unit,
    onCancelConnect: () -> Unit,
    onDismissNotice: () -> Unit,
    onOpenNoticeLink: () -> Unit,
    onStartUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    onStartTrial: () -> Unit,
    onDismissReferralBanner: () -> Unit,
) = ScreenColumn(LocalStrings.current.homeTab) {
    val s = LocalStrings.current
    // The maintenance card shows whether or not it blocks connecting; its message line is
    // optional.
    state.maintenance?.let { m -> Card { Text(s.maintenanceTitle, color = Brand.goldText); m.message?.let { Note(it) } } }
    state.notice?.let { n ->
        Card {
            n.title?.let { Text(it, color = Brand.textStrong) }
            Note(n.body)
            Row {
                // The website link appears only when the notice carries a link.
                if (n.linkUrl != null) LinkButton(s.website, onOpenNoticeLink)
                LinkButton(s.cdClose, onDismissNotice)
            }
        }
    }
    state.update?.let { u ->
        Card {
            Text(s.updateHeadline(u.available.forced, u.available.versionName), color = Brand.textStrong)
            u.error?.let { Note(s.error(it), Brand.error) }
            // Progress is scaled by 100 and truncated, so 0.427 shows 42. While installing, the
            // update and later buttons are replaced by this line.
            if (u.installing) Note(s.downloading((u.progress * 100).toInt())) else Row {
                LinkButton(s.update, onStartUpdate)
                // A forced update offers no way to postpone it.
                if (!u.available.forced) LinkButton(s.later, onDismissUpdate)
            }
        }
    }
    // Only the connected state turns the status text green.
    Text(s.status(state.status, state.statusArg), color = if (state.connected) Brand.success else Brand.textStrong, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    state.error?.let { Note(s.error(it, state.errorArg), Brand.error) }
    val server = state.servers.firstOrNull { it.id == state.selectedServerId }
    // A missing server or the auto entry both show the auto label; otherwise the value reads
    // "country, city".
    NavRow(s.locationsTitle, server?.takeIf { it.id != AUTO_SERVER_ID }?.let { it.country + ", " + it.city } ?: s.serverAuto, onSelectLocation)
    // Connecting is checked before connected, so a cancel button is shown during the attempt.
    when {
        state.connecting -> {
            Note(s.connectingTitle)
            MainButton(s.cancel, onClick = onCancelConnect)
        }
        state.connected -> MainButton(s.disconnect, onClick = onConnectToggle)
        else -> {
            // The enabled flag and the hint below both come from connectBlock, so the button is
            // never disabled without a reason shown, except when signed out.
            MainButton(s.connect, canConnectNow(state), onConnectToggle)
            // When signed out, the busy hint is suppressed even though the button stays disabled.
            connectBlock(state)?.let { if (state.isLoggedIn) Note(it(s), Brand.textFaint) }
        }
    }
    // The premium and trial links appear only on the free tier, and the trial link only when a
    // trial is offered; the promo link always shows.
    if (!state.isPremium) {
        LinkButton(s.getPremium, onOpenPremium)
        if (state.trialAvailable) LinkButton(s.startTrial, onStartTrial)
    }
    LinkButton(s.promoCode, onOpenPromo)
    // A refused trial (or promo code) shows beside its link.
    state.premiumError?.let { Note(s.error(it), Brand.error) }
    if (state.referralBannerVisible) Card {
        Text(s.mainReferralBannerTitle, color = Brand.textStrong)
        Note(s.mainReferralBannerSubtitle)
        LinkButton(s.cdClose, onDismissReferralBanner)
    }
    // Tapping outside the dialog and declining both call onDismissDisclosure; only accept calls
    // onAcceptDisclosure.
    if (state.vpnDisclosureVisible) AlertDialog(
        onDismissRequest = onDismissDisclosure,
        confirmButton = { LinkButton(s.vpnDisclosureAccept, onAcceptDisclosure) },
        dismissButton = { LinkButton(s.vpnDisclosureDecline, onDismissDisclosure) },
        title = { Text(s.vpnDisclosureTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The five disclosure paragraphs are rendered in this fixed order.
                listOf(s.vpnDisclosureTunnel, s.vpnDisclosureEncryption, s.vpnDisclosureNoLogs, s.vpnDisclosureProcessed, s.vpnDisclosureConsent)
                    .forEach { Note(it) }
            }
        },
    )
}

/**
 * Filtering, grouping, recents and auto-row rules come from LocationsPresentation.build; this
 * screen renders that result and routes taps.
 */
@Composable
fun LocationsScreen(
    state: UiState,
    lang: Locale,
    onLocationSelect: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onOpenPremium: () -> Unit,
    onClose: () -> Unit,
) {
    val s = LocalStrings.current
    // The query and favourites filter are kept only in composition, so they reset each time the
    // screen is opened.
    var query by remember { mutableStateOf("") }
    var favoritesOnly by remember { mutableStateOf(false) }
    ScreenColumn(s.locationsTitle, onClose) {
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, colors = brandTextFieldColors(),
            placeholder = { Text(s.locationsSearchHint) },
            leadingIcon = { Icon(searchIcon, null, Modifier.size(18.dp), tint = Brand.textFaint) },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips read one boolean, so exactly one of them is selected at a time.
            FilterChip(!favoritesOnly, { favoritesOnly = false }, { Text(s.locationsChipAll) })
            FilterChip(favoritesOnly, { favoritesOnly = true }, { Text(s.locationsChipFavorites) })
        }
        if (state.connected) Note(s.locationsSwitchWhileConnected, Brand.textFaint)
        if (state.servers.isEmpty()) Note(s.loadingServers)
        // Rebuilt on every recomposition from the current list, query and filter.
        val ui = LocationsPresentation.build(
            state.servers, state.selectedServerId, state.favoriteServerIds, state.recentServerIds, query, favoritesOnly, lang,
        )
        // The auto row stays hidden while the server list is empty, even if the presentation
        // offers it.
        if (ui.showAuto && state.servers.isNotEmpty()) Column(Modifier.fillMaxWidth().clickable { onLocationSelect(AUTO_SERVER_ID) }.padding(vertical = 8.dp)) {
            Text(s.serverAuto, fontSize = 15.sp, color = if (ui.autoSelected) Brand.blueText else Brand.textPrimary)
            Note(s.serverAutoSubtitle, Brand.textFaint)
        }
        // One row renderer is shared by the recent and country sections, so the same server can
        // appear in both.
        val row = @Composable { r: LocationRow ->
            Row(
                Modifier.fillMaxWidth().clickable { if (r.locked && !state.isPremium) onOpenPremium() else onLocationSelect(r.id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null subtitle leaves the title alone; otherwise it becomes "title, subtitle".
                Text(
                    r.title + r.subtitle?.let { ", $it" }.orEmpty(), Modifier.weight(1f), fontSize = 15.sp,
                    color = if (r.selected) Brand.blueText else Brand.textPrimary,
                )
                if (r.locked && !state.isPremium) Text(s.premiumBadge, color = Brand.goldText, fontSize = 12.sp)
                // The star has its own button, so toggling a favourite goes through
                // onToggleFavorite rather than the row's select action.
                TextButton({ onToggleFavorite(r.id) }) {
                    Text(if (r.favorite) "★" else "☆", color = Brand.goldText, fontSize = 18.sp)
                }
            }
        }
        if (ui.recent.isNotEmpty()) {
            Section(s.locationsSectionRecent)
            ui.recent.forEach { row(it) }
        }
        ui.countries.forEach { c ->
            Section(c.country)
            c.rows.forEach { row(it) }
        }
        // Shown when the presentation reports empty, or when servers exist but filtering left no
        // country group.
        if (ui.isEmpty || (ui.countries.isEmpty() && state.servers.isNotEmpty())) Note(s.locationsEmpty)
    }
}

/**
 * Lists plans, discount notes and payment options; which payment controls appear is decided by
 * PremiumPresentation.paymentLayout.
 */
@Composable
fun PremiumScreen(
    state: UiState,
    lang: Locale,
    onSelectPlan: (String) -> Unit,
    onBuyPlan: (String, Int) -> Unit,
    onCancelCheckout: () -> Unit,
    onOpenBot: () -> Unit,
    onBack: () -> Unit,
) = ScreenColumn(LocalStrings.current.premium, onBack) {
    val s = LocalStrings.current
    Note(s.premiumSubtitle)
    // The expiry shows only for premium users with both a subscription and an expiry; a date that
    // does not parse is shown as sent.
    if (state.isPremium) state.subscription?.expiresAt?.let { Note(s.premiumUntil(isoDate(it, lang)), Brand.success) }
    if (state.premiumLoading) CircularProgressIndicator(color = Brand.blue)
    state.premiumError?.let { Note(s.error(it), Brand.error) }
    // The credit balance is shown only when it is positive.
    if (state.creditBalanceRub > 0) Note(s.creditBalance(formatRub(state.creditBalanceRub)))
    state.premiumPlans.forEach { plan ->
        Column(Modifier.fillMaxWidth().background(Brand.surface, RoundedCornerShape(16.dp)).border(1.dp, Brand.outline, RoundedCornerShape(16.dp))) {
            premiumPlanContent(state, plan, onSelectPlan, s)
        }
    }
    // Null means no charge could be worked out for the selection; a null reason adds no note.
    PremiumPresentation.charge(state.premiumPlans, state.planQuotes, state.selectedPlanId)?.let { c ->
        val off = formatRub(c.discountRub)
        when (c.reason) {
            DiscountReason.PROMO -> Note(s.discountFromPromo(off), Brand.success)
            // Referral and credit discounts share one message.
            DiscountReason.REFERRAL, DiscountReason.CREDIT -> Note(s.discountFromReferral(off), Brand.success)
            null -> Unit
        }
    }
    val pay = PremiumPresentation.paymentLayout(
        state.checkout, state.paymentMethods, state.accountIdentified, state.premiumLoading, state.selectedPlanId != null,
    )
    // While a checkout is waiting, the pay buttons give way to a pending note and cancel.
    if (pay.waiting != null) {
        Note(s.checkoutPending)
        LinkButton(s.checkoutCancel, onCancelCheckout)
    } else pay.buttons.forEach { channel ->
        val id = state.selectedPlanId
        when (channel) {
            // The method codes are 1 for card and 2 for SBP, the same codes BuySlotScreen looks
            // for in paymentMethods. The button is disabled without a selected plan, and id?.let
            // guards the call again.
            PaymentChannel.CARD -> MainButton(s.payCard, pay.canPayInApp && id != null) { id?.let { onBuyPlan(it, 1) } }
            PaymentChannel.SBP -> MainButton(s.paySbp, pay.canPayInApp && id != null) { id?.let { onBuyPlan(it, 2) } }
            // The bot channel needs no plan id; it only opens the bot.
            PaymentChannel.BOT -> LinkButton(s.getPremiumTelegram, onOpenBot)
        }
    }
}

/**
 * Picks one view from the sign-in state, the slot's loading or error state and the offer's
 * refusal, then adds the devices link and any price-change dialog.
 */
@Composable
fun BuySlotScreen(
    slot: SlotUiState?,
    checkout: CheckoutUiState?,
    paymentMethods: List<Int>,
    accountIdentified: Boolean,
    lang: Locale,
    onBuySlotCard: () -> Unit,
    onBuySlotSbp: () -> Unit,
    onOpenPremium: () -> Unit,
    onSlotPriceConfirm: () -> Unit,
    onSlotPriceDismiss: () -> Unit,
    onGoDevices: () -> Unit,
    onOpenPremiumFromSlot: () -> Unit,
    onCancelCheckout: () -> Unit,
    onLoadQuote: () -> Unit,
    onBack: () -> Unit,
) = ScreenColumn(LocalStrings.current.slotTitle, onBack) {
    val s = LocalStrings.current
    val offer = slot?.offer
    // Branch order matters: an unidentified account sees the sign-in text even while the offer is
    // still loading.
    when {
        !accountIdentified || offer?.refusal == SlotRefusal.SIGN_IN_REQUIRED -> {
            Text(s.slotSigninTitle, color = Brand.textStrong)
            Note(s.slotSigninText)
        }
        // A null slot is treated as still loading.
        slot == null || slot.loading -> Note(s.slotLoading)
        offer == null -> {
            // Without an offer, the slot error is shown if present, otherwise the generic
            // unavailable text, with a retry.
            Note(slot.error?.let { s.error(it) } ?: s.slotUnavailableText, Brand.error)
            LinkButton(s.retry, onLoadQuote)
        }
        offer.refusal == SlotRefusal.NO_SUBSCRIPTION -> {
            Text(s.slotNosubTitle, color = Brand.textStrong)
            Note(s.slotNosubText)
            MainButton(s.slotNosubCta, onClick = onOpenPremiumFromSlot)
        }
        offer.refusal == SlotRefusal.BELOW_MINIMUM_PRICE -> {
            Text(s.slotMinTitle, color = Brand.textStrong)
            Note(s.slotMinText(offer.daysRemaining, formatRub(offer.priceRub)))
        }
        // Any other refusal falls back to the generic unavailable view with a retry.
        offer.refusal != null -> {
            Text(s.slotUnavailableTitle, color = Brand.textStrong)
            Note(s.slotUnavailableText)
            LinkButton(s.retry, onLoadQuote)
        }
        else -> {
            val price = formatRub(offer.priceRub)
            Note(s.slotTotal + ": " + price)
            // Shows the device allowance after the purchase alongside the current one.
            Note(s.slotBenefitAllowance(offer.allowanceAfter, offer.allowanceNow))
            offer.expiresAt?.let { Note(s.slotBenefitExpiry(isoDate(it, lang))) }
            slot.error?.let { Note(s.error(it), Brand.error) }
            // A pending checkout replaces the pay buttons with a pending note and cancel.
            if (checkout != null) {
                Note(s.checkoutPending)
                LinkButton(s.checkoutCancel, onCancelCheckout)
            } else {
                // Card (1) and SBP (2) appear only when listed in paymentMethods, and both are
                // disabled while a purchase is in flight; the bot link is always offered.
                if (1 in paymentMethods) MainButton(s.slotPayCard(price), !slot.buying, onBuySlotCard)
                if (2 in paymentMethods) MainButton(s.slotPaySbp(price), !slot.buying, onBuySlotSbp)
                LinkButton(s.slotPayBot, onOpenPremium)
            }
        }
    }
    // The devices link shows under every branch.
    LinkButton(s.devicesManage, onGoDevices)
    // The dialog overlays whichever branch is shown; its text gives the charged and shown prices,
    // and the confirm button repeats the charged amount.
    slot?.priceConfirm?.let { c ->
        AlertDialog(
            onDismissRequest = onSlotPriceDismiss,
            confirmButton = { LinkButton(s.slotPriceChangedConfirm(formatRub(c.chargedRub)), onSlotPriceConfirm) },
            dismissButton = { LinkButton(s.cancel, onSlotPriceDismiss) },
            title = { Text(s.slotPriceChangedTitle) },
            text = { Text(s.slotPriceChangedText(formatRub(c.chargedRub), formatRub(c.shownRub)) + " " + s.slotPriceChangedDays(c.daysRemaining)) },
        )
    }
}

/**
 * Renders the device list from devices.view, the buy-slot link, and a revoke confirmation driven
 * by devices.confirm.
 */
@Composable
fun DevicesScreen(
    devices: DevicesUiState?,
    slotQuote: SlotOffer?,
    lang: Locale,
    onAskRevokeDevice: (String) -> Unit,
    onRevokeDevice: (String) -> Unit,
    onDismissRevokeConfirm: () -> Unit,
    onOpenBuySlot: () -> Unit,
    onReload: () -> Unit,
    onClose: () -> Unit,
) = ScreenColumn(LocalStrings.current.devicesTitle, onClose) {
    val s = LocalStrings.current
    val view = devices?.view
    // The error note shows above both the loading and loaded views.
    devices?.error?.let { Note(s.error(it), Brand.error) }
    if (view == null) {
        // A missing view means still loading when devices is null or loading; otherwise a retry is
        // offered.
        if (devices == null || devices.loading) Note(s.devicesLoading) else LinkButton(s.retry, onReload)
    } else {
        Text(s.devicesCounter(view.activeCount, view.allowance), color = Brand.textStrong)
        if (view.showLagHint) Note(s.devicesLagHint, Brand.textFaint)
        if (view.rows.isEmpty()) Note(s.devicesEmpty)
        view.rows.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The name falls back from model to OS label to the unknown-platform text, and
                    // the current device gets a suffix.
                    Text((row.model ?: row.osLabel ?: s.devicePlatformUnknown) + if (row.isCurrent) " · " + s.devicesCurrent else "", color = Brand.textPrimary)
                    // An active session wins over the last-seen date; with neither, the seen part
                    // is empty.
                    val seen = if (row.hasActiveSession) s.devicesConnectedNow else row.lastSeenAt?.let { s.devicesLastSeen(isoDate(it, lang)) }.orEmpty()
                    Note(s.devicesLine(row.osLabel ?: s.devicePlatformUnknown, seen), Brand.textFaint)
                }
                // This only asks for confirmation; the revoke itself happens in the dialog.
                if (row.revoke != RevokeAction.NONE) LinkButton(s.devicesRevoke) { onAskRevokeDevice(row.id) }
            }
        }
        if (view.showSoloNote) Note(s.devicesSoloNote)
    }
    // The caption with the new allowance needs a quote with no refusal; otherwise the plain
    // buy-slot link shows.
    if (slotQuote != null && slotQuote.refusal == null) LinkButton(s.devicesBuySlotCaption(slotQuote.allowanceAfter), onOpenBuySlot)
    else LinkButton(s.devicesBuySlotPlus, onOpenBuySlot)
    devices?.confirm?.let { row ->
        // The current device is not unlinked from here: the dialog only explains that.
        val current = row.revoke == RevokeAction.EXPLAIN_CURRENT
        // For the current device, the confirm button only dismisses and there is no cancel; for
        // other devices, confirm calls onRevokeDevice with the row id.
        AlertDialog(
            onDismissRequest = onDismissRevokeConfirm,
            confirmButton = {
                if (current) LinkButton(s.devicesRevokeCurrentOk, onDismissRevokeConfirm)
                else LinkButton(s.devicesRevokeConfirm) { onRevokeDevice(row.id) }
            },
            dismissButton = { if (!current) LinkButton(s.cancel, onDismissRevokeConfirm) },
            title = { Text(if (current) s.devicesRevokeCurrentTitle else s.devicesRevokeTitle(row.model ?: row.osLabel ?: s.devicePlatformUnknown)) },
            text = { Text(if (current) s.devicesRevokeCurrentText else s.devicesRevokeText) },
        )
    }
}

/**
 * Groups rows into account, connection, network, app and security sections. Most rows read
 * UiState, and launch-at-login is read from the system here.
 */
@Composable
fun SettingsScreen(
    state: UiState,
    currentLang: Lang,
    killSwitchEnabled: Boolean,
    onOpenAbout: () -> Unit,
    onOpenReferral: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenTheme: () -> Unit,
    onOpenLocations: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenBuySlot: () -> Unit,
    onOpenPromo: () -> Unit,
    onSaveAutoReconnect: (Boolean) -> Unit,
    onKillSwitchToggle: (Boolean) -> Unit,
    onOpenDomains: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onLogout: () -> Unit,
    autoUpdateEnabled: Boolean?,
    onSetAutoUpdate: (Boolean) -> Unit,
    onCheckUpdate: () -> Unit,
    crashReportsEnabled: Boolean?,
    onSetCrashReports: (Boolean) -> Unit,
    onSelectRoutingMode: (RoutingMode) -> Unit,
    onSetLocalNetworkAccess: (Boolean) -> Unit,
) = ScreenColumn(LocalStrings.current.settings) {
    val s = LocalStrings.current
    // Read from the system on entry; a switch shows what the system holds after the change.
    val launchAtLogin = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition and replaces the false placeholder with the
    // system value.
    LaunchedEffect(Unit) { launchAtLogin.value = readLaunchAtLogin() }
    // This scope is tied to the screen, so an apply still running when the screen closes is
    // cancelled.
    val scope = rememberCoroutineScope()

    Section(s.accountSection)
    // The value falls back from email to the tier name, and the row opens the devices screen.
    NavRow(s.account, state.email ?: if (state.isPremium) s.premium else s.tierFree, onOpenDevices)
    // When the allowance is null, the active count is passed for both numbers.
    NavRow(s.devicesLabel, state.deviceUsage?.let { s.devicesInUse(it.active, it.allowance ?: it.active) }, onOpenDevices)
    NavRow(s.devicesBuySlot, null, onOpenBuySlot)
    NavRow(s.promoCode, state.claimedPromoCode, onOpenPromo)
    NavRow(s.referralTitle, null, onOpenReferral)

    Section(s.connectionSection)
    val server = state.servers.firstOrNull { it.id == state.selectedServerId }
    NavRow(s.locationsTitle, server?.takeIf { it.id != AUTO_SERVER_ID }?.let { it.country + ", " + it.city } ?: s.serverAuto, onOpenLocations)
    // The hint depends on the tier; the switch itself works the same for both.
    ToggleRow(s.autoConnect, if (state.isPremium) s.autoConnectHint else s.autoConnectFreeHint, state.autoConnectEnabled, onSaveAutoReconnect)
    ToggleRow(s.killSwitch, s.killSwitchHint, killSwitchEnabled, onKillSwitchToggle)
    ToggleRow(s.localNetwork, s.localNetworkHint, state.localNetworkAccessEnabled, onSetLocalNetworkAccess)

    Section(s.networkSection)
    Text(s.routingModeLabel, color = Brand.textPrimary, fontSize = 15.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(state.routingMode == RoutingMode.FULL, { onSelectRoutingMode(RoutingMode.FULL) }, { Text(s.routingFull) })
        FilterChip(state.routingMode == RoutingMode.SMART, { onSelectRoutingMode(RoutingMode.SMART) }, { Text(s.routingSmart) })
    }
    // An empty bypass list shows the off label; otherwise it shows the domain count.
    NavRow(s.domainsTitle, if (state.bypassDomains.isEmpty()) s.domainsOff else s.domainsCount(state.bypassDomains.size), onOpenDomains)

    Section(s.appSection)
    NavRow(s.languageLabel, currentLang.display, onOpenLanguage)
    NavRow(s.themeLabel, themeName(s, state.themeMode), onOpenTheme)
    // The new value and the state holder go to applyLaunchAtLogin, which updates the switch with
    // the result.
    ToggleRow(s.launchAtLogin, s.launchAtLoginHint, launchAtLogin.value) { scope.launch { applyLaunchAtLogin(it, launchAtLogin) } }
    // A null setting hides the row; crash reports below follow the same rule.
    if (autoUpdateEnabled != null) ToggleRow(s.autoUpdate, s.autoUpdateHint, autoUpdateEnabled, onSetAutoUpdate)
    LinkButton(updateCheckLabel(s, state), onCheckUpdate)
    if (crashReportsEnabled != null) ToggleRow(s.crashReports, s.crashReportsHint, crashReportsEnabled, onSetCrashReports)
    NavRow(s.aboutTitle, null, onOpenAbout)
    LinkButton(s.contactSupport) { onOpenUrl(SupportLinks.SupportBot) }

    Section(s.securitySection)
    // Logout is called directly, with no confirmation on this screen.
    TextButton(onLogout) { Text(s.logout, color = Brand.error) }
}

/**
 * Shows one choice row per Lang entry, in declaration order.
 */
@Composable
fun LanguageScreen(currentLang: Lang, onLanguageChange: (Lang) -> Unit, onClose: () -> Unit) =
    ScreenColumn(LocalStrings.current.languageLabel, onClose) {
        Lang.entries.forEach { ChoiceRow(it.display, it == currentLang) { onLanguageChange(it) } }
    }

/**
 * Shows one choice row per ThemeMode entry, marking the current one.
 */
@Composable
fun ThemeScreen(currentMode: ThemeMode, onSelect: (ThemeMode) -> Unit, onClose: () -> Unit) {
    val s = LocalStrings.current
    ScreenColumn(s.themeLabel, onClose) {
        ThemeMode.entries.forEach { ChoiceRow(themeName(s, it), it == currentMode) { onSelect(it) } }
    }
}

/**
 * Shows referral terms, then a loading, error, create or share view chosen from the referral
 * state, and stats once a code exists.
 */
@Composable
fun ReferralScreen(state: UiState, onIssueReferral: () -> Unit, onCopy: (String) -> Unit, onClose: () -> Unit) {
    val s = LocalStrings.current
    val r = state.referral
    // Local only: once set, it stays true until the screen leaves composition.
    var copied by remember { mutableStateOf(false) }
    ScreenColumn(s.referralTitle, onClose) {
        // The terms show whenever referral state exists, even while it is loading.
        if (r != null) Note(s.referralSubtitle(formatRub(r.referredDiscountRub), formatRub(r.referrerRewardRub)))
        val code = r?.code
        // Loading is checked before error, so an error is hidden while a reload runs.
        when {
            r == null || r.loading -> CircularProgressIndicator(color = Brand.blue)
            r.error != null -> Note(s.referralError, Brand.error)
            // The create button is disabled while a code is being issued.
            code == null -> MainButton(if (r.issuing) s.referralIssuing else s.referralCreate, !r.issuing, onIssueReferral)
            else -> {
                Note(s.referralYourCode)
                Text(code, color = Brand.textStrong, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                MainButton(if (copied) s.referralCopied else s.referralCopyLink) {
                    // Copies the share URL when there is one, falling back to the bare code.
                    onCopy(r.shareUrl ?: code)
                    copied = true
                }
            }
        }
        // Stats depend only on a code existing, so they show even next to an error.
        if (r != null && r.code != null) {
            Section(s.referralStats)
            Note(s.referralInvited + ": " + r.referredCount)
            Note(s.referralPending + ": " + r.pendingCredits)
        }
    }
}

/**
 * Shows the build version, any pending update, support and site links, and the problem-report
 * button.
 */
@Composable
fun AboutScreen(
    state: UiState,
    onCheckForUpdate: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onReport: () -> Unit,
    reportMessage: String?,
    onClose: () -> Unit,
) = ScreenColumn(LocalStrings.current.aboutTitle, onClose) {
    val s = LocalStrings.current
    HeaderBrand()
    // The version comes from the local build config.
    Note(s.version(DesktopBuildConfig.VERSION_NAME))
    // This screen only mentions an update; installing it is done from Home.
    state.update?.let { Note(s.updateHeadline(it.available.forced, it.available.versionName), Brand.goldText) }
    LinkButton(updateCheckLabel(s, state), onCheckForUpdate)
    LinkButton(s.contactSupport) { onOpenUrl(SupportLinks.SupportBot) }
    LinkButton(s.cdSupportEmail) { onOpenUrl(SupportLinks.SupportEmail) }
    // "faq" is appended to SITE_BASE with no separator added.
    LinkButton(s.faq) { onOpenUrl(SITE_BASE + "faq") }
    LinkButton(s.website) { onOpenUrl(SITE_BASE) }
    Section(s.reportProblem)
    // The button is disabled and relabelled while a report is being sent.
    MainButton(if (state.reportingProblem) s.reportProblemSending else s.reportProblem, !state.reportingProblem, onReport)
    // The report result arrives as a separate parameter rather than through UiState.
    if (reportMessage != null) Note(reportMessage)
}
