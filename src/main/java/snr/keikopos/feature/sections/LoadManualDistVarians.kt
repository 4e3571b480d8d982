/*
 * Loads a product's variants for the manual distribution dialog and fills each variant's input
 * field with its current stock. The dialog opens only when at least one variant is found.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.formatInputNumber

internal suspend fun loadManualDistVarians(
    item: StockVarianDiscrepancy,
    manualDistVarianList: MutableState<List<BarangVarianEntity>>,
    manualDistValues: MutableState<Map<String, String>>,
    showManualDistDialog: MutableState<Boolean>
) {
    val kode = item.kode
    // A failed query counts as no variants, so the dialog stays closed.
    val varianList = try {
        DatabaseHelper.database.barangVarianDao().selectByBarang(kode)
    } catch (_: Exception) {
        emptyList()
    }
    if (varianList.isNotEmpty()) {
        manualDistVarianList.value = varianList
        // Keys are variant ids and values are the stock as editable text; saveManualDistAndRefresh
        // reads these back by id.
        manualDistValues.value = varianList.associate { it.id to it.stok.formatInputNumber() }
        showManualDistDialog.value = true
    }
}
