/*
 * Completes a production order from the completion dialog. It saves the order as COMPLETED with
 * the given totals and date, writes production result rows, clears the dialog fields, reloads data
 * and then books the HPP follow-up. Success and any Exception are reported through the toast level
 * and a snackbar. The completion item must be non-null on entry, otherwise the `!!` throws and the
 * catch reports it.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

// Marks the order completed, stores one result row per line with a finished quantity, then resets the dialog state.
suspend fun completeSpk(
    spkRepo: ProductionOrderRepository,
    totalJadi: Double,
    totalGagal: Double,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    completeItemState: MutableState<ProductionOrderEntity?>,
    resultItemsState: MutableState<List<SpkResultItem>>,
    sessionManager: SessionManager,
    showCompleteDialogState: MutableState<Boolean>,
    qtySelesaiState: MutableState<String>,
    qtyGagalState: MutableState<String>,
    toastLevelState: MutableState<ToastLevel>
) {
    try {
        val item = getCompleteItem(completeItemState)!!
        // The completion date and each result's input date both keep only the first ten characters
        // of the current date-time string.
        val done = DateTimeUtils.getCurrentDateTimeString().take(10)
        spkRepo.save(
            item.copy(
                status = "COMPLETED",
                qtySelesai = totalJadi,
                qtyGagal = totalGagal,
                tglSelesai = done
            )
        )
        val prodDao = DatabaseHelper.database.productionResultDao()
        getResultItems(resultItemsState).forEach { row ->
            val qty = row.qtySelesai.toDoubleOrNull() ?: 0.0
            if (qty > 0) {
                // Each row gets a fresh random UUID, so the upsert adds a new row on every call,
                // and the location falls back to the session location when the order has none.
                prodDao.upsert(
                    ProductionResultEntity(
                        id = UUID.randomUUID().toString(),
                        noSpk = getCompleteItem(completeItemState)!!.noSpk,
                        kodeProduk = row.kodeProduk,
                        qty = qty,
                        qtyGagal = row.qtyGagal.toDoubleOrNull() ?: 0.0,
                        lokasi = getCompleteItem(completeItemState)!!.lokasi ?: sessionManager.lokasi,
                        tanggalInput = DateTimeUtils.getCurrentDateTimeString().take(10),
                        inputBy = sessionManager.userId,
                        varianId = row.varianId,
                        createdAt = Clock.System.now().toEpochMilliseconds()
                    )
                )
            }
        }
        // The item is read before the state is cleared so the follow-up still gets the
        // completed order after the dialog resets.
        val capturedItem = getCompleteItem(completeItemState)
        // Resetting comes only after the save and result writes succeed, so a failure there leaves
        // the dialog open with the entered values.
        setShowCompleteDialog(showCompleteDialogState, false)
        setCompleteItem(completeItemState, null)
        setQtySelesai(qtySelesaiState, "")
        setQtyGagal(qtyGagalState, "")
        loadData()
        // Stock, HPP and journals are booked before success shows, and a failure of theirs lands
        // in the catch below.
        completeProductionHpp(
            savedItem = capturedItem,
            sessionManager = sessionManager,
            totalJadi = totalJadi,
            totalGagal = totalGagal
        )
        // Success is reached only if the HPP step did not throw.
        setToastLevel(toastLevelState, ToastLevel.Success)
        snackbarHostState.showSnackbar("${labels.menuProduksi} selesai")
    } catch (e: Exception) {
        setToastLevel(toastLevelState, ToastLevel.Danger)
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
