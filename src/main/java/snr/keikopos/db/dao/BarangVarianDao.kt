package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.BarangVarianEntity

/** Outcome of a variant delete, with the text the UI shows. */
data class VarianDeleteResult(val deleted: Boolean, val message: String)

class BarangVarianDao(private val db: AppDatabase) {
    fun selectByBarang(kode: String): List<BarangVarianEntity> =
        db.query("SELECT * FROM barang_varian WHERE kodeBarang = ? AND isDeleted = 0 ORDER BY nilai1, nilai2", kode) {
            BarangVarianEntity(
                it.getString("id"), it.getString("kodeBarang"), it.getString("atribut1"), it.getString("nilai1"),
                it.getString("atribut2"), it.getString("nilai2"), it.getString("barcode"),
                it.doubleOrNull("harga"), it.getDouble("stok"), it.getInt("isDeleted"), it.getLong("timestamp")
            )
        }

    fun selectByBarcode(barcode: String): BarangVarianEntity? =
        db.query("SELECT kodeBarang FROM barang_varian WHERE barcode = ? AND isDeleted = 0", barcode) { it.getString(1) }
            .firstOrNull()?.let { kode -> selectByBarang(kode).find { it.barcode == barcode } }

    fun selectById(id: String): BarangVarianEntity? =
        db.query("SELECT kodeBarang FROM barang_varian WHERE id = ?", id) { it.getString(1) }
            .firstOrNull()?.let { kode -> selectByBarang(kode).find { it.id == id } }

    /** Adds [qty] (may be negative) to the variant's stock. */
    fun addStok(id: String, qty: Double, ts: Long) {
        db.update("UPDATE barang_varian SET stok = stok + ?, timestamp = ? WHERE id = ?", qty, ts, id)
    }

    /** Inserts the variant, or updates it when its id exists. */
    fun upsert(e: BarangVarianEntity) {
        db.update(
            "INSERT INTO barang_varian(id, kodeBarang, atribut1, nilai1, atribut2, nilai2, barcode, harga, stok, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET kodeBarang = excluded.kodeBarang, " +
                "atribut1 = excluded.atribut1, nilai1 = excluded.nilai1, atribut2 = excluded.atribut2, nilai2 = excluded.nilai2, " +
                "barcode = excluded.barcode, harga = excluded.harga, stok = excluded.stok, isDeleted = excluded.isDeleted, timestamp = excluded.timestamp",
            e.id, e.kodeBarang, e.atribut1, e.nilai1, e.atribut2, e.nilai2, e.barcode, e.harga, e.stok, e.isDeleted, e.timestamp
        )
    }

    fun updateStok(id: String, stok: Double, ts: Long) {
        db.update("UPDATE barang_varian SET stok = ?, timestamp = ? WHERE id = ?", stok, ts, id)
    }

    /** Soft-deletes the variant, refused while it still has stock. */
    fun delete(id: String, ts: Long): VarianDeleteResult = db.transaction {
        val stok = db.query("SELECT stok FROM barang_varian WHERE id = ? AND isDeleted = 0", id) { it.getDouble(1) }.firstOrNull()
        when {
            stok == null -> VarianDeleteResult(false, "Varian tidak ditemukan")
            stok > 0.0 -> VarianDeleteResult(false, "Varian masih punya stok (${stok.toLong()})")
            else -> {
                db.update("UPDATE barang_varian SET isDeleted = 1, timestamp = ? WHERE id = ?", ts, id)
                VarianDeleteResult(true, "Varian dihapus")
            }
        }
    }
}
