/*
 * Supplies the English wording for the desktop UI as a stateless singleton that implements
 * Strings, so screens ask for text without knowing the language. Most members are fixed vals. The
 * functions splice caller-supplied, already formatted values (dates, prices, counts, versions,
 * codes) into sentences, and several pick a singular or plural word by comparing a count with 1.
 * Some functions call others: gridDevices, plansHeading and both downsell lines reuse
 * premiumDevices, so rewording that one changes all of them. The status, error, authError and
 * domainRuleError functions turn a key into a message through when expressions that name every
 * case.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.split.DomainRuleError
import app.alrinor.vpn.ui.ErrorKey
import app.alrinor.vpn.ui.StatusKey

/** Английские строки интерфейса. */
object EnStrings : Strings {
    // Общее
    override val back = "Back"
    override val email = "E-mail"
    override val password = "Password"
    override val settings = "Settings"

    // Вкладки
    override val homeTab = "VPN"

    // Главный экран
    override val disconnect = "Disconnect"
    /**
     * The connect button has several possible captions (plain, needs Premium, no server,
     * maintenance, busy); this object only holds them, and the caller decides which one applies.
     */
    override val connect = "Connect"
    override val connectNeedsPremium = "Connect — Premium required"
    override val connectNoServer = "No server selected — open Locations"
    override val connectBlockedMaintenance = "Maintenance in progress — new connections are paused"
    override val connectBusyHint = "Refreshing — one moment"
    /**
     * The disclosure title, its four paragraphs and the two button captions are separate members,
     * and none is built from another, so each one can be reworded without touching the rest.
     */
    override val vpnDisclosureTitle = "How AlriNor VPN works"
    override val vpnDisclosureTunnel =
        "The app sets up a system VPN connection: all network traffic from this computer goes through the server you pick."
    override val vpnDisclosureEncryption =
        "Traffic is encrypted on your device and decrypted only on the server. The private key is generated on the device and never leaves it."
    override val vpnDisclosureNoLogs =
        "We do not keep a history of the sites you visit, do not store DNS queries and do not inspect the contents of your traffic."
    override val vpnDisclosureProcessed =
        "What we do process: your device and account identifiers, subscription status, the server you selected, total traffic volume and connection diagnostics."
    override val vpnDisclosureConsent = "By continuing you accept the Terms of Service and the Privacy Policy."
    override val vpnDisclosureAccept = "Got it, continue"
    override val vpnDisclosureDecline = "Not now"
    /**
     * The label and its subtitle are a pair; the subtitle describes what the Auto choice does, so
     * change both together.
     */
    override val serverAuto = "Auto"
    override val serverAutoSubtitle = "We pick the least busy node"
    override val premiumBadge = "Premium"
    override val freeBadge = "FREE"

    /**
     * Nothing is formatted here; the date string is placed after "until " exactly as the caller
     * passes it.
     */
    override fun premiumUntil(date: String) = "until $date"
    /**
     * Uses the singular only when count is exactly 1: 1 gives "1 device", while 0 or 5 give "0
     * devices" and "5 devices". gridDevices, plansHeading, downsellOnly and downsellStay all call
     * this function, so a change here reaches all four.
     */
    override fun premiumDevices(count: Int) = "$count ${if (count == 1) "device" else "devices"}"
    /**
     * Same singular rule as premiumDevices: 1 gives "Premium expires in 1 day" and 3 gives "3
     * days". A zero count yields "0 days"; the separate constant premiumExpiringToday exists for
     * that day, and the caller chooses between them.
     */
    override fun premiumExpiringIn(days: Int) =
        "Premium expires in $days ${if (days == 1) "day" else "days"}"

    // Локации
    override val locationsTitle = "Locations"
    override val locationsSearchHint = "Search country or city"
    override val locationsChipAll = "All"
    override val locationsChipFavorites = "Favourites"
    override val locationsSectionRecent = "Recent"
    override val locationsEmpty = "Nothing found"
    /**
     * Shown as a warning only; this object does nothing to the tunnel itself.
     */
    override val locationsSwitchWhileConnected = "Choosing another location reconnects the tunnel"

    // Реферальный баннер
    override val mainReferralBannerTitle = "Invite a friend — both get 100 ₽"
    override val mainReferralBannerSubtitle = "They save on their first Premium, you save on your next"

    // Загрузка
    override val loadingServers = "Loading servers…"

    // Подключение
    override val stageNetwork = "Checking the network"
    override val stageServer = "Negotiating with the server"
    override val stageEncryption = "Bringing encryption up"
    override val connectingTitle = "Connecting…"

    // Баннеры и прочее
    override val privacyProtection = "Privacy protection"
    override val premiumExpiringToday = "Premium expires today"
    override val premiumRenew = "Renew"
    override val cdSupport = "Support on Telegram"
    override val cdSupportEmail = "Email support"
    override val cdRefresh = "Refresh state"
    override val cdClose = "Close"
    override val cdClearSearch = "Clear search"
    override val cdShowPassword = "Show password"
    override val cdHidePassword = "Hide password"
    override val cdFavoriteAdd = "Add to favourites"
    override val cdFavoriteRemove = "Remove from favourites"

    // Диалог обновления
    override val updateInstalling = "Installing…"
    override val later = "Later"
    override val update = "Update"
    override val maintenanceTitle = "Maintenance"

