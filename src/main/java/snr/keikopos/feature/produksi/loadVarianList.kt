/*
 * Loads the variants of the product whose code is in addMatKode into addMatVarianList.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity

internal suspend fun loadVarianList(
    addMatKode: MutableState<String>,
    addMatVarianList: MutableState<List<BarangVarianEntity>>
) {
    // On any exception the previous variant list stays in place.
    try {
        val list = DatabaseHelper.database.barangVarianDao().selectByBarang(addMatKode.value)
        addMatVarianList.value = list
    } catch (e: Exception) {  }
}
