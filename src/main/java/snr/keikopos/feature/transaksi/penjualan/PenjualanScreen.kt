package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService

// Obtains and remembers the sales view model
// from the current repository switcher and session manager.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on both instances, so a new switcher or session manager yields a fresh view model and
    // ReceiptService.
    return remember(rs, sm) { PenjualanViewModel(rs, sm, ReceiptService()) }
}
