package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

class JualRepository {
    private val db get() = DatabaseHelper.database

    /** Adds (sign -1) or returns (sign +1) the stock of [lines]: per lokasi, and the variant's own stock. */
    private fun moveStock(lines: List<JualDetailModel>, sign: Double, ts: Long) {
        lines.forEach { d ->
            val qty = sign * (d.qty ?: 0.0)
            db.stockDao().addStok(d.kodeBarang ?: "", d.lokasi ?: "", qty, ts)
            d.varianId?.let { db.jualDao().addVarianStok(it, qty, ts) }
        }
    }

    /**
     * Stores a sale and lowers the stock. A sale loaded back from the history keeps its noTrx: its
     * old lines give their stock back and are replaced. Lines sold below the item's price or with a
     * discount go to the discount-override log.
     */
    suspend fun saveTransaction(head: JualHeadModel, lines: List<JualDetailModel>) = withContext(Dispatchers.IO) {
        val ts = System.currentTimeMillis()
        db.transaction {
            db.jualDao().selectHead(head.noTrx)?.let {
                if (it.isDeleted == 0) moveStock(db.jualDao().selectDetails(head.noTrx), 1.0, ts)
                db.jualDao().delete(head.noTrx)
                db.jualDao().deleteDiskonOverride(head.noTrx)
            }
            db.jualDao().insert(head, lines, ts)
            moveStock(lines, -1.0, ts)
            lines.filter { (it.subDiscount ?: 0.0) > 0.0 || it.harga != it.hargaAsli }
                .forEach { db.jualDao().insertDiskonOverride(head.noTrx, head.tanggal, head.userId, it) }
        }
    }

    /** Holds a cart; a held cart of the same noTrx is replaced. */
    suspend fun savePending(head: JualHeadModel, lines: List<JualDetailModel>) = withContext(Dispatchers.IO) {
        db.transaction {
            db.jualPendingDao().delete(head.noTrx)
            db.jualPendingDao().insert(head, lines, System.currentTimeMillis())
        }
    }

    suspend fun getPendingList(): List<JualHeadModel> = withContext(Dispatchers.IO) { db.jualPendingDao().selectAllHeads() }

    /** The held cart's lines; the hold itself is removed, as the cart now carries it. */
    suspend fun takePending(noTrx: String): List<JualDetailModel> = withContext(Dispatchers.IO) {
        db.transaction { db.jualPendingDao().selectDetails(noTrx).also { db.jualPendingDao().delete(noTrx) } }
    }

    suspend fun getHistory(from: String, to: String, search: String, byCustomer: Boolean): List<JualHeadModel> =
        withContext(Dispatchers.IO) { db.jualDao().selectHeads(from, to, search, byCustomer) }

    suspend fun getDetails(noTrx: String): List<JualDetailModel> = withContext(Dispatchers.IO) { db.jualDao().selectDetails(noTrx) }

    /** Marks the sale deleted and gives its stock back. */
    suspend fun deleteTransaction(noTrx: String) = withContext(Dispatchers.IO) {
        db.transaction {
            if (db.jualDao().setDeleted(noTrx, 1, System.currentTimeMillis()) > 0) moveStock(db.jualDao().selectDetails(noTrx), 1.0, System.currentTimeMillis())
        }
    }

    /** Restores a deleted sale and lowers its stock again. */
    suspend fun undeleteTransaction(noTrx: String) = withContext(Dispatchers.IO) {
        db.transaction {
            if (db.jualDao().setDeleted(noTrx, 0, System.currentTimeMillis()) > 0) moveStock(db.jualDao().selectDetails(noTrx), -1.0, System.currentTimeMillis())
        }
    }

    suspend fun insertVoidLog(noTrx: String, tanggal: String, userId: String?, supervisor: String?, alasan: String, total: Double, lines: List<JualDetailModel>) =
        withContext(Dispatchers.IO) { db.transaction { db.jualDao().insertVoidLog(noTrx, tanggal, userId, supervisor, alasan, total, lines) } }

    suspend fun getVarianByBarcode(barcode: String): BarangVarianEntity? = withContext(Dispatchers.IO) { db.jualDao().selectVarianByBarcode(barcode) }
}

/** Card payments: the banks a card (EDC) payment can go to are the bank accounts (12xx) of the chart of accounts. */
class EDCRepository {
    suspend fun getBankList(): List<String> = withContext(Dispatchers.IO) {
        DatabaseHelper.database.akunDao().selectAllList().filter { it.kodeAkun.startsWith("12") && it.isDeleted == 0 }.map { it.nama }
    }
}
