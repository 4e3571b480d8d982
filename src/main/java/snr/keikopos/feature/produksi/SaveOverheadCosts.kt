/*
 * Replaces the overhead cost lines of one production order and stores their sum on that order. The
 * order comes from editOverheadItem, and the lines come from the dialog's overheadItems. Old rows
 * for the order's noSpk are deleted, each valid line is inserted as a new row, and then the order
 * is saved with the new totalOverhead. After that the dialog closes, the edited order is cleared
 * and the data reloads. Any exception stops the remaining steps and shows a Danger snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

internal class SaveOverheadCosts(
    private val overheadDao: ProductionOverheadCostDao,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showOverheadDialog: MutableState<Boolean>,
    private val toastLevel: MutableState<ToastLevel>
) {
    suspend operator fun invoke() {
        try {
            // Only the lines that are stored count toward totalOverhead.
            val totalOverhead = readOverheadItems(overheadItems).filter { it.nama.isNotBlank() && it.biaya.toDoubleOrNull() != null }.sumOf { it.biaya.toDouble() }

            // Deleting first turns the save into a full replacement, so lines removed in the
            // dialog are dropped. Because each insert below gets a fresh random UUID, a second
            // save does not create duplicate rows.
            overheadDao.deleteByNoSpk(readEditOverheadItem(editOverheadItem)!!.noSpk)

            // Uses the same filter as the total. For example, the lines ("Listrik","150000"),
            // ("","20000") and ("Gas","abc") store only Listrik, which gives a totalOverhead of
            // 150000.0.
            readOverheadItems(overheadItems).filter { it.nama.isNotBlank() && it.biaya.toDoubleOrNull() != null }.forEach { item ->
                overheadDao.upsert(
                    ProductionOverheadCostEntity(
                        id = UUID.randomUUID().toString(),
                        noSpk = readEditOverheadItem(editOverheadItem)!!.noSpk,
                        nama = item.nama,
                        biaya = item.biaya.toDouble(),
                        kodeAkunBayar = item.kodeAkunBayar,
                        createdAt = System.currentTimeMillis(),
                        0,
                        0
                    )
                )
            }

            // When no line passes the filter, sumOf returns 0.0, so the order's totalOverhead is
            // reset to zero instead of keeping its old value.
            spkRepo.save(readEditOverheadItem(editOverheadItem)!!.copy(totalOverhead = totalOverhead))
            setShowOverheadDialog(showOverheadDialog, false)
            setEditOverheadItem(editOverheadItem, null)
            loadData()
            setToastLevel(toastLevel, ToastLevel.Success)
            snackbarHostState.showSnackbar("Biaya overhead disimpan")
        } catch (e: Exception) {
            setToastLevel(toastLevel, ToastLevel.Danger)
            snackbarHostState.showSnackbar("Error: ${e.message}")
        }
    }
}
