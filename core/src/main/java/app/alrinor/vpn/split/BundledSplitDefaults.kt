/*
 * Holds the fixed package-name set that SplitDefaultsRepository returns by default when the remote
 * request throws or exceeds its timeout.
 */
package app.alrinor.vpn.split

/**
 * The default per-app VPN exclusions: a fallback used when the central default
 * list is unreachable.
 */
object BundledSplitDefaults {
    /**
     * This set is used only when the fetch fails or times out: a remote list that arrives empty is
     * returned as is. In that case SplitDefaultsApplier stores nothing and leaves its marker
     * unset. Otherwise it saves only the entries that its installed-apps check keeps.
     */
    val PACKAGES: Set<String> = setOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.gazprombank.android.mobilebank.app",
        "ru.yoo.money",
        "ru.rostel",
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.beru.android",
        "com.avito.android",
        "ru.yandex.taxi",
        "ru.foodfox.client",
        "ru.yandex.searchplugin",
        "ru.yandex.yandexmaps",
        "ru.yandex.music",
        "ru.kinopoisk",
        "ru.mts.mymts",
        "ru.megafon.mlk",
        "ru.beeline.services",
        "ru.tele2.mytele2",
        "com.vkontakte.android",
        "ru.ok.android",
        "ru.rzd.pass",
        "ru.tinkoff.investing",
        "com.yandex.bank",
        "ru.nspk.mirpay",
        "ru.vk.store",
        "ru.oneme.app",
        "ru.fns.lkfl",
        "ru.gnivc.lkip",
        "ru.dublgis.dgismobile",
        "ru.yandex.yandexnavi",
        "ru.rutube.app",
        "com.octopod.russianpost.client.android",
    )
}