    // Аккаунт
    override val accountSection = "ACCOUNT"
    override val account = "Account"
    override val subscription = "Subscription"
    override val devicesLabel = "Device limit"
    /**
     * A short form of the device-limit advice; devicesLagHintLong further down gives the longer
     * wording of the lag note, and the two are not derived from each other.
     */
    override val devicesLimitHint =
        "All connections are in use. Disconnect a device, or add a slot in the bot."
    override val devicesLagHint =
        "A device that just disconnected can still be counted for a few minutes."

    // Режим и сеть
    override val networkSection = "NETWORK"
    override val routingModeLabel = "Routing mode"
    /**
     * Mode captions only; which mode is active is decided elsewhere.
     */
    override val routingFull = "Full (all traffic)"
    override val routingSmart = "Smart (RU direct)"
    override val getPremium = "Get Premium"
    override val aboutTitle = "About & Support"
    override val contactSupport = "Contact support"
    override val faq = "FAQ"
    override val privacy = "Privacy Policy"
    override val terms = "Terms of Use"
    override val website = "alrinor.app website"
    override val operatorLabel = "Operator"

    // Рефералка
    override val referralTitle = "Invite friends"
    /**
     * discount and reward arrive already formatted, so no currency or number formatting happens
     * here; the friend's discount comes first and the user's reward second.
     */
    override fun referralSubtitle(discount: String, reward: String) =
        "Your friend gets $discount off their first Premium, and you get $reward off your next one."
    override val referralCreate = "Create my invite code"
    override val referralIssuing = "Creating…"
    override val referralYourCode = "Your code"
    override val referralCopyLink = "Copy invite link"
    override val referralCopied = "Copied"
    override val referralStats = "YOUR INVITES"
    override val referralInvited = "Friends invited"
    override val referralPending = "Waiting for you"
    override val referralError = "Couldn't load. Check your connection."
    /**
     * Built from three literals joined with +, each ending in a space so the words do not run
     * together. Only discountRub goes through formatRub; url and code are inserted as given. The
     * link follows a newline and the code is put in parentheses after it. The trial length is
     * written as a literal, as in startTrial, and the two are not tied to a shared value.
     */
    override fun inviteShareText(url: String, code: String, discountRub: Double) =
        "I use AlriNor VPN — it stays stable even on mobile data, the traffic is encrypted and no logs are kept. " +
            "My link gets you ${formatRub(discountRub)} off your first subscription, " +
            "and you can try 3 days free first, no card needed:\n$url (code $code)"

    // Обновления
    override val checkingUpdate = "Checking for updates…"
    /**
     * The parentheses make + apply to whichever prefix the if chose; without them the version
     * would be appended only to the else branch. Each prefix ends with a space, so forced false
     * with version "2.4.0" gives "Update available 2.4.0".
     */
    override fun updateHeadline(forced: Boolean, version: String) =
        (if (forced) "Update required " else "Update available ") + version
    /**
     * pct is inserted unchanged, with no clamping: 42 gives "Downloading… 42%".
     */
    override fun downloading(pct: Int) = "Downloading… $pct%"
    override val updateUpToDate = "Updates: up to date"
    override val checkUpdate = "Check for updates"

    // Безопасность
    override val securitySection = "SECURITY"
    override val logout = "Sign out"
    override val logoutAll = "Sign out on all devices"
    override val logoutAllHint = "If a phone or computer was lost or stolen"
    override val logoutAllConfirmTitle = "Sign out on all devices?"
    /**
     * The first literal ends with a space so the two sentences are separated after concatenation.
     */
    override val logoutAllConfirmText =
        "Every device signed into this account will be signed out and disconnected, this one included. " +
            "To use the account again, sign in with your password, Google, Yandex or Telegram."
    /**
     * Same two numbers as devicesCounter, minus the "in use" suffix: 2 and 3 give "2 of 3".
     * Neither function checks that active does not exceed max.
     */
    override fun devicesInUse(active: Int, max: Int) = "$active of $max"
    override val deleteAccount = "Delete account"
    override val deleteConfirmTitle = "Delete account?"
    /**
     * Shown with deleteConfirmTitle and the delete and cancel captions that follow.
     */
    override val deleteConfirmText =
        "Your account and subscription will be deleted permanently. This action cannot be undone."
    override val delete = "Delete"
    override val cancel = "Cancel"

    // Язык и тема (прочее)
    override val languageLabel = "Language"
    override val themeLabel = "Theme"
    override val themeSystem = "System"
    override val themeLight = "Light"
    override val themeDark = "Dark"

    // Premium
    override val premium = "Premium"
    override val tierFree = "Free"
    override val getPremiumTelegram = "Subscribe (open Telegram bot)"
    /**
     * States payment terms to the user; nothing in this object enforces them.
     */
    override val paymentViaTelegram =
        "Payment via the Telegram bot · one-time payment, no auto-renewal."

    // Покупка прямо в приложении
    override val payCard = "Pay by card"
    override val paySbp = "Pay via SBP"
    override val startTrial = "3 days free"
    /**
     * Tells the user the app waits for the payment by itself; checkoutCancel is the caption for
     * leaving that wait.
     */
    override val checkoutPending =
        "Finish the payment in the browser and come back — Premium switches on by itself"
    override val checkoutCancel = "Stop waiting"
    override val premiumSubtitle =
        "On Windows the VPN works by subscription — no ads and no time limit."
    /**
     * A badge caption only; which plan gets it is chosen by the caller.
     */
    override val planBest = "BEST VALUE"

