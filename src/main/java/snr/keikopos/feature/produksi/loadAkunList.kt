/*
 * Loads all accounts into allAkun, keeping only rows whose isDeleted is 0.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity

internal suspend fun loadAkunList(
    allAkun: MutableState<List<AkunEntity>>
) {
    // Any exception is swallowed, leaving allAkun as it was.
    try {
        allAkun.value = DatabaseHelper.database.akunDao().selectAllList()
            .filter { it.isDeleted == 0 }
    } catch (e: Exception) {  }
}
