// Backend stand-in (see BackendStub.kt): plans, quotes, trial once per account, checkouts (left unpaid, Payments.kt), referrals.
package app.alrinor.vpn.stubs

import kotlin.math.ceil

class Plan(val id: String, val name: String, val devices: Int, val days: Int, val priceRub: Double, val months: Int, val best: Boolean = false)

val PLANS = listOf(
    Plan("premium_1_1m", "Premium · 1 device · 1 month", 1, 30, 199.0, 1),
    Plan("premium_3_1m", "Premium · 3 devices · 1 month", 3, 30, 299.0, 1),
    Plan("premium_3_6m", "Premium · 3 devices · 6 months", 3, 180, 1490.0, 6),
    Plan("premium_3_1y", "Premium · 3 devices · 1 year", 3, 365, 2490.0, 12, best = true),
    Plan("premium_5_1y", "Premium · 5 devices · 1 year", 5, 365, 3490.0, 12),
)
val TRIAL_PLAN = Plan("trial_3d", "Trial · 3 days", 3, 3, 0.0, 0)

/** Promo codes: percent off and/or roubles off, first purchase only. */
val PROMOS = mapOf("WELCOME10" to (10 to 0.0), "SAVE50" to (0 to 50.0))
const val REFERRED_DISCOUNT_RUB = 100.0
const val REFERRER_REWARD_RUB = 100.0
const val SLOT_MONTHLY_RUB = 79.0
const val SLOT_MIN_RUB = 49.0
const val PAYMENT_PROVIDER = 1
private const val CHECKOUT_TTL_MS = 30 * 60_000L

class Subscription(val id: String, val plan: Plan, val started: Long, val expires: Long, val pricePaidRub: Double?) {
    var extraSlots = 0
    fun daysRemaining(now: Long) = ceil((expires - now) / DAY_MS.toDouble()).toInt().coerceAtLeast(0)
}

/** An opened checkout; kind 0 = subscription, 1 = device slots, -1 = a bot link code. Status 0 = created, 5 = cancelled. */
class Checkout(val code: String, val userId: String, val kind: Int, val planId: String?, val slots: Int, val amountRub: Double, val expires: Long) {
    var status = 0
}

fun User.activeSub(now: Long): Subscription? = subscription?.takeIf { now < it.expires }
fun User.tier(now: Long) = if (activeSub(now) != null) 1 else 0

class Quote(val plan: Plan, val discount: Double, val type: String?, val appliedCode: String?) {
    val final get() = round2(plan.priceRub - discount)
    fun json() = j("plan_id" to plan.id, "original_price_rub" to plan.priceRub, "discount_rub" to discount, "final_price_rub" to final, "discount_type" to type)
}

fun BackendStub.quote(user: User, plan: Plan, rawCode: String?): Quote {
    val code = rawCode?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
    val first = user.purchases == 0
    val promo = PROMOS[code]?.takeIf { first }
    val referrer = users.values.firstOrNull { code != null && it.referralCode == code }?.takeIf { first && it !== user }
    val (off, type) = when {
        promo != null -> plan.priceRub * promo.first / 100 + promo.second to "promo"
        referrer != null -> REFERRED_DISCOUNT_RUB to "referral"
        user.pendingCreditRub > 0 -> user.pendingCreditRub to "referral_credit"
        else -> 0.0 to null
    }
    return Quote(plan, round2(minOf(off, plan.priceRub)), type, code.takeIf { promo != null || referrer != null })
}

private fun BackendStub.slotOffer(user: User, slots: Int): Map<String, Any?> {
    val sub = user.activeSub(now())
    val days = sub?.daysRemaining(now()) ?: 0
    val price = round2(SLOT_MONTHLY_RUB * slots * days / 30.0)
    val reason = when { sub == null -> 1; price < SLOT_MIN_RUB -> 2; else -> 0 }
    return mapOf(
        "available" to (reason == 0), "reason" to reason, "slots" to slots, "price_rub" to price, "monthly_price_rub" to SLOT_MONTHLY_RUB,
        "min_price_rub" to SLOT_MIN_RUB, "days_remaining" to days, "device_allowance" to allowance(user),
        "extra_device_slots" to (sub?.extraSlots ?: 0), "expires_at" to sub?.let { iso(it.expires) },
    )
}

private fun BackendStub.openCheckout(user: User, kind: Int, planId: String?, slots: Int, amount: Double): Checkout =
    Checkout(upperCode(10), user.id, kind, planId, slots, amount, now() + CHECKOUT_TTL_MS).also {
        checkouts[it.code] = it
        log("PAYMENT checkout ${it.code} opened: kind=$kind plan=$planId slots=$slots amount=$amount RUB (stays unpaid)")
    }

private fun BackendStub.referralSummary(user: User) = j(
    "code" to user.referralCode, "share_url" to user.referralCode?.let { "$baseUrl/stub/ref/$it" },
    "bot_url" to user.referralCode?.let { "$baseUrl/stub/ref/$it" }, "referred_count" to user.referredCount,
    "pending_credits" to user.pendingCredits, "pending_credit_rub" to user.pendingCreditRub,
    "referrer_reward_rub" to REFERRER_REWARD_RUB, "referred_discount_rub" to REFERRED_DISCOUNT_RUB, "can_claim" to (user.purchases == 0),
)

