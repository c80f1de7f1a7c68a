package app.alrinor.vpn.ui

import app.alrinor.vpn.update.InstallOutcome
import app.alrinor.vpn.update.MaintenanceInfo
import app.alrinor.vpn.update.UpdateStatus
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    private val dispatchers: MainDispatchers,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * With no replay, an event emitted while nothing collects is dropped.
     */
    private val _events = MutableSharedFlow<Event>()

    // Видимость реферального баннера: после 3 закрытий он больше не
    // показывается, иначе снова появляется через 30 дней после последнего
    // закрытия.
    private var referralBannerDismissedAt: Long = 0L
    private var referralBannerDismissCount: Int = 0

    private fun isReferralBannerVisible(): Boolean {
        if (referralBannerDismissCount >= 3) return false
        // Zero means the banner was never dismissed, so it shows.
        if (referralBannerDismissedAt == 0L) return true
        // Long literals keep the product from overflowing Int: 30 days is 2,592,000,000 ms, which
        // is above Int.MAX_VALUE (2,147,483,647).
        return (System.currentTimeMillis() - referralBannerDismissedAt) >= 30L * 24L * 60L * 60L * 1000L
    }

    fun shareReferral() {
        // No-op unless both the referral and its share URL exist.
        val s = _state.value.referral ?: return
        val shareUrl = s.shareUrl ?: return
        scope.launch {
            _events.emit(Event.ShareText(shareUrl))
        }
    }

    fun selectPlan(planId: String) {
        _state.update { it.copy(selectedPlanId = planId) }
    }

    fun openPremium() {
        scope.launch {
            _state.update { it.copy(premiumBusy = true, error = null, status = StatusKey.OPENING_PREMIUM, statusDetail = null) }
            runCatching {
                // The claim must finish first because its result feeds the link request.
                val claimed = withContext(dispatchers.io) { claimPremium() }
                val link = withContext(dispatchers.io) { fetchPremiumLink(claimed) }
                _events.emit(Event.OpenUrl(link.botUrl))
                _state.update { it.copy(premiumBusy = false, status = StatusKey.RETURN_AFTER_PAYMENT, statusDetail = null) }
            }.onFailure { error ->
                _state.update { it.copy(premiumBusy = false, error = error.toErrorKey()) }
            }
        }
    }

    fun checkForUpdate(force: Boolean = false) {
        scope.launch {
            checkForUpdateTask(force)
        }
    }

    private fun resolveLocaleMessage(m: MaintenanceInfo): String? {
        val lang = Locale.getDefault().language
        // Russian prefers the Russian text and falls back to English. Every other language does
        // the reverse. Null only when both are missing.
        return if (lang == "ru") m.messageRu ?: m.messageEn else m.messageEn ?: m.messageRu
    }

    fun startUpdate() {
        val update = _state.value.update ?: return
        when (val live = update.available) {
            is UpdateStatus.OpenExternal -> scope.launch { _events.emit(Event.OpenUrl(live.url)) }
            is UpdateStatus.SelfInstall -> scope.launch {
                _state.update {
                    // Clears leftovers from the previous attempt before installing.
                    it.copy(update = it.update?.copy(isInstalling = true, progress = 0f, error = null, nextNeedsPermission = false))
                }
                val outcome = withContext(dispatchers.io) { installUpdate(live) }
                _state.update {
                    // If the update was cleared during installation, the state stays untouched.
                    val u = it.update ?: return@update it
                    val updated = when (outcome) {
                        InstallOutcome.Started -> u.copy(isInstalling = false)
                        InstallOutcome.NeedsInstallPermission -> u.copy(isInstalling = false, nextNeedsPermission = true)
                        is InstallOutcome.Failed -> u.copy(isInstalling = false, error = ErrorKey.UPDATE_ERROR)
                    }
                    it.copy(update = updated)
                }
            }
        }
    }

    private companion object
}