    // Оформление и продление
    override val subscribeHeading = "Subscribe"
    /**
     * Worded so the user can still proceed when the plan list fails to load.
     */
    override val plansError = "Couldn't load plans. You can continue — the plan is chosen in the bot."
    override val renewCard = "Renew by card"
    override val renewSbp = "Renew via SBP"
    override val premiumCta = "Get Premium"
    override val payTelegram = "Pay via the Telegram bot"

    // Тарифы
    override fun planPeriod(months: Int) = "$months ${if (months == 1) "month" else "months"}"
    /**
     * The prefix is a minus sign character rather than a hyphen; 15 gives "−15%".
     */
    override fun planSavings(percent: Int) = "−$percent%"
    /**
     * amount must already carry its currency; "/mo" is appended directly with no space.
     */
    override fun planPerMonth(amount: String) = "$amount/mo"
    override val paymentNoteInApp =
        "One-time payment, no auto-renewal · paid on the bank's page, the card is never stored in the app"
    override val paymentNoteSignIn = "Sign in before paying, so the subscription can be restored on a new device"

    // Устройства
    override val devicesTitle = "Devices"
    override val devicesLoading = "Loading your devices…"
    /**
     * Adds "in use" to the pair: 2 and 3 give "2 of 3 in use".
     */
    override fun devicesCounter(active: Int, max: Int) = "$active of $max in use"
    /**
     * Used for the plan-only count; devicesBreakdownExtra adds the bought slots, and
     * devicesBreakdown further down says "from the plan" instead of "with the plan".
     */
    override fun devicesBreakdownPlan(plan: Int) = "$plan with the plan"
    /**
     * Both numbers are inserted as given and never added together: 3 and 1 give "3 with the plan +
     * 1 bought".
     */
    override fun devicesBreakdownExtra(plan: Int, extra: Int) = "$plan with the plan + $extra bought"
    override val devicesMeterNote =
        "In use means tunnels open right now, not the number of rows in the list."
    /**
     * Repeats devicesMeterNote word for word and adds one sentence, so an edit to the first
     * sentence has to be made in both members.
     */
    override val devicesMeterNoteExtra =
        "In use means tunnels open right now, not the number of rows in the list. The dashed cell is a bought slot."
    /**
     * Singular only for exactly 1: 1 gives "1 connection free — …", 2 gives "2 connections free —
     * …". The sentence is two literals joined with +.
     */
    override fun devicesFreeNote(free: Int) =
        "$free ${if (free == 1) "connection" else "connections"} free — " +
            "you can sign into the same account on a tablet or a laptop."
    /**
     * Two literals joined with +; the first ends with a space.
     */
    override val devicesLagHintLong =
        "A device that has just disconnected is still counted for a few minutes. " +
            "If you signed off a minute ago, wait — the slot frees itself and there is nothing to pay."
    override val devicesSectionList = "Your devices"
    override val devicesCurrent = "this device"
    override val devicesConnectedNow = "connected now"
    /**
     * The date string is inserted as given, with no formatting here.
     */
    override fun devicesLastSeen(date: String) = "last seen $date"
    /**
     * Joins two given strings with a middle dot: "Mac" and "connected now" give "Mac · connected
     * now".
     */
    override fun devicesLine(os: String, status: String) = "$os · $status"
    override val devicePlatformAndroid = "Android device"
    override val devicePlatformIos = "iPhone or iPad"
    override val devicePlatformWindows = "Windows computer"
    override val devicePlatformMacos = "Mac"
    override val devicePlatformLinux = "Linux computer"
    /**
     * A generic word with no platform named, used alongside the five named platforms above.
     */
    override val devicePlatformUnknown = "Device"
    override val devicesRevoke = "Unlink"
    override val devicesSoloNote =
        "Nobody else has signed into this account, so there is nothing to unlink. " +
            "A row appears by itself once you sign in from another phone or computer."
    override val devicesEmpty = "No devices on this account yet."
    /**
     * The name is inserted as given between "Unlink " and a question mark.
     */
    override fun devicesRevokeTitle(name: String) = "Unlink $name?"
    override val devicesRevokeText =
        "The tunnel on that device drops. Only that device is affected — the rest of the account keeps working. " +
            "Its slot frees up a few minutes later, and the row comes back the next time that device signs in."
    override val devicesRevokeConfirm = "Unlink"
    /**
     * Title, text, hint and button for the case of unlinking the device in use; the wording agrees
     * with the ErrorKey.DEVICE_REVOKE_CURRENT message in error(), and neither is built from the
     * other.
     */
    override val devicesRevokeCurrentTitle = "This is the device you are using"
    override val devicesRevokeCurrentText =
        "It cannot be unlinked: the server refuses, and the slot would not free up anyway — " +
            "the row comes back the moment the app next talks to the server."
    override val devicesRevokeCurrentHint =
        "To free the slot on this device, just turn the VPN off on the home screen."
    override val devicesRevokeCurrentOk = "Got it"

    override val legalPayPrefix = "By paying you accept"