fun BackendStub.billingRoutes() {
    val plans = { c: Call, _: List<String> ->
        auth(c)
        ok(j("plans" to PLANS.map {
            j(
                "id" to it.id, "name" to it.name, "max_devices" to it.devices, "duration_days" to it.days, "price_rub" to it.priceRub,
                "period_months" to it.months, "currency" to "RUB", "is_best" to it.best,
            )
        }, "payment_methods" to listOf(1, 2)))
    }
    route("GET", "api/v1/billing/plans", plans)
    route("GET", "api/v1/plans", plans)
    route("POST", "api/v1/billing/quote") { c, _ ->
        val user = auth(c).user
        val quotes = PLANS.map { quote(user, it, c.str("referral_code")) }
        ok(j("plans" to quotes.map { it.json() }, "applied_code" to quotes.firstNotNullOfOrNull { it.appliedCode }))
    }
    route("GET", "api/v1/billing/subscription") { c, _ ->
        val user = auth(c).user
        val s = user.activeSub(now())
        ok(j(
            "subscription" to s?.let {
                j(
                    "id" to it.id, "plan_id" to it.plan.id, "plan_name" to it.plan.name, "max_devices" to it.plan.devices + it.extraSlots,
                    "plan_devices" to it.plan.devices, "extra_device_slots" to it.extraSlots, "status" to 1, "started_at" to iso(it.started),
                    "expires_at" to iso(it.expires), "days_remaining" to it.daysRemaining(now()),
                    "payment_provider" to it.pricePaidRub?.let { PAYMENT_PROVIDER }, "price_paid_rub" to it.pricePaidRub,
                )
            },
            "trial_available" to (user.identified && !user.trialUsed && s == null), "account_identified" to user.identified,
        ))
    }
    route("POST", "api/v1/billing/trial") { c, _ ->
        val user = auth(c).user
        if (!user.identified) throw Fail(403, "account_required")
        if (user.trialUsed) throw Fail(409, "trial_already_used")
        if (user.activeSub(now()) != null) throw Fail(409, "subscription_active")
        user.trialUsed = true
        val s = Subscription("sub_" + upperCode(10).lowercase(), TRIAL_PLAN, now(), now() + TRIAL_PLAN.days * DAY_MS, null)
        user.subscription = s
        ok(j("subscription_id" to s.id, "expires_at" to iso(s.expires), "max_devices" to s.plan.devices))
    }
    route("GET", "api/v1/billing/device-slots/quote") { c, _ ->
        val user = auth(c).user
        ok(json(slotOffer(user, c.query["slots"]?.toIntOrNull()?.takeIf { it in 1..10 } ?: throw Fail(400, "invalid_slots"))))
    }
    route("POST", "api/v1/billing/checkout") { c, _ ->
        val user = auth(c).user
        if (!user.identified) throw Fail(403, "account_required")
        if (c.int("payment_method") !in listOf(1, 2)) throw Fail(400, "unsupported_payment_method")
        if ((c.int("kind") ?: 0) == 1) {
            val slots = c.int("slots") ?: 1
            if (slots !in 1..10) throw Fail(400, "invalid_slots")
            val offer = slotOffer(user, slots)
            if (offer["available"] != true) throw Fail(409, if (offer["reason"] == 1) "no_subscription" else "below_minimum_price")
            val co = openCheckout(user, 1, null, slots, offer["price_rub"] as Double)
            return@route ok(j(
                "link_code" to co.code, "payment_url" to "$baseUrl/stub/pay/${co.code}", "slots" to slots, "amount_rub" to co.amountRub,
                "monthly_price_rub" to SLOT_MONTHLY_RUB, "days_remaining" to offer["days_remaining"], "device_allowance" to offer["device_allowance"],
                "subscription_expires_at" to offer["expires_at"], "provider" to PAYMENT_PROVIDER, "expires_at" to iso(co.expires),
            ))
        }
        val plan = PLANS.firstOrNull { it.id == c.str("plan_id") } ?: throw Fail(400, "unknown_plan")
        val q = quote(user, plan, c.str("referral_code"))
        val co = openCheckout(user, 0, plan.id, 0, q.final)
        ok(j(
            "link_code" to co.code, "payment_url" to "$baseUrl/stub/pay/${co.code}", "original_price_rub" to plan.priceRub,
            "discount_rub" to q.discount, "amount_rub" to q.final, "provider" to PAYMENT_PROVIDER, "expires_at" to iso(co.expires),
        ))
    }
    route("GET", "api/v1/billing/checkout/{code}") { c, p ->
        val user = auth(c).user
        val co = checkouts[p[0]]?.takeIf { it.userId == user.id } ?: throw Fail(404, "checkout_not_found")
        if (co.status == 0 && now() >= co.expires) co.status = 5
        ok(j("link_code" to co.code, "status" to co.status, "subscription_id" to null))
    }
    route("POST", "api/v1/billing/link-code") { c, _ ->
        val user = auth(c).user
        val co = openCheckout(user, -1, null, 0, 0.0)
        ok(j("link_code" to co.code, "bot_url" to "$baseUrl/stub/pay/${co.code}", "expires_at" to iso(co.expires)))
    }
    route("GET", "api/v1/referral") { c, _ -> ok(referralSummary(auth(c).user)) }
    route("POST", "api/v1/referral/code") { c, _ ->
        val user = auth(c).user
        if (!user.identified) throw Fail(403, "account_required")
        if (user.referralCode == null) user.referralCode = generateSequence { upperCode(6) }.first { code -> users.values.none { it.referralCode == code } && code !in PROMOS }
        ok(referralSummary(user))
    }
    route("GET", "stub/ref/{code}") { _, p ->
        val owner = users.values.firstOrNull { it.referralCode == p[0].uppercase() } ?: throw Fail(404, "unknown_code")
        page("<h3>AlriNor VPN invite (stand-in page)</h3>Invite code <b>${owner.referralCode}</b>: $REFERRED_DISCOUNT_RUB RUB off a first purchase.")
    }
}
