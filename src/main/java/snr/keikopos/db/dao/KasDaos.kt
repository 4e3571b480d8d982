package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.KasTransaksiEntity
import snr.keikopos.db.entities.PembayaranHutangEntity
import snr.keikopos.db.entities.PenerimaanPiutangEntity
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel

class KasTransaksiDao(private val db: AppDatabase) {
    fun insert(e: KasTransaksiEntity) {
        db.update(
            "INSERT INTO kas_transaksi(noTrx, jenis, tanggal, kodeAkun, kodeAkunKas, jumlah, keterangan, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            e.noTrx, e.jenis, e.tanggal, e.kodeAkun, e.kodeAkunKas, e.jumlah, e.keterangan, e.userId, e.isDeleted, e.timestamp
        )
    }

    /** Active entries of [jenis], newest first. */
    fun selectByJenis(jenis: String): List<KasTransaksiEntity> =
        db.query("SELECT * FROM kas_transaksi WHERE isDeleted = 0 AND jenis = ? ORDER BY tanggal DESC, noTrx DESC", jenis) {
            KasTransaksiEntity(
                it.getString("noTrx"), it.getString("jenis"), it.getString("tanggal"), it.getString("kodeAkun"),
                it.getString("kodeAkunKas"), it.getDouble("jumlah"), it.getString("keterangan"), it.getString("userId"),
                it.getInt("isDeleted"), it.getLong("timestamp")
            )
        }

    fun softDelete(noTrx: String, ts: Long) {
        db.update("UPDATE kas_transaksi SET isDeleted = 1, timestamp = ? WHERE noTrx = ?", ts, noTrx)
    }
}

/** Receivables: per customer, Σ jual_head.piutang − Σ penerimaan_piutang.jumlah (active rows only). */
class PiutangDao(private val db: AppDatabase) {
    private val sisa = "(SELECT COALESCE(SUM(piutang), 0) FROM jual_head WHERE isDeleted = 0 AND kodeCustomer = c.kode) - " +
        "(SELECT COALESCE(SUM(jumlah), 0) FROM penerimaan_piutang WHERE isDeleted = 0 AND kodeCustomer = c.kode)"

    /** Active customers, each with its open receivable as saldo. */
    fun selectSaldo(): List<CustomerModel> =
        db.query("SELECT c.*, $sisa AS sisa FROM customer c WHERE c.isDeleted = 0 ORDER BY c.kode") {
            CustomerModel(
                it.getString("id"), it.getString("kode"), it.getString("nama"), it.getString("alamat"), it.getString("tlp"),
                it.getString("customerTypeId"), it.getDouble("sisa")
            )
        }

    fun saldoOf(kodeCustomer: String): Double =
        db.query("SELECT $sisa FROM (SELECT ? AS kode) c", kodeCustomer) { it.getDouble(1) }.single()

    fun insert(e: PenerimaanPiutangEntity) {
        db.update(
            "INSERT INTO penerimaan_piutang(noTrx, tanggal, kodeCustomer, kodeAkunKas, jumlah, keterangan, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            e.noTrx, e.tanggal, e.kodeCustomer, e.kodeAkunKas, e.jumlah, e.keterangan, e.userId, e.isDeleted, e.timestamp
        )
    }
}

/** Payables: per supplier, Σ beli_head.hutang − Σ pembayaran_hutang.jumlah (active rows only). */
class HutangDao(private val db: AppDatabase) {
    private val sisa = "(SELECT COALESCE(SUM(hutang), 0) FROM beli_head WHERE isDeleted = 0 AND kodeSupplier = s.kode) - " +
        "(SELECT COALESCE(SUM(jumlah), 0) FROM pembayaran_hutang WHERE isDeleted = 0 AND kodeSupplier = s.kode)"

    /** Suppliers, each with its open payable as saldo. */
    fun selectSaldo(): List<SupplierModel> =
        db.query("SELECT s.*, $sisa AS sisa FROM supplier s ORDER BY s.kode") {
            SupplierModel(it.getString("id"), it.getString("kode"), it.getString("nama"), it.getDouble("sisa"))
        }

    fun saldoOf(kodeSupplier: String): Double =
        db.query("SELECT $sisa FROM (SELECT ? AS kode) s", kodeSupplier) { it.getDouble(1) }.single()

    fun insert(e: PembayaranHutangEntity) {
        db.update(
            "INSERT INTO pembayaran_hutang(noTrx, tanggal, kodeSupplier, kodeAkunKas, jumlah, keterangan, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            e.noTrx, e.tanggal, e.kodeSupplier, e.kodeAkunKas, e.jumlah, e.keterangan, e.userId, e.isDeleted, e.timestamp
        )
    }
}
