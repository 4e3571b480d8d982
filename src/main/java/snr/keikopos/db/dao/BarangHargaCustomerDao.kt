package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.BarangHargaCustomerEntity

class BarangHargaCustomerDao(private val db: AppDatabase) {
    fun selectAll(): List<BarangHargaCustomerEntity> =
        db.query("SELECT * FROM barang_harga_customer") {
            BarangHargaCustomerEntity(it.getString("kodeBarang"), it.getString("customerTypeId"), it.getDouble("harga"), it.getInt("isDeleted"))
        }

    /** (customer type nama, harga) of the active prices of [kodeBarang]. */
    fun selectNamedByBarang(kodeBarang: String): List<Pair<String, Double>> =
        db.query(
            "SELECT ct.nama, h.harga FROM barang_harga_customer h JOIN customer_type ct ON ct.id = h.customerTypeId " +
                "WHERE h.kodeBarang = ? AND h.isDeleted = 0 ORDER BY ct.nama",
            kodeBarang
        ) { it.getString(1) to it.getDouble(2) }

    fun upsert(e: BarangHargaCustomerEntity, ts: Long) {
        db.update(
            "INSERT INTO barang_harga_customer(kodeBarang, customerTypeId, harga, isDeleted, timestamp) VALUES (?, ?, ?, ?, ?) " +
                "ON CONFLICT(kodeBarang, customerTypeId) DO UPDATE SET harga = excluded.harga, isDeleted = excluded.isDeleted, timestamp = excluded.timestamp",
            e.kodeBarang, e.customerTypeId, e.harga, e.isDeleted, ts
        )
    }
}