    // Автообновление
    override val autoUpdate = "Update automatically"
    /**
     * Describes the update behaviour to the user; this object does not control it.
     */
    override val autoUpdateHint =
        "New versions install by themselves, with no windows or prompts — while the VPN is off or idle"
    /**
     * The version string is appended after "updated to " as given.
     */
    override fun notifyUpdatedTitle(version: String) = "AlriNor updated to $version"
    override val notifyUpdatedBody = "The app updated in the background"
    override val retry = "Try again"
    /**
     * Prefixes the given string with "Version "; v is not checked or reformatted.
     */
    override fun version(v: String) = "Version $v"

    // Свои домены вне VPN
    override val domainsTitle = "Domains outside the VPN"
    override val domainsOff = "None"
    /**
     * The count goes in front of a fixed plural word: 4 gives "4 domains".
     */
    override fun domainsCount(count: Int) = "$count domains"
    /**
     * The limit itself comes from the caller; only the sentence is fixed here.
     */
    override fun domainsLimit(max: Int) = "Up to $max domains"
    override val domainsHint =
        "Traffic to these hosts goes around the tunnel. Everything else keeps using the VPN."
    override val domainsInputHint = "example.com"
    override val domainsAdd = "Add"
    override val domainsEmpty = "No domains yet"
    override val domainsSectionList = "DOMAIN LIST"
    /**
     * Three literals joined with +, each but the last ending in a space.
     */
    override val domainsNoteAwg =
        "On the backup protocol the rule works by the addresses a domain had when the tunnel " +
            "came up, so subdomains and large CDNs may still go through the VPN, and an address " +
            "that changes mid-session only starts matching after a reconnect."
    /**
     * The when has no else branch, so it has to name every DomainRuleError case; adding a case to
     * that type stops this code compiling until a message is added here.
     */
    override fun domainRuleError(error: DomainRuleError) =
        when (error) {
            DomainRuleError.EMPTY -> "Enter a domain"
            DomainRuleError.IP_ADDRESS -> "Enter a name, not an IP address"
            DomainRuleError.NOT_A_HOSTNAME -> "That is not a valid domain name"
            DomainRuleError.TOO_LONG -> "That name is too long"
            DomainRuleError.LIMIT_REACHED -> "The list is full — remove something first"
        }
    override val promoCode = "Promo code"
    override val promoCodeHint = "Applied when you take Premium"
    override val promoCodeHintPremium = "Applied to your next Premium payment"
    override val promoCodeBody =
        "One field for a promo code and a friend’s code alike — which one it is, we work out " +
            "ourselves. The code stays on this device and is applied when you take Premium."
    /**
     * Shares its first sentence with promoCodeBody; only the closing clause differs, so changes to
     * the shared part must be made twice.
     */
    override val promoCodeBodyPremium =
        "One field for a promo code and a friend’s code alike — which one it is, we work out " +
            "ourselves. The code stays on this device and is applied to your next Premium payment."
    override val promoCodeApply = "Apply"
    override val promoCodeApplied = "Applied"
    override val promoCodeClaimHint = "It will be applied automatically when you buy Premium."
    /**
     * The code is inserted as given; promoCodeClaimHint is the variant with no code.
     */
    override fun promoCodeClaimHintApplied(code: String) = "Code $code will be applied when you buy Premium."

    // Сообщить о проблеме
    override val reportProblem = "Report a problem"
    override val reportProblemHint =
        "We send the app log to the developers — no tokens and no site addresses in it"
    override val reportProblemSending = "Sending the log to the developers…"
    override val reportProblemSent = "Sent to the developers."
    /**
     * path is inserted verbatim. The text tells the user the path is on the clipboard and that an
     * email and a folder were opened; this function only builds the sentence and does none of
     * those things.
     */
    override fun reportProblemMailFallback(path: String) =
        "Could not send it directly. We opened an email to support and the log's folder — " +
            "attach $path to the email (the path is on the clipboard)."
    override val reportProblemEmpty = "There is no log yet — nothing has been written."

    // Юридические подписи
    override val legalContinue = "By continuing you accept"
    override val legalRegister = "By creating an account you accept"

