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

    /** Adds [qty] at [lokasi] and, for a variant line, to the variant's stock too. */
    fun addStokVarian(kode: String, lokasi: String, varianId: String?, qty: Double, ts: Long) {
        addStok(kode, lokasi, qty, ts)
        if (varianId != null) db.update("UPDATE barang_varian SET stok = stok + ?, timestamp = ? WHERE id = ?", qty, ts, varianId)
    }

    fun stokAt(kode: String, lokasi: String): Double =
        db.query("SELECT stok FROM stock WHERE kode = ? AND lokasi = ? AND isDeleted = 0", kode, lokasi) { it.getDouble(1) }.firstOrNull() ?: 0.0

    fun totalStok(kode: String): Double =
        db.query("SELECT COALESCE(SUM(stok), 0) FROM stock WHERE kode = ? AND isDeleted = 0", kode) { it.getDouble(1) }.first()

    fun stokVarian(id: String): Double =
        db.query("SELECT stok FROM barang_varian WHERE id = ?", id) { it.getDouble(1) }.firstOrNull() ?: 0.0

    private val varianSum = "(SELECT SUM(v.stok) FROM barang_varian v WHERE v.kodeBarang = b.kode AND v.isDeleted = 0)"

    /** Items with variants whose stock (all lokasi) differs from the sum of their variants' stock. */
    fun selectStockVarianDiscrepancy(): List<StockVarianDiscrepancy> = db.query(
        "SELECT * FROM (SELECT b.kode, b.nama, COALESCE((SELECT SUM(s.stok) FROM stock s WHERE s.kode = b.kode AND s.isDeleted = 0), 0) AS stok, " +
            "$varianSum AS stokVarian FROM barang b WHERE b.isDeleted = 0) WHERE stokVarian IS NOT NULL AND ABS(stok - stokVarian) > 0.0001 ORDER BY kode"
    ) { StockVarianDiscrepancy(it.getString("kode"), it.getString("nama") ?: "", it.getDouble("stok"), it.getDouble("stokVarian")) }

    /**
     * Makes the item's total stock equal to the sum of its variants' stock. Variant stock has no lokasi, so the
     * difference is booked at the item's first lokasi with a stock row (else the first lokasi).
     */
    fun syncFromVariants(kode: String) = db.transaction {
        val sum = db.query("SELECT COALESCE(SUM(stok), 0) FROM barang_varian WHERE kodeBarang = ? AND isDeleted = 0", kode) { it.getDouble(1) }.first()
        val lokasi = selectByKode(kode).firstOrNull()?.lokasi ?: db.query("SELECT kode FROM lokasi ORDER BY kode LIMIT 1") { it.getString(1) }.first()
        val diff = sum - totalStok(kode)
        if (diff != 0.0) addStok(kode, lokasi, diff, System.currentTimeMillis())
    }
}

data class StockVarianDiscrepancy(val kode: String, val nama: String, val stok: Double, val stokVarian: Double)

fun syncStockFromVariants(kode: String, stockDao: StockDao) = stockDao.syncFromVariants(kode)
