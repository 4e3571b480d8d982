/*
 * Recomputes a product's stock from its variants, then refreshes the discrepancy list, closes the
 * discrepancy dialog and clears the selection.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.dao.syncStockFromVariants

internal suspend fun syncFromVariantsAndRefresh(
    item: StockVarianDiscrepancy,
    stockDiscrepancyItems: MutableState<List<StockVarianDiscrepancy>>,
    showDiscrepancyDialog: MutableState<Boolean>,
    selectedDiscrepancy: MutableState<StockVarianDiscrepancy?>
) {
    // This is not wrapped in a try, so a failure propagates to the caller before any dialog state
    // changes.
    syncStockFromVariants(item.kode, DatabaseHelper.database.stockDao())
    // A failed reload shows an empty list instead of stopping the dialog from closing.
    val list = try {
        DatabaseHelper.database.stockDao().selectStockVarianDiscrepancy()
    } catch (_: Exception) {
        emptyList()
    }
    stockDiscrepancyItems.value = list
    showDiscrepancyDialog.value = false
    selectedDiscrepancy.value = null
}
