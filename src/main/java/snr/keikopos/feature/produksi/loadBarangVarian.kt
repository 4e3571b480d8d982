/*
 * Returns the variants stored for the given item code, read from the shared database through its
 * variant DAO.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity

internal suspend fun loadBarangVarian(targetKode: String): List<BarangVarianEntity> {
    return DatabaseHelper.database.barangVarianDao().selectByBarang(targetKode)
}
