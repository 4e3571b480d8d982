/*
 * Restores a deleted purchase transaction through the repository, reports success or failure as a
 * toast in state, and then reloads the history.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

internal suspend fun PembelianViewModel.undeleteHistory(item: BeliHeadModel) {
    try {
        beliRepository.undeleteTransaction(item.noTrx.orEmpty())
        state = state.copy(
            toastMessage = "Transaksi berhasil dipulihkan",
            toastLevel = ToastLevel.Success
        )
        // The reload sits inside the try block, so if it throws, the failure toast replaces the
        // success toast.
        loadHistory()
    } catch (e: Exception) {
        state = state.copy(
            toastMessage = "Gagal memulihkan: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    } finally {
        // Runs after both the success path and the failure path, so isLoading ends false either
        // way.
        state = state.copy(isLoading = false)
    }
}