    // Трей
    override val trayOpen = "Open"
    override val trayExit = "Exit"
    override val updateRequiredTitle = "Update required"
    override val updateRequiredText = "This version is no longer supported. Install the update to keep connecting."
    override val navPremium = "Premium"
    /**
     * Wraps premiumDevices: 1 gives "for 1 device", 3 gives "for 3 devices".
     */
    override fun gridDevices(devices: Int) = "for ${premiumDevices(devices)}"
    override val subscriptionBadgeActive = "ACTIVE"
    override val subscriptionBadgeTrial = "TRIAL"
    override val subscriptionEmptyTitle = "No subscription"
    /**
     * The free-tier terms, the minute count and the single connection, appear as literals here, in
     * subscriptionBenefitSession, subscriptionExpiringNote and slotNosubFree, with no shared
     * constant; a change to those terms must be made in each of them.
     */
    override val subscriptionEmptyBody =
        "Without one, AlriNor VPN gives you 60 minutes for watching an ad " +
            "and a single connection at a time. Your term, devices and credit " +
            "will appear here once you take Premium."
    override val subscriptionGuestDevicesNote =
        "That is how many connections you may hold at once. " +
            "A second device is refused until the first one disconnects."
    override val subscriptionBenefitsHeading = "What Premium gives you"
    override val subscriptionBenefitSession = "A session with no limit — instead of 60 minutes"
    override val subscriptionBenefitAds = "No ads and no speed cap"
    /**
     * Singular only for exactly 1: 1 gives "Up to 1 device at once", 4 gives "Up to 4 devices at
     * once".
     */
    override fun subscriptionBenefitDevices(count: Int) =
        "Up to $count ${if (count == 1) "device" else "devices"} at once"
    override val subscriptionBenefitXray = "Xray and smart mode"
    override val subscriptionBenefitAppleLink = "A link for iPhone and Mac"
    override val subscriptionSeePlans = "See the Premium plans"
    override val subscriptionRenewCta = "Renew the subscription"
    override val subscriptionTrialUpgradeTitle = "Take Premium"
    override val subscriptionTrialUpgradeBody = "A trial is not renewed — a subscription continues it."
    /**
     * Repeats subscriptionTrialUpgradeBody and adds a price clause; price must already be
     * formatted, and "/mo" is appended directly.
     */
    override fun subscriptionTrialUpgradeBodyPrice(price: String) =
        "A trial is not renewed — a subscription continues it. Plans from $price/mo"
    override val trialStatusTitle = "Trial"
    override val trialNote = "No ads, no card. Once per account"
    /**
     * The sign-in variant of trialNote; both start with the same phrase, written out twice.
     */
    override val trialNoteSignIn =
        "No ads, no card. Needs an account — sign in with Google, Yandex, Telegram or e-mail"
    override val grantNote =
        "Premium is on for this account. There is no subscription behind it, " +
            "so there is no date to show."
    override val devicesCardTitle = "Devices"
    override val devicesManage = "Manage devices"
    override val devicesBuySlot = "Buy a slot"
    override val referralRowBody =
        "A discount for your friend and a credit for you, off their first payment"
    /**
     * The first argument is the user's credit and the second the friend's discount, the reverse of
     * referralSubtitle's order, so passing them the wrong way round swaps the amounts in the
     * sentence.
     */
    override fun referralRowBodyAmount(you: String, friend: String) =
        "$you for you and $friend for your friend, off their first payment"
    override val manageInBot = "Manage the subscription in the bot"
    /**
     * amount is inserted as given.
     */
    override fun creditBalance(amount: String) = "Your referral credit: $amount — applied at checkout"

    /**
     * Singular only for exactly 1: 1 gives "1 day left", 7 gives "7 days left".
     */
    override fun daysLeft(days: Int) = "$days ${if (days == 1) "day" else "days"} left"

    /**
     * Two literals joined with +; the date is inserted as given.
     */
    override fun subscriptionExpiringNote(date: String) =
        "After $date you drop back to the free tier: 60 minutes for watching an ad, " +
            "and one connection at a time. A bought slot ends with the period."

    // «Купить слот»
    override val devicesBuySlotPlus = "+1 device"
    /**
     * total is printed as passed; nothing here adds the extra slot, so 4 gives "+1 device — 4 in
     * total".
     */
    override fun devicesBuySlotCaption(total: Int) = "+1 device — $total in total"
    override val devicesBuySlotNeedsSubscription = "with an active subscription"
    /**
     * Two literals joined with +; the first ends with a space, and the date appears between two
     * dashes.
     */
    override fun devicesSlotFooter(date: String) =
        "The slot runs to the end of the subscription — $date — and costs only for what is left of it. " +
            "It does not carry over: after a renewal the slot is bought again."

    override fun devicesBreakdown(plan: Int, extra: Int) = "$plan from the plan + $extra bought"

    // Покупка слота
    override val slotTitle = "Add a device slot"
    override val slotLoading = "Working out the price…"
    override val slotQuantityLabel = "Extra devices on top of the plan"
    override val slotQuantityNote = "Slots are sold one at a time."
    override val slotTotal = "To pay"
    /**
     * Both prices come in already formatted; the title sets the slot price against the full-month
     * price.
     */
    override fun slotWhyTitle(price: String, monthly: String) = "Why $price and not $monthly"
    /**
     * Reads only monthly; the actual slot price is not part of this text.
     */
    override fun slotWhyText(monthly: String) =
        "$monthly is the price for a full month. A slot is bought until the end of the subscription, " +
            "so you pay only for what is left of it."
    /**
     * Renders the formula as text only and computes nothing; the ÷ 30 is part of the literal. With
     * "M" and 12 it gives "M × 12 days ÷ 30", and with 1 it gives "M × 1 day ÷ 30".
     */
    override fun slotFormula(monthly: String, days: Int) =
        "$monthly × $days ${if (days == 1) "day" else "days"} ÷ 30"
    override val slotRepriceNote =
        "The price is recomputed when you pay — every day of the remainder makes it lower. " +
            "Discounts and promo codes do not apply to slots."
    /**
     * The new count comes first in the parameters and in the text: 3 and 2 give "Simultaneous
     * connections become 3 instead of 2".
     */
    override fun slotBenefitAllowance(after: Int, now: Int) =
        "Simultaneous connections become $after instead of $now"
    override fun slotBenefitExpiry(date: String) =
        "The slot runs to $date — the end of the current subscription. It does not carry over"
    /**
     * Both pay captions add the price after a middle dot; the price is not formatted here.
     */
    override fun slotPayCard(price: String) = "Pay by card · $price"
    override fun slotPaySbp(price: String) = "Pay with SBP · $price"
    override val slotPayBot = "Pay in the Telegram bot"
    override val slotPriceChangedTitle = "The price has changed"
    /**
     * now is the new higher price and was the old one, and they appear in that order in the text.
     */
    override fun slotPriceChangedText(now: String, was: String) =
        "The subscription got longer while this screen was open, so the slot for its remainder costs more: " +
            "$now instead of $was."
    /**
     * Singular only for exactly 1 day.
     */
    override fun slotPriceChangedDays(days: Int) =
        "Charged for the remainder of the subscription — $days ${if (days == 1) "day" else "days"}."
    override fun slotPriceChangedConfirm(price: String) = "Pay $price"
    override val slotMinTitle = "A slot cannot be bought right now"
    /**
     * Three literals joined with +. The third starts with a space before the dash because the
     * second ends directly on the price.
     */
    override fun slotMinText(days: Int, price: String) =
        "The subscription ends in $days ${if (days == 1) "day" else "days"}, " +
            "and a slot for that remainder would cost $price" +
            " — less than the smallest payment the payment system accepts."
    /**
     * Puts the computed price next to the minimum: "X · minimum Y".
     */
    override fun slotMinResult(price: String, min: String) = "$price · minimum $min"
    override val slotMinWait =
        "Waiting will not help: the less of the subscription is left, the cheaper the slot — " +
            "and the further it is from the minimum."

