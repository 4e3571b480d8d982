/*
 * Marks the production order held in cancelItem as "CANCELLED" through the repository, then closes
 * the cancel dialog, clears the selection, reloads the list and shows a success snackbar. Any
 * exception, including a null cancelItem failing the !! check, skips the remaining steps and is
 * shown as a Danger snackbar, so the dialog then stays open.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

internal class CancelSpk(
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val labels: ProductionLabels,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>,
    private val toastLevel: MutableState<ToastLevel>
) {
    suspend operator fun invoke() {
        try {
            // copy changes only the status; every other field of the selected order is saved as it
            // was.
            spkRepo.save(readCancelItem(cancelItem)!!.copy(status = "CANCELLED"))
            setShowCancelDialog(showCancelDialog, false)
            setCancelItem(cancelItem, null)
            loadData()
            setToastLevel(toastLevel, ToastLevel.Success)
            snackbarHostState.showSnackbar("${labels.spk} dibatalkan")
        } catch (e: Exception) {
            setToastLevel(toastLevel, ToastLevel.Danger)
            snackbarHostState.showSnackbar("Error: ${e.message}")
        }
    }
}
