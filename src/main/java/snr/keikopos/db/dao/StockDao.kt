package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.StockEntity
import java.sql.ResultSet

class StockDao(private val db: AppDatabase) {
    private fun row(rs: ResultSet) = StockEntity(rs.getString("kode"), rs.getString("lokasi"), rs.getDouble("stok"), rs.getInt("isDeleted"))

    fun selectAllStock(): List<StockEntity> = db.query("SELECT * FROM stock", map = ::row)

    fun selectByKode(kode: String): List<StockEntity> =
        db.query("SELECT * FROM stock WHERE kode = ? AND isDeleted = 0 ORDER BY lokasi", kode, map = ::row)

    /** Adds [qty] (may be negative) to the stock of [kode] at [lokasi]. */
    fun addStok(kode: String, lokasi: String, qty: Double, ts: Long) {
        db.update(
            "INSERT INTO stock(kode, lokasi, stok, isDeleted, timestamp) VALUES (?, ?, ?, 0, ?) " +
                "ON CONFLICT(kode, lokasi) DO UPDATE SET stok = stok + excluded.stok, isDeleted = 0, timestamp = excluded.timestamp",
            kode, lokasi, qty, ts
        )
    }
}
