package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import java.sql.ResultSet

/** Sales and held sales: [head]/[detail] name the tables (jual_head/jual_detail or jual_pending/jual_pending_detail). */
class JualDao(private val db: AppDatabase, private val head: String = "jual_head", private val detail: String = "jual_detail") {
    private fun headRow(rs: ResultSet) = JualHeadModel(
        rs.getString("noTrx"), rs.getString("tanggal"), rs.getString("kodeCustomer"), rs.getString("namaCustomer"),
        rs.getString("userId"), rs.getString("lokasi"), rs.getDouble("subtotal"), rs.getDouble("diskonItem"),
        rs.getDouble("diskonAkhir"), rs.getDouble("grandTotal"), rs.getDouble("ppn"), rs.getDouble("totalBayar"),
        rs.getDouble("tunai"), rs.getDouble("nonTunai"), rs.getString("bank"), rs.getString("noKartu"),
        rs.getDouble("kembali"), rs.getDouble("piutang"), rs.getInt("isDeleted")
    )

    private fun detailRow(rs: ResultSet) = JualDetailModel(
        rs.getString("kodeBarang"), rs.getString("namaBarang"), rs.getString("satuan"), rs.getDouble("konversi"),
        rs.getDouble("qty"), rs.getDouble("harga"), rs.getDouble("hargaAsli"), rs.getDouble("subDiscount"),
        rs.getDouble("subTotal"), rs.getString("lokasi"), rs.getString("varianId"), rs.getInt("bkp"), rs.getDouble("hpp")
    )

    fun selectHead(noTrx: String): JualHeadModel? = db.query("SELECT * FROM $head WHERE noTrx = ?", noTrx, map = ::headRow).firstOrNull()

    /** Heads dated [from]..[to] (by day) whose noTrx or customer contains [search]; deleted ones too. */
    fun selectHeads(from: String, to: String, search: String, byCustomer: Boolean): List<JualHeadModel> =
        db.query(
            "SELECT * FROM $head WHERE substr(tanggal, 1, 10) BETWEEN ? AND ? AND " +
                (if (byCustomer) "COALESCE(namaCustomer, '') || ' ' || COALESCE(kodeCustomer, '')" else "noTrx") +
                " LIKE ? ORDER BY tanggal DESC",
            from.take(10), to.take(10), "%$search%", map = ::headRow
        )

    fun selectAllHeads(): List<JualHeadModel> = db.query("SELECT * FROM $head ORDER BY tanggal DESC", map = ::headRow)

    fun selectDetails(noTrx: String): List<JualDetailModel> = db.query("SELECT * FROM $detail WHERE noTrx = ? ORDER BY urut", noTrx, map = ::detailRow)

    fun insert(h: JualHeadModel, lines: List<JualDetailModel>, ts: Long) {
        db.update(
            "INSERT INTO $head(noTrx, tanggal, kodeCustomer, namaCustomer, userId, lokasi, subtotal, diskonItem, diskonAkhir, " +
                "grandTotal, ppn, totalBayar, tunai, nonTunai, bank, noKartu, kembali, piutang, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            h.noTrx, h.tanggal, h.kodeCustomer, h.namaCustomer, h.userId, h.lokasi, h.subtotal, h.diskonItem, h.diskonAkhir,
            h.grandTotal, h.ppn, h.totalBayar, h.tunai, h.nonTunai, h.bank, h.noKartu, h.kembali, h.piutang, ts
        )
        lines.forEachIndexed { i, d ->
            db.update(
                "INSERT INTO $detail(noTrx, urut, kodeBarang, namaBarang, satuan, konversi, qty, harga, hargaAsli, subDiscount, " +
                    "subTotal, lokasi, varianId, bkp, hpp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                h.noTrx, i, d.kodeBarang, d.namaBarang, d.satuan, d.konversi, d.qty, d.harga, d.hargaAsli, d.subDiscount,
                d.subTotal, d.lokasi, d.varianId, d.bkp, d.hpp
            )
        }
    }

    fun delete(noTrx: String) {
        db.update("DELETE FROM $detail WHERE noTrx = ?", noTrx)
        db.update("DELETE FROM $head WHERE noTrx = ?", noTrx)
    }

    fun setDeleted(noTrx: String, deleted: Int, ts: Long): Int =
        db.update("UPDATE $head SET isDeleted = ?, timestamp = ? WHERE noTrx = ? AND isDeleted <> ?", deleted, ts, noTrx, deleted)

    fun addVarianStok(id: String, qty: Double, ts: Long) {
        db.update("UPDATE barang_varian SET stok = stok + ?, timestamp = ? WHERE id = ?", qty, ts, id)
    }

    fun selectVarianByBarcode(barcode: String): BarangVarianEntity? =
        db.query("SELECT id FROM barang_varian WHERE isDeleted = 0 AND barcode = ?", barcode) { it.getString(1) }.firstOrNull()
            ?.let { id -> db.query("SELECT kodeBarang FROM barang_varian WHERE id = ?", id) { it.getString(1) }.first() }
            ?.let { kode -> db.barangVarianDao().selectByBarang(kode).firstOrNull { it.barcode == barcode } }

    /** A void: the head row in void_log, its lines in void_log_detail. */
    fun insertVoidLog(noTrx: String, tanggal: String, userId: String?, supervisor: String?, alasan: String, total: Double, lines: List<JualDetailModel>) {
        db.update(
            "INSERT INTO void_log(noTrx, tanggal, userId, supervisor, alasan, total) VALUES (?, ?, ?, ?, ?, ?)",
            noTrx, tanggal, userId, supervisor, alasan, total
        )
        val id = db.query("SELECT last_insert_rowid()") { it.getLong(1) }.first()
        lines.forEach {
            db.update(
                "INSERT INTO void_log_detail(voidId, kodeBarang, namaBarang, satuan, qty, harga, subTotal) VALUES (?, ?, ?, ?, ?, ?, ?)",
                id, it.kodeBarang, it.namaBarang, it.satuan, it.qty, it.harga, it.subTotal
            )
        }
    }

    fun selectVoidLog(): List<Pair<String, String>> = db.query("SELECT noTrx, alasan FROM void_log ORDER BY id") { it.getString(1) to it.getString(2) }

    /** A sale line sold at another price than the item's, or with a discount. */
    fun insertDiskonOverride(noTrx: String, tanggal: String, userId: String?, d: JualDetailModel) {
        db.update(
            "INSERT INTO diskon_override(noTrx, tanggal, userId, kodeBarang, namaBarang, hargaAsli, harga, diskon) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            noTrx, tanggal, userId, d.kodeBarang, d.namaBarang, d.hargaAsli, d.harga, d.subDiscount
        )
    }

    fun deleteDiskonOverride(noTrx: String) {
        db.update("DELETE FROM diskon_override WHERE noTrx = ?", noTrx)
    }
}
