package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PembayaranHutangEntity
import snr.keikopos.db.entities.PenerimaanPiutangEntity
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/** Below half a rupiah an open amount counts as paid (sums of doubles leave crumbs). */
private const val CRUMB = 0.005

/** Checks a payment of [jumlah] against the open [sisa] of [kode]; [apa] is "piutang" or "hutang". */
private fun checkBayar(kode: String, kodeAkunKas: String?, jumlah: Double, sisa: Double, apa: String) {
    require(kode.isNotBlank()) { "Pilih partner" }
    require(!kodeAkunKas.isNullOrBlank()) { "Pilih kas/bank" }
    require(jumlah > 0) { "Jumlah harus lebih dari 0" }
    require(jumlah <= sisa + CRUMB) { "Jumlah melebihi sisa $apa (${formatCurrency(sisa)})" }
}

/** Receivables of customers from credit sales, and the payments received on them. */
class PiutangRepository {
    private val db get() = DatabaseHelper.database

    /** Customers with an open receivable; saldo is what is still owed. */
    suspend fun getCustomerPiutang(): List<CustomerModel> =
        withContext(Dispatchers.IO) { db.piutangDao().selectSaldo().filter { (it.saldo ?: 0.0) > CRUMB } }

    /** Records a payment received from [kodeCustomer]; more than the open receivable is refused. */
    suspend fun terimaPembayaran(
        kodeCustomer: String, tanggal: String, kodeAkunKas: String?, jumlah: Double, keterangan: String, userId: String?
    ): PenerimaanPiutangEntity = withContext(Dispatchers.IO) {
        db.transaction {
            checkBayar(kodeCustomer, kodeAkunKas, jumlah, db.piutangDao().saldoOf(kodeCustomer), "piutang")
            PenerimaanPiutangEntity(
                IdGenerator.generateTrxNo(TransactionType.PENERIMAAN_PIUTANG), tanggalTrx(tanggal), kodeCustomer, kodeAkunKas!!,
                jumlah, keterangan.trim(), userId, 0, System.currentTimeMillis()
            ).also { db.piutangDao().insert(it) }
        }
    }
}

/** Payables to suppliers from purchases, and the payments made on them. */
class HutangRepository {
    private val db get() = DatabaseHelper.database

    /** Suppliers with an open payable; saldo is what is still owed. */
    suspend fun getSupplierHutang(): List<SupplierModel> =
        withContext(Dispatchers.IO) { db.hutangDao().selectSaldo().filter { (it.saldo ?: 0.0) > CRUMB } }

    /** Records a payment to [kodeSupplier]; more than the open payable is refused. */
    suspend fun bayar(
        kodeSupplier: String, tanggal: String, kodeAkunKas: String?, jumlah: Double, keterangan: String, userId: String?
    ): PembayaranHutangEntity = withContext(Dispatchers.IO) {
        db.transaction {
            checkBayar(kodeSupplier, kodeAkunKas, jumlah, db.hutangDao().saldoOf(kodeSupplier), "hutang")
            PembayaranHutangEntity(
                IdGenerator.generateTrxNo(TransactionType.PEMBAYARAN_HUTANG), tanggalTrx(tanggal), kodeSupplier, kodeAkunKas!!,
                jumlah, keterangan.trim(), userId, 0, System.currentTimeMillis()
            ).also { db.hutangDao().insert(it) }
        }
    }
}
