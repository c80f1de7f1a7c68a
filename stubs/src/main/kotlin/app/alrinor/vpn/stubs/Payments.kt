/*
 * Stand-in for the payment provider and the payment bot (billing services are not rebuilt). Every
 * payment_url and billing bot_url leads to GET /stub/pay/CODE, a page that shows the checkout and
 * takes no payment: the checkout stays unpaid (status 0, then cancelled when it expires). Nothing
 * in the stub marks a checkout paid.
 */
package app.alrinor.vpn.stubs

fun BackendStub.paymentRoutes() {
    route("GET", "stub/pay/{code}") { _, p ->
        val co = checkouts[p[0]] ?: throw Fail(404, "checkout_not_found")
        if (co.status == 0 && now() >= co.expires) co.status = 5
        val what = when (co.kind) {
            0 -> "plan ${co.planId}, ${co.amountRub} RUB"
            1 -> "${co.slots} device slot(s), ${co.amountRub} RUB"
            else -> "payment bot link"
        }
        page("<h3>Payment (stand-in)</h3>Checkout <b>${co.code}</b>: $what.<br>No payment can be made here; the checkout stays unpaid" +
            (if (co.status == 5) " and has expired." else "."))
    }
}
