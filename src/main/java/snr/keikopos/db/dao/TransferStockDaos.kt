/*
 * Records a stock transfer between two lokasi as one transfer_head row plus one transfer_detail
 * row per item, all sharing noTrx.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.models.TransferItemModel
import java.util.UUID

class TransferStockDao(private val db: AppDatabase) {
    fun insert(noTrx: String, tanggal: String, lokasiAsal: String, lokasiTujuan: String, userId: String?, items: List<TransferItemModel>, ts: Long) {
        db.update(
            "INSERT INTO transfer_head(noTrx, tanggal, lokasiAsal, lokasiTujuan, userId, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
            noTrx, tanggal, lokasiAsal, lokasiTujuan, userId, ts
        )
        // Each item gets a freshly generated UUID as its id; no stock quantities are changed here.
        items.forEach {
            db.update(
                "INSERT INTO transfer_detail(id, noTrx, kodeBarang, namaBarang, varianId, qty, satuan) VALUES (?, ?, ?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), noTrx, it.kodeBarang, it.namaBarang, it.varianId, it.qty, it.satuan
            )
        }
    }
}
