package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.MopulPostpaidRepository
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.UserRepository

class PenjualanViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
    internal val receiptService: ReceiptService,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    /**
     * These are getters, not stored values. Each access asks the switcher again, so a switch of
     * repository takes effect without rebuilding this view model.
     */
    internal val localJualRepository: JualRepository get() = repositorySwitcher.getLocalJualRepository()
    internal val jualRepository: JualRepository get() = repositorySwitcher.getJualRepository()
    internal val barangRepository: BarangRepository get() = repositorySwitcher.getBarangRepository()
    internal val customerRepository: CustomerRepository get() = repositorySwitcher.getCustomerRepository()
    internal val edcRepository: EDCRepository get() = repositorySwitcher.getEDCRepository()
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.getLokasiRepository()
    internal val mopulPrepaidRepository: MopulPrepaidRepository get() = repositorySwitcher.getMopulPrepaidRepository()
    internal val mopulPostpaidRepository: MopulPostpaidRepository get() = repositorySwitcher.getMopulPostpaidRepository()
    internal val userRepository: UserRepository get() = repositorySwitcher.getUserRepository()
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.getHakAksesRepository()

    /**
     * Running jobs keyed by string. A key holds at most one job at a time.
     */
    internal val mopulStatusJobs = mutableMapOf<String, Job>()
    internal var pendingAuthAction: (() -> Unit)? = null

    // Phone number prefixes per mobile operator
    internal val indosat = listOf("0814", "0815", "0816", "0855", "0856", "0857", "0858")
    /**
     * Like the list above, each entry is a four-digit number prefix.
     */
    internal val xl = listOf("0817", "0818", "0819", "0859", "0877", "0878")
    internal val axis = listOf("0838", "0837", "0831", "0832")
    internal val telkomsel = listOf("0812", "0813", "0852", "0853", "0821", "0823", "0822", "0851")
    internal val smartfren = listOf("0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888")
    internal val three = listOf("0896", "0897", "0898", "0899", "0895")

    /**
     * Settings are read from the session once, at construction. isLoading starts true so the
     * screen shows loading before the first data arrives.
     */
    var state: PenjualanState by mutableStateOf(
        PenjualanState(
            searchQuery = "",
            isLoading = true,
            lokasi = sessionManager.getLokasi(),
            autoQty = sessionManager.getAutoQty(),
            autoDisc = sessionManager.getAutoDisc(),
            manualPrice = sessionManager.getManualPrice(),
            isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded(),
            isPpobExpanded = sessionManager.isPpobExpanded()
        )
    )
        /**
         * Only code in this module may replace state.
         */
        internal set

    /**
     * This must stay below the property initializers. Kotlin runs them in order, so scope and
     * state already exist when loading starts.
     */
    init {
        loadInitialData()
    }

    fun requestKasNavigation(route: String) {
        // isAuthError is reset so that an earlier failed attempt does not show in the new dialog.
        state = state.copy(showAuthDialog = true, isAuthError = false, pendingKasNavigation = route)
    }

    /**
     * Returns the route at most once, then clears it. A second call gives null, so the same
     * navigation is not repeated.
     */
    fun consumePendingKasNavigation(): String? {
        val route = state.pendingKasNavigation
        state = state.copy(pendingKasNavigation = null)
        return route
    }
}