    // Варианты, когда слот не купить
    override val slotOptions = "What you can do"
    /**
     * Each option is a title and text pair; the renew option also has its own button caption.
     */
    override val slotOptionDisconnectTitle = "Disconnect one of the devices"
    override val slotOptionDisconnectText =
        "Free. The slot frees itself a few minutes after the device disconnects."
    override val slotOptionRenewTitle = "Renew the subscription first"
    override val slotOptionRenewText =
        "After a renewal the remainder is long again, and a slot can be bought for the whole new period at once."
    override val slotOptionRenewCta = "Renew the subscription"
    override val slotNosubTitle = "A slot is added to a subscription"
    /**
     * Three literals joined with +, each but the last ending in a space.
     */
    override val slotNosubText =
        "Extra devices do not exist on their own — they live inside an active Premium " +
            "subscription: a slot runs to its end and is renewed together with it. " +
            "There is no active subscription right now."
    override val slotNosubFree = "Without a subscription one connection at a time is available"
    override val slotNosubCta = "See Premium plans"
    /**
     * Two literals joined with +; this says the same as slotNosubText about slots ending with the
     * period.
     */
    override val slotNosubFooter =
        "A slot lasts exactly one subscription period: when the subscription ends, " +
            "the slots end with it. On a new period they have to be bought again."
    override val slotSigninTitle = "Sign in to buy a slot"
    /**
     * Explains to the user why the slot screen asks for sign-in; the screen that shows it decides
     * when.
     */
    override val slotSigninText =
        "A slot binds to the account, not to the device: without an account there would be nothing to restore it by after a reinstall."
    override val slotSigninCta = "Sign in"
    override val slotUnavailableTitle = "A slot cannot be bought right now"
    /**
     * A generic refusal text with no server reason inserted.
     */
    override val slotUnavailableText = "The server refused the purchase. Try later, or write to support."

    // Подключение и приложение
    override val connectionSection = "CONNECTION"
    override val appSection = "APP"
    override val autoConnect = "Auto-connect"
    override val autoConnectHint = "Turn the VPN on when the app starts"
    /**
     * The hint for free users; autoConnectHint is the normal wording, and the caller picks between
     * them.
     */
    override val autoConnectFreeHint =
        "A free session starts with an ad, so it cannot turn the VPN on by itself"
    override val launchAtLogin = "Start at login"
    override val launchAtLoginHint = "The app opens by itself after the computer starts"
    override val serviceInstallFailedTitle = "Tunnel service is not installed"
    /**
     * The command is placed after two newlines so it sits apart from the explanation; the three
     * literals before it each end with a space.
     */
    override fun serviceInstallFailedText(command: String) =
        "The app cannot connect without it. The system did not grant administrator rights: " +
            "the password was not accepted or no password prompt appeared. " +
            "Install the service from a terminal and start the app again:\n\n$command"
    override val copyCommand = "Copy command"
    override val notifyConnectedTitle = "VPN connected"
    override val notifyConnectedBody = "You are connected"
    /**
     * The country is appended after a dash; notifyConnectedBody is the form with no country.
     */
    override fun notifyConnectedTo(country: String) = "You are connected — $country"
    override val notifyDisconnectedTitle = "VPN disconnected"
    override val notifyDisconnectedBody =
        "Your connection is no longer protected — traffic now goes direct"
    /**
     * The variant of notifyDisconnectedBody for when the block is on; the caller picks which one
     * to show.
     */
    override val notifyDisconnectedBodyBlocked =
        "You will have no internet until the VPN connects: the block keeps traffic from going around it"
    override val localNetwork = "Local network access"
    override val localNetworkHint =
        "Printers, TVs and network storage on your Wi-Fi stay reachable — that traffic goes around the VPN"
    override val killSwitch = "Block the internet without VPN"
    /**
     * The escaped quotes wrap the same word as the disconnect caption; the two are written
     * separately, not taken from one value.
     */
    override val killSwitchHint =
        "If the tunnel drops, traffic will not go around it — you will have no internet while the VPN is off. " +
            "\"Disconnect\", or this switch, lifts the block"
    override val crashReports = "Send crash reports"
    override val crashReportsHint =
        "If the app crashes, we receive the version, the OS and where it failed — no account, no addresses"

