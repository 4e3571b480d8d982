package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.ReturPage
import snr.keikopos.util.DateTimeUtils

/** Moves [qty] base units of [kode] at [lokasi] (and of its variant, when the line has one). */
private fun AppDatabase.moveStock(kode: String, lokasi: String, varianId: String?, qty: Double) {
    val ts = System.currentTimeMillis()
    stockDao().addStok(kode, lokasi, qty, ts)
    if (varianId != null) barangVarianDao().addStok(varianId, qty, ts)
}

private fun pages(total: Int, pageSize: Int) = if (total == 0) 1 else (total - 1) / pageSize + 1

/**
 * Sales returns: the goods come back into stock at each line's lokasi; the head keeps the cash (tunai) and
 * bank (nonTunai, [ReturJualHeadModel.bankName] = kodeAkun) paid back, for the journal process.
 * Deleting a return takes its goods out of stock again; restoring puts them back.
 */
class ReturJualRepository {
    private val db get() = DatabaseHelper.database

    suspend fun saveTransaction(head: ReturJualHeadModel, items: List<ReturJualModel>) = withContext(Dispatchers.IO) {
        require(items.isNotEmpty()) { "Keranjang retur kosong" }
        val d = db
        d.transaction {
            d.returJualDao().insertHead(head, head.tanggal)
            items.forEach {
                d.returJualDao().insertLine(it)
                d.moveStock(it.kodeBarang, it.kodeLokasi, it.varianId, it.qty ?: 0.0)
            }
        }
    }

    suspend fun getPagedHistory(filter: String, page: Int, pageSize: Int, fromDate: String, toDate: String): ReturPage<ReturJualHeadModel>? =
        withContext(Dispatchers.IO) {
            val dao = db.returJualDao()
            val total = dao.count(filter, fromDate, toDate)
            val p = page.coerceIn(1, pages(total, pageSize))
            ReturPage(dao.selectPage(filter, fromDate, toDate, pageSize, (p - 1) * pageSize), total, pages(total, pageSize))
        }

    suspend fun getDetails(noTrx: String): List<ReturJualModel>? = withContext(Dispatchers.IO) { db.returJualDao().selectDetails(noTrx) }

    suspend fun softDeleteTransaction(noTrx: String, ts: String) = setDeleted(noTrx, true, ts)

    suspend fun restoreTransaction(noTrx: String, ts: String) = setDeleted(noTrx, false, ts)

    private suspend fun setDeleted(noTrx: String, deleted: Boolean, ts: String) = withContext(Dispatchers.IO) {
        val d = db
        d.transaction {
            val head = checkNotNull(d.returJualDao().selectHead(noTrx)) { "Retur $noTrx tidak ditemukan" }
            if (head.isDeleted != deleted) {
                d.returJualDao().setDeleted(noTrx, deleted, ts)
                d.returJualDao().selectDetails(noTrx).forEach {
                    d.moveStock(it.kodeBarang, it.kodeLokasi, it.varianId, if (deleted) -(it.qty ?: 0.0) else it.qty ?: 0.0)
                }
            }
        }
    }
}

/**
 * Purchase returns: the goods leave stock at each line's lokasi; each line stores its cost (hpp × qty). The head
 * keeps the cash (tunai) and bank (nonTunai, [ReturBeliHeadModel.bank] = kodeAkun) received from the supplier.
 * Deleting a return puts its goods back into stock; restoring takes them out again.
 */
class ReturBeliRepository {
    private val db get() = DatabaseHelper.database

    suspend fun saveTransaction(head: ReturBeliHeadModel, items: List<ReturBeliModel>) = withContext(Dispatchers.IO) {
        require(items.isNotEmpty()) { "Keranjang retur kosong" }
        val d = db
        d.transaction {
            d.returBeliDao().insertHead(head, head.tanggal)
            items.forEach {
                val qty = it.qty ?: 0.0
                d.returBeliDao().insertLine(it.copy(hpp = (d.barangDao().selectByKode(it.kodeBarang)?.hpp ?: 0.0) * qty))
                d.moveStock(it.kodeBarang, it.lokasi, it.varianId, -qty)
            }
        }
    }

    suspend fun getPagedHistory(filter: String, page: Int, pageSize: Int, fromDate: String, toDate: String): ReturPage<ReturBeliHeadModel>? =
        withContext(Dispatchers.IO) {
            val dao = db.returBeliDao()
            val total = dao.count(filter, fromDate, toDate)
            val p = page.coerceIn(1, pages(total, pageSize))
            ReturPage(dao.selectPage(filter, fromDate, toDate, pageSize, (p - 1) * pageSize), total, pages(total, pageSize))
        }

    suspend fun getDetails(noTrx: String): List<ReturBeliModel>? = withContext(Dispatchers.IO) { db.returBeliDao().selectDetails(noTrx) }

    suspend fun softDeleteTransaction(noTrx: String, ts: String) = setDeleted(noTrx, true, ts)

    suspend fun restoreTransaction(noTrx: String, ts: String) = setDeleted(noTrx, false, ts)

    /** Restores a deleted return now; false when it was not deleted. */
    suspend fun undeleteTransaction(noTrx: String): Boolean = setDeleted(noTrx, false, DateTimeUtils.getCurrentDateTimeString())

    /** Sets the deleted flag and moves the stock back; false when the flag already had that value. */
    private suspend fun setDeleted(noTrx: String, deleted: Boolean, ts: String): Boolean = withContext(Dispatchers.IO) {
        val d = db
        d.transaction {
            val head = checkNotNull(d.returBeliDao().selectHead(noTrx)) { "Retur $noTrx tidak ditemukan" }
            if (head.isDeleted != deleted) {
                d.returBeliDao().setDeleted(noTrx, deleted, ts)
                d.returBeliDao().selectDetails(noTrx).forEach {
                    d.moveStock(it.kodeBarang, it.lokasi, it.varianId, if (deleted) it.qty ?: 0.0 else -(it.qty ?: 0.0))
                }
            }
            head.isDeleted != deleted
        }
    }
}
