package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel

/**
 * Memulihkan transaksi retur yang sebelumnya dihapus, dari popup riwayat.
 * Hasilnya ditampilkan sebagai toast, dan daftar riwayat dimuat ulang bila berhasil.
 */
suspend fun ReturBeliViewModel.undeleteHistory(item: ReturBeliHeadModel) {
    state = state.copy(isLoading = true)
    try {
        // A false result means the repository reported failure without throwing, handled
        // separately from exceptions.
        val success = returBeliRepository.undeleteTransaction(item.noTrx)
        if (success) {
            state = state.copy(toastMessage = "Transaksi berhasil dipulihkan", toastLevel = ToastLevel.Success)
            // Refresh history list so transaction reappears
            loadHistory()
        } else {
            state = state.copy(toastMessage = "Gagal memulihkan transaksi", toastLevel = ToastLevel.Danger)
        }
    } catch (e: Exception) {
        // The raw exception message is shown to the user; it may be null, which renders as "Error:
        // null".
        state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        // Runs on success, failure and exception alike, so the loading flag is always cleared even
        // when the repository call throws.
        state = state.copy(isLoading = false)
    }
}
