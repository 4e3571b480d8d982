package snr.keikopos.feature.tools

/** Set before opening the settings to show the subscription section; the settings screen clears it. */
object PendingSettingsState {
    var openSubscriptionSection: Boolean = false
    var autoScrollToSubscription: Boolean = false
}
