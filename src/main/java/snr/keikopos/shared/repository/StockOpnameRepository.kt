package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.StockOpnameModel

class StockOpnameRepository {
    private val db get() = DatabaseHelper.database

    /** The variant's stock for a variant, else the item's stock at [lokasi]. */
    suspend fun getStokSistem(kode: String, lokasi: String, varianId: String?): Double = withContext(Dispatchers.IO) {
        if (varianId != null) db.stockDao().stokVarian(varianId) else db.stockDao().stokAt(kode, lokasi)
    }

    /** Stores the count with the system stock of this moment and books the difference; returns the stored row. */
    suspend fun save(opname: StockOpnameModel): StockOpnameModel = withContext(Dispatchers.IO) {
        val d = db
        val ts = System.currentTimeMillis()
        d.transaction {
            val sistem = if (opname.varianId != null) d.stockDao().stokVarian(opname.varianId) else d.stockDao().stokAt(opname.kodeBarang, opname.lokasi)
            val row = opname.copy(stokSistem = sistem, selisih = opname.stokFisik - sistem)
            d.stockOpnameDao().insert(row, ts)
            d.stockDao().addStokVarian(row.kodeBarang, row.lokasi, row.varianId, row.selisih, ts)
            row
        }
    }

    suspend fun getHistory(search: String, from: String, to: String): List<StockOpnameModel> =
        withContext(Dispatchers.IO) { db.stockOpnameDao().selectHistory(search.trim(), from, to) }

    /** Deleting takes the difference back, restoring books it again. */
    suspend fun setDeleted(row: StockOpnameModel, deleted: Boolean): Boolean = withContext(Dispatchers.IO) {
        val d = db
        val ts = System.currentTimeMillis()
        d.transaction {
            val changed = d.stockOpnameDao().setDeleted(row.noTrx, deleted, ts) > 0
            if (changed) d.stockDao().addStokVarian(row.kodeBarang, row.lokasi, row.varianId, if (deleted) -row.selisih else row.selisih, ts)
            changed
        }
    }
}
