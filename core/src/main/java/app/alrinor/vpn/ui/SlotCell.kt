package app.alrinor.vpn.ui

/** Кружок плашки слота: занят, свободен (оплачено), свободен (после докупки). */
enum class SlotCell { USED, FREE, FREE_EXTRA }
