/*
 * Writes manually entered variant stocks to the database, then recomputes the product's stock from
 * its variants. It then reloads the discrepancy list and closes both dialogs, clearing the
 * selection. Only variants in manualDistVarianList are considered, and each looks up its entered
 * value by variant id.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.toDoubleLocale

internal suspend fun saveManualDistAndRefresh(
    item: StockVarianDiscrepancy,
    manualDistVarianList: MutableState<List<BarangVarianEntity>>,
    manualValues: MutableState<Map<String, String>>,
    stockDiscrepancyItems: MutableState<List<StockVarianDiscrepancy>>,
    showManualDistDialog: MutableState<Boolean>,
    showDiscrepancyDialog: MutableState<Boolean>,
    selectedDiscrepancy: MutableState<StockVarianDiscrepancy?>
) {
    try {
        val varianDao = DatabaseHelper.database.barangVarianDao()
        // One timestamp is shared by every variant update in this save.
        val now = Clock.System.now().toEpochMilliseconds()
        manualDistVarianList.value.forEach { v ->
            // A field left blank keeps the variant's stock rather than writing zero.
            val newStok = manualValues.value[v.id]?.takeIf { it.isNotBlank() }?.let(::toDoubleLocale) ?: v.stok
            // Values that did not change are skipped, so no write is issued for them.
            if (newStok != v.stok) {
                varianDao.updateStok(v.id, newStok, now)
            }
        }
        // Runs after all variant writes so the product total reflects the new values.
        syncStockFromVariants(item.kode, DatabaseHelper.database.stockDao())
        // A failed reload gives an empty list, and the dialogs still close.
        val list = try {
            DatabaseHelper.database.stockDao().selectStockVarianDiscrepancy()
        } catch (_: Exception) {
            emptyList()
        }
        stockDiscrepancyItems.value = list
        showManualDistDialog.value = false
        showDiscrepancyDialog.value = false
        selectedDiscrepancy.value = null
    } catch (_: Exception) {
        // On failure the dialogs stay open as they are.
    }
}
