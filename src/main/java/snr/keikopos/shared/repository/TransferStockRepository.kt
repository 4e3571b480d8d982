package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.TransferItemModel

class TransferStockRepository {
    /**
     * Stores the transfer and moves each line's stock from [lokasiAsal] to [lokasiTujuan]. Variant stock has no
     * lokasi, so it stays. Fails, storing nothing, when an item has less stock at the source than is moved.
     */
    suspend fun saveTransfer(noTrx: String, tanggal: String, lokasiAsal: String, lokasiTujuan: String, userId: String?, items: List<TransferItemModel>) =
        withContext(Dispatchers.IO) {
            val d = DatabaseHelper.database
            val ts = System.currentTimeMillis()
            d.transaction {
                items.groupBy { it.kodeBarang }.forEach { (kode, lines) ->
                    check(d.stockDao().stokAt(kode, lokasiAsal) >= lines.sumOf { it.qty }) { "Stok $kode di $lokasiAsal tidak cukup" }
                }
                d.transferStockDao().insert(noTrx, tanggal, lokasiAsal, lokasiTujuan, userId, items, ts)
                items.forEach {
                    d.stockDao().addStok(it.kodeBarang, lokasiAsal, -it.qty, ts)
                    d.stockDao().addStok(it.kodeBarang, lokasiTujuan, it.qty, ts)
                }
            }
        }
}
