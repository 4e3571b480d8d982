/*
 * Soft-deletes one bill-of-materials entry when invoked as a no-argument function, with the work
 * done in a coroutine launched on the given scope. It saves a flagged copy, reloads the list of
 * the currently selected product through the supplied suspend loader, then sets the shared toast
 * level and shows a snackbar. An exception from the save or the reload switches the toast level to
 * Danger and shows the exception message instead.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository

class BomDeleteAction(
    private val scope: CoroutineScope,
    private val bomRepo: BillOfMaterialsRepository,
    private val item: BillOfMaterialsEntity,
    private val loadBOM: suspend (String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val selectedProduk: MutableState<BarangModel?>,
    private val toastLevel: MutableState<ToastLevel>
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            try {
                // The entry is flagged and saved again rather than removed from the repository
                bomRepo.save(item.copy(isDeleted = 1))
                // With no product selected there is no list to reload.
                selectedProduk.value?.let { loadBOM(it.kode) }
                // The level is set first because showSnackbar suspends until the snackbar is
                // dismissed.
                toastLevel.value = ToastLevel.Success
                snackbarHostState.showSnackbar("Bahan dihapus")
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error: ${e.message}")
            }
        }
    }
}
