package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.AppPlatform
import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse
import app.alrinor.vpn.api.dto.MyDeviceItem
import app.alrinor.vpn.shared.DisplayNames

/** Builds the devices screen's view from the loaded sources. */
object DevicesPresentation {
    const val SLOTS_PER_PURCHASE = 1 // exactly one slot per purchase

    // Largest allowance drawn cell-by-cell.
    const val MAX_METER_CELLS = 12

    /** Presentable rows: the current device first.
     *
     * A lone current device offers no revocation; with other devices present the
     * current one gets an explanation instead, and every other device can be revoked. */
    fun rows(devices: List<MyDeviceItem>): List<DeviceRowUi> {
        // Empty and single-device lists both count, so a lone current device is never offered
        // revocation.
        val onlyOne = devices.size <= 1
        // Boolean sorts true above false, so the current device leads; the sort is stable, so
        // other rows keep their incoming order.
        return devices
            .sortedByDescending { it.isCurrent }
            .map {
                val platform = AppPlatform.fromWire(it.platform)
                DeviceRowUi(
                    id = it.id,
                    platform = platform,
                    model = it.model,
                    osLabel = osLabel(platform, it.osVersion),
                    isCurrent = it.isCurrent,
                    hasActiveSession = it.hasActiveSession,
                    lastSeenAt = it.lastSeenAt,
                    revoke = when {
                        it.isCurrent && onlyOne -> RevokeAction.NONE
                        it.isCurrent -> RevokeAction.EXPLAIN_CURRENT
                        else -> RevokeAction.REVOKE
                    },
                )
            }
    }

    /**
     * Merge the platform display name ("Android") with the captured [osVersion].
     *
     * When the version already starts with the name ("Android 15"), the version alone
     * is the label; otherwise the name is put in front of it.
     */
    fun osLabel(platform: AppPlatform?, osVersion: String?): String? {
        // A blank or whitespace-only version counts as missing.
        val version = osVersion?.trim()?.takeIf { it.isNotEmpty() }
        // Without a platform the label is just the version, which may be null.
        val name = platform?.displayName ?: return version
        return when {
            version == null -> name
            // Word match, not a raw prefix.
            startsWithName(version, name) -> version
            else -> "$name $version"
        }
    }

    private fun startsWithName(text: String, name: String): Boolean = DisplayNames.startsWithWord(text, name)

    fun view(
        devices: List<MyDeviceItem>,
        sessionCount: Int?,
        allowance: Int?,
        planDevices: Int = 0,
        extraSlots: Int = 0,
    ): DevicesView {
        val rows = rows(devices)
        // The larger of the session count and the rows flagged as active.
        val active = maxOf(sessionCount ?: 0, rows.count { it.hasActiveSession })
        // An explicit allowance wins over plan plus extras, and the total is raised to the active
        // count. With allowance null, plan 3, extras 1 and 5 sessions, the total is 5.
        val total = (allowance ?: (planDevices + extraSlots)).coerceAtLeast(active)
        return DevicesView(
            rows = rows,
            activeCount = active,
            allowance = total,
            planDevices = planDevices,
            extraSlots = extraSlots,
            meter = meter(active, total, extraSlots),
            showLagHint = rows.size > 1,
            showSoloNote = rows.size == 1 && rows.first().isCurrent,
        )
    }

    /**
     * One cell per allowance unit: filled cells are devices, the right-hand
     * [extraSlots] cells are paid extras. Empty beyond [MAX_METER_CELLS].
     */
    fun meter(active: Int, allowance: Int, extraSlots: Int): List<SlotCell> {
        // Zero or negative allowance also yields no cells.
        if (allowance <= 0 || allowance > MAX_METER_CELLS) return emptyList()
        // Negative extras mark no cells; extras beyond the allowance mark them all.
        val free = extraSlots.coerceIn(0, allowance)
        return List(allowance) { i ->
            when {
                // USED takes precedence over FREE_EXTRA. With allowance 4, active 3 and extras 2,
                // the cells are USED, USED, USED, FREE_EXTRA.
                i < active -> SlotCell.USED
                i >= allowance - free -> SlotCell.FREE_EXTRA
                else -> SlotCell.FREE
            }
        }
    }

    /**
     * The purchase panel state. `null` when there is no quote.
     */
    fun slotOffer(quote: DeviceSlotQuoteResponse?, accountIdentified: Boolean): SlotOffer? {
        quote ?: return null
        // Sign-in is checked first, so an unidentified account is refused even for an available
        // quote.
        val refusal = when {
            !accountIdentified -> SlotRefusal.SIGN_IN_REQUIRED
            quote.available -> null
            quote.reason == 1 -> SlotRefusal.NO_SUBSCRIPTION
            quote.reason == 2 -> SlotRefusal.BELOW_MINIMUM_PRICE
            else -> SlotRefusal.UNKNOWN
        }
        // A quote reporting zero or negative slots still offers one.
        return SlotOffer(
            refusal = refusal,
            slots = quote.slots.coerceAtLeast(SLOTS_PER_PURCHASE),
            priceRub = quote.priceRub,
            monthlyPriceRub = quote.monthlyPriceRub,
            minPriceRub = quote.minPriceRub,
            daysRemaining = quote.daysRemaining,
            allowanceNow = quote.deviceAllowance,
            extraSlots = quote.extraDeviceSlots,
            expiresAt = quote.expiresAt,
        )
    }

    /** The same offer with another refusal. */
    fun withRefusal(offer: SlotOffer?, refusal: SlotRefusal): SlotOffer? =
        offer?.copy(refusal = refusal)

    /** Rounding tolerance when comparing the shown and charged prices. */
    private const val PRICE_EPSILON = 0.005

    /**
     * A missing shown price never counts as increased. With 199.00 shown, 199.004 charged is no
     * increase, but 199.01 is.
     */
    fun priceIncreased(shownRub: Double?, chargedRub: Double): Boolean =
        shownRub != null && chargedRub > shownRub + PRICE_EPSILON
}
