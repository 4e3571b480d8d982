/*
 * Stores stock opname counts in stock_opname, one row per insert, with the counted system stock,
 * physical stock and their selisih as given by the caller. History reads filter by the date part
 * of tanggal and by text. Deleting only toggles isDeleted.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.models.StockOpnameModel

class StockOpnameDao(private val db: AppDatabase) {
    /**
     * selisih is stored as passed, not computed here from stokSistem and stokFisik, and isDeleted
     * starts at 0.
     */
    fun insert(o: StockOpnameModel, ts: Long) {
        db.update(
            "INSERT INTO stock_opname(noTrx, tanggal, kodeBarang, namaBarang, varianId, lokasi, stokSistem, stokFisik, selisih, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            o.noTrx, o.tanggal, o.kodeBarang, o.namaBarang, o.varianId, o.lokasi, o.stokSistem, o.stokFisik, o.selisih, o.userId, ts
        )
    }

    /** Counts dated [from]..[to] ("yyyy-MM-dd") whose noTrx, kode or nama contains [search], newest first. */
    fun selectHistory(search: String, from: String, to: String): List<StockOpnameModel> = db.query(
        "SELECT * FROM stock_opname WHERE substr(tanggal, 1, 10) BETWEEN ? AND ? AND (noTrx LIKE ? OR kodeBarang LIKE ? OR IFNULL(namaBarang, '') LIKE ?) " +
            "ORDER BY tanggal DESC", from, to, "%$search%", "%$search%", "%$search%"
    ) {
        // A null namaBarang becomes ""; the amounts read NULL as 0.0, and isDeleted is true only
        // for 1.
        StockOpnameModel(
            it.getString("noTrx"), it.getString("tanggal"), it.getString("kodeBarang"), it.getString("namaBarang") ?: "", it.getString("varianId"),
            it.getString("lokasi"), it.getDouble("stokSistem"), it.getDouble("stokFisik"), it.getDouble("selisih"), it.getString("userId"),
            it.getInt("isDeleted") == 1
        )
    }

    /** Sets the count's deleted flag; 0 when it already had that flag (or does not exist). */
    fun setDeleted(noTrx: String, deleted: Boolean, ts: Long): Int =
        db.update("UPDATE stock_opname SET isDeleted = ?, timestamp = ? WHERE noTrx = ? AND isDeleted = ?", if (deleted) 1 else 0, ts, noTrx, if (deleted) 0 else 1)
}
