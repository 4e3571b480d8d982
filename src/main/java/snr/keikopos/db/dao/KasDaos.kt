package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.KasTransaksiEntity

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
