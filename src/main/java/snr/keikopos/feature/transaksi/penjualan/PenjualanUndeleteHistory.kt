/*
 * The sales version of the restore step: it undeletes a sales transaction, reports the result
 * through notify, reloads the transactions and clears isLoading afterwards.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualHeadModel

internal suspend fun PenjualanViewModel.undeleteHistory(item: JualHeadModel) {
    try {
        jualRepository.undeleteTransaction(item.noTrx)
        notify("Transaksi berhasil dipulihkan", ToastLevel.Success)
        loadTransactions()
    } catch (e: Exception) {
        notify("Gagal memulihkan: ${e.message}", ToastLevel.Danger)
    } finally {
        state = state.copy(isLoading = false)
    }
}