    /**
     * The when names every StatusKey with no else branch, so a new key will not compile until it
     * gets text here. Only CONNECTED reads arg: null gives "Connected", "Germany" gives "Connected
     * · Germany". Every other key ignores arg.
     */
    override fun status(
        key: StatusKey,
        arg: String?,
    ) = when (key) {
        StatusKey.STARTING -> "Starting…"
        StatusKey.LOADING -> "Loading…"
        StatusKey.REFRESH_FAILED -> "Refresh failed"
        // These two keys also exist in error() with longer wording; the two sets of text are
        // independent.
        StatusKey.NETWORK_UNAVAILABLE -> "No network connection"
        StatusKey.NETWORK_RESTRICTED -> "Network is restricted"
        StatusKey.READY -> "Ready to connect"
        StatusKey.CONNECTING -> "Connecting…"
        StatusKey.AD_OPENING -> "Opening ad…"
        StatusKey.AD_CONFIRMING -> "Confirming reward…"
        StatusKey.TUNNEL_STARTING -> "Setting up encryption…"
        StatusKey.CONNECTED -> if (arg != null) "Connected · $arg" else "Connected"
        StatusKey.CONNECT_FAILED -> "Couldn’t connect"
        StatusKey.DISCONNECTING -> "Disconnecting…"
        StatusKey.DISCONNECTED -> "Disconnected"
        StatusKey.LOGGING_OUT -> "Logging out…"
        StatusKey.DELETING_ACCOUNT -> "Deleting account…"
        StatusKey.OPENING_PREMIUM -> "Opening payment…"
        StatusKey.RETURN_AFTER_PAYMENT -> "Return to the app after payment"
        StatusKey.PAYMENT_PENDING -> "Waiting for payment confirmation…"
        StatusKey.PAYMENT_DONE -> "Paid — Premium is on"
        StatusKey.TRIAL_STARTED -> "Trial started"
        StatusKey.PROTOCOL_FALLBACK -> "Switching to backup protocol…"
        StatusKey.SESSION_ENDED -> "Session ended"
    }

    /**
     * The when covers every ErrorKey with no else branch. Only FOREIGN_VPN_ACTIVE reads arg: a
     * null or blank value gives the sentence with no name, and "X" gives "Another VPN is already
     * active (X) — …". All other keys ignore arg.
     */
    override fun error(
        key: ErrorKey,
        arg: String?,
    ) = when (key) {
        ErrorKey.AD_NOT_COMPLETED -> "The ad wasn't watched to the end"
        ErrorKey.ADS_UNAVAILABLE -> "The free mode is temporarily unavailable. Try 3 days free or get Premium"
        ErrorKey.AD_REWARD_FAILED -> "Ad reward was not confirmed"
        ErrorKey.AD_REQUIRED -> "The reward isn't confirmed yet. Try again."
        ErrorKey.DAILY_LIMIT_REACHED -> "Today's free gigabyte is used up. A new one arrives at 00:00 UTC; Premium has no limit."
        ErrorKey.SUBSCRIPTION_EXPIRED -> "Your subscription has expired"
        ErrorKey.SESSION_EXPIRED -> "Your session has ended. Please sign in again"
        // Says much the same as devicesLimitHint, worded separately.
        ErrorKey.DEVICE_LIMIT -> "Device limit reached. Disconnect another device, or add a slot in the Telegram bot"
        ErrorKey.NODE_UNAVAILABLE -> "Server temporarily unavailable"
        ErrorKey.FOREIGN_VPN_ACTIVE ->
            if (arg.isNullOrBlank()) {
                "Another VPN is already active — turn it off and try again"
            } else {
                "Another VPN is already active ($arg) — turn it off and try again"
            }
        ErrorKey.NETWORK_UNAVAILABLE -> "No network connection. We will retry as soon as it is back."
        ErrorKey.NETWORK_RESTRICTED -> "The network is restricted — traffic to our servers is not getting through"
        ErrorKey.API_UNREACHABLE -> "No connection to the control server: your internet works, but our server does not answer. Try again later or over another network."
        ErrorKey.PROTOCOL_UNAVAILABLE -> "Protocol unavailable on this server"
        ErrorKey.SERVER_LOCKED -> "This server is available with Premium"
        ErrorKey.MAINTENANCE_BLOCKED -> "Maintenance in progress"
        ErrorKey.UPDATE_ERROR -> "Update error"
        ErrorKey.TRIAL_UNAVAILABLE -> "The free trial has already been used on this account"
        ErrorKey.PAYMENTS_UNAVAILABLE -> "In-app payment is unavailable right now — subscribe via the Telegram bot"
        ErrorKey.PAYMENT_FAILED -> "The payment was not confirmed. If money was taken, contact support"
        ErrorKey.SIGN_IN_REQUIRED -> "Sign in to continue"
        ErrorKey.DEVICE_REVOKE_CURRENT -> "This device cannot be unlinked — turn the VPN off on it instead"
        ErrorKey.PROMO_CODE_REFUSED -> "This code can't be applied"
        ErrorKey.GENERIC -> "Something went wrong"
    }

