package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.v_BarangModel

/** An item found from a typed code or barcode: its units (base first), its variants and the variant the barcode named. */
data class BarangInput(
    val barang: v_BarangModel,
    val multiPrices: List<BarangMultiPriceModel>,
    val varianList: List<BarangVarianEntity>,
    val varian: BarangVarianEntity?
)

/** Looks [code] up as an item code, else as a variant barcode; the item's stock is the one at [lokasi]. */
suspend fun BarangRepository.findForInput(code: String, lokasi: String): BarangInput? = withContext(Dispatchers.IO) {
    val d = DatabaseHelper.database
    val varian = d.barangVarianDao().selectByBarcode(code)
    val barang = d.barangDao().selectVBarangByKodeAndLokasi(varian?.kodeBarang ?: code, lokasi) ?: return@withContext null
    val base = BarangMultiPriceModel("BASE-${barang.kode}", barang.satuan ?: "", barang.kode, 1.0, barang.harga, barang.harga, "")
    val units = d.barangMultiPriceDao().selectByBarang(barang.kode).filter { it.satuan != barang.satuan }
    BarangInput(barang, listOf(base) + units, d.barangVarianDao().selectByBarang(barang.kode), varian)
}

class BeliRepository {
    private val db get() = DatabaseHelper.database

    /** Stores the purchase, raises the stock of every line at its lokasi (and variant) and updates the items' HPP. */
    suspend fun saveTransaction(head: BeliHeadModel, items: List<BeliDetailModel>) = withContext(Dispatchers.IO) {
        val d = db
        val ts = System.currentTimeMillis()
        d.transaction {
            d.beliDao().insertHead(head, ts)
            items.forEach { line ->
                d.beliDao().insertDetail(line)
                // HPP = weighted average: the stock on hand (all lokasi, none if negative) at the old HPP plus the
                // bought qty at its cost, over the new quantity.
                val onHand = d.stockDao().totalStok(line.kodeBarang).coerceAtLeast(0.0)
                val hpp = d.barangDao().selectByKode(line.kodeBarang)?.hpp ?: 0.0
                d.beliDao().updateHpp(line.kodeBarang, (onHand * hpp + line.qty * line.harga) / (onHand + line.qty), ts)
                d.stockDao().addStokVarian(line.kodeBarang, line.lokasi, line.varianId, line.qty, ts)
            }
        }
    }

    suspend fun getHistory(search: String, from: String, to: String): List<BeliHeadModel> =
        withContext(Dispatchers.IO) { db.beliDao().selectHistory(search.trim(), from, to) }

    suspend fun getDetails(noTrx: String): List<BeliDetailModel> = withContext(Dispatchers.IO) { db.beliDao().selectDetails(noTrx) }

    suspend fun deleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, true)

    suspend fun undeleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, false)

    /** Deleting takes the purchase's stock back out, restoring books it again; the HPP stays as it is. */
    private suspend fun setDeleted(noTrx: String, deleted: Boolean): Boolean = withContext(Dispatchers.IO) {
        val d = db
        val ts = System.currentTimeMillis()
        d.transaction {
            val changed = d.beliDao().setDeleted(noTrx, deleted, ts) > 0
            if (changed) d.beliDao().selectDetails(noTrx).forEach {
                d.stockDao().addStokVarian(it.kodeBarang, it.lokasi, it.varianId, if (deleted) -it.qty else it.qty, ts)
            }
            changed
        }
    }
}