    /**
     * Covers every AuthError with no else branch and takes no argument, so none of these messages
     * ever includes the user's input.
     */
    override fun authError(key: AuthError) =
        when (key) {
            AuthError.INVALID_CREDENTIALS -> "Wrong email or password"
            AuthError.EMAIL_TAKEN -> "This email is already in use"
            AuthError.ACCOUNT_CONFLICT -> "These details already belong to another account"
            AuthError.BAD_REQUEST -> "Check the entered data or code."
            AuthError.TOO_MANY -> "Too many attempts, please wait"
            AuthError.PROVIDER_UNAVAILABLE -> "This sign-in option is not available yet."
            AuthError.VERIFY_FAILED -> "Wrong confirmation code"
            AuthError.RESET_FAILED -> "Couldn’t reset the password. Check the code."
            AuthError.PASSWORD_SET_FAILED -> "Couldn’t set the password. Check the code."
            // The minimum length here is a literal, and passwordHint repeats it; nothing in this
            // object checks the length itself.
            AuthError.WEAK_PASSWORD -> "This password is too simple. At least 6 characters."
            AuthError.VERIFIED_EMAIL_REQUIRED -> "Setting a password needs a confirmed e-mail address — there is nowhere to send the code."
            AuthError.PASSWORD_ALREADY_SET -> "This account already has a password — change it through password reset."
            AuthError.TELEGRAM_TIMEOUT -> "No confirmation came from Telegram. Try signing in again."
            AuthError.TELEGRAM_CONFLICT ->
                "This Telegram account is already linked to another AlriNor VPN account. " +
                    "Write to support and we will move it over."
            AuthError.GENERIC -> "Something went wrong"
        }

    // Вход
    override val gateTitle = "Sign in to your account"
    override val gateSubtitle = "Sign in to use the VPN"
    override val loginTitle = "Sign in with e-mail"
    /**
     * Sends users of the other sign-in methods back to them, since those methods need no password.
     */
    override val loginSubtitle =
        "Signed up with Google, Yandex or Telegram? Go back — no password needed there."
    override val login = "Sign in"
    override val forgotPassword = "Forgot password?"
    override val continueWithGoogle = "Continue with Google"
    override val continueWithYandex = "Continue with Yandex"
    override val continueWithTelegram = "Continue with Telegram"
    override val continueWithEmail = "Continue with e-mail"
    override val telegramWaiting =
        "Waiting for confirmation in Telegram. You can use another sign-in method meanwhile."
    override val otherMethods = "Other sign-in options"
    override val continueWithoutAccount = "Continue without an account"
    override val noAccount = "No account? "
    override val haveAccount = "Already have an account? "
    override val register = "Sign up"
    override val registerTitle = "Create account"
    /**
     * Two phrasings of the same notice; the e-mail is inserted as given in both.
     */
    override fun codeSentTo(email: String) = "Code sent to $email"
    override fun codeWeSentTo(email: String) = "We sent a code to $email"
    override val registerSubtitle = "A confirmation code will arrive at that address — once."
    override val passwordHint = "At least 6 characters"
    override val confirmPassword = "Confirm password"
    override val passwordsMismatch = "Passwords don’t match"
    override val otpTitle = "Confirm your e-mail"
    override val codeFromEmail = "Code from the e-mail"
    /**
     * A hint shown as text only; it does not change how the code is sent.
     */
    override val spamHint =
        "Mail to .ru addresses sometimes lands in spam — check that folder if the code doesn’t arrive within a minute."
    override val confirm = "Confirm"
    override val resendCode = "Resend code"
    override val resetTitle = "Reset password"
    override val resetSubtitle = "Enter your e-mail — we’ll send a reset code"
    override val backToLogin = "Back to sign-in"
    override val sendCode = "Send code"
    override val newPassword = "New password"
    override val savePassword = "Save password"

    // Скидки и тарифы
    override fun discountFromReferral(amount: String) = "$amount off with your invite code"

    override fun discountFromPromo(amount: String) = "$amount off with your promo code"

    override fun plansHeading(devices: Int) = "Plans for ${premiumDevices(devices)}"

    /**
     * Both downsell lines reuse premiumDevices, so 2 and "X" give "Only 2 devices — X/mo".
     */
    override fun downsellOnly(
        devices: Int,
        pricePerMonth: String,
    ) = "Only ${premiumDevices(devices)} — $pricePerMonth/mo"

    override fun downsellStay(
        devices: Int,
        pricePerMonth: String,
    ) = "Stay on ${premiumDevices(devices)} — $pricePerMonth/mo"

    /**
     * The date is inserted as given after "until ".
     */
    override fun renewNote(date: String) = "The term is added to the current one — until $date."

    /**
     * Joins a caption and an amount with a middle dot: payCard and "X" give "Pay by card · X".
     */
    override fun payWithAmount(
        base: String,
        amount: String,
    ) = "$base · $amount"

    /**
     * Only builds the sentence: total, original and discount are all preformatted strings, and
     * nothing here checks that total equals original minus discount.
     */
    override fun chargeTotal(
        total: String,
        original: String,
        discount: String,
    ) = "$total will be charged: $original minus $discount"

    /**
     * Both numbers go in front of fixed plural words: 2 and 30 give "2 devices · 30 days".
     */
    override fun planDevicesDays(
        devices: Int,
        days: Int,
    ) = "$devices devices · $days days"
}
