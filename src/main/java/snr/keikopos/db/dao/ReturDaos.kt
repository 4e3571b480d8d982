/*
 * Reads and writes the two kinds of return documents: retur_jual for customers and retur_beli for
 * suppliers. Each kind has a head table and a detail table, linked by noTrx. Both DAOs turn rows
 * into models by column name and write through db.update with positional parameters. They page the
 * head history with the shared historyWhere and historyArgs pair, whose four placeholders must
 * stay in the order the args array fills them. A head is inserted with isDeleted 0, and setDeleted
 * later toggles that flag instead of removing the row.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import java.sql.ResultSet

/** History filter shared by both return heads: number or partner name, and the date range "yyyy-MM-dd" (inclusive). */
private fun historyWhere(partnerCol: String) =
    " WHERE tanggal >= ? AND tanggal <= ? AND (noTrx LIKE ? OR $partnerCol LIKE ?)"

/**
 * Fills historyWhere's placeholders in order. The from and to values are cut to their first 10
 * characters, the date part, and to gets " 23:59:59" added so rows timed during the last day still
 * pass the text comparison. The filter is trimmed and wrapped in % for a substring match on both
 * noTrx and the partner column. A blank filter becomes "%%", which matches any non-null value.
 */
private fun historyArgs(filter: String, from: String, to: String): Array<Any?> =
    arrayOf(from.take(10), to.take(10) + " 23:59:59", "%${filter.trim()}%", "%${filter.trim()}%")

/**
 * DAO for retur_jual_head and retur_jual_detail; the partner name column searched in history is
 * namaCustomer.
 */
class ReturJualDao(private val db: AppDatabase) {
    // A null namaCustomer becomes "". The money columns use getDouble, so SQL NULL reads as 0.0,
    // and isDeleted is true only when it is exactly 1.
    private fun head(rs: ResultSet) = ReturJualHeadModel(
        rs.getString("id"), rs.getString("noTrx"), rs.getString("tanggal"), rs.getString("kodeCustomer"),
        rs.getString("namaCustomer") ?: "", rs.getDouble("nominal"), rs.getDouble("tunai"), rs.getDouble("nonTunai"),
        rs.getString("bankName"), rs.getString("userId"), rs.getInt("isDeleted") == 1
    )

    // qty, harga, subTotal and hpp keep NULL as null through doubleOrNull, while fkonversi uses
    // getDouble and so reads NULL as 0.0.
    private fun line(rs: ResultSet) = ReturJualModel(
        rs.getString("id"), rs.getString("noTrx"), rs.getString("tanggal"), rs.getInt("urutan"), rs.getString("kodeBarang"),
        rs.getString("namaBarang") ?: "", rs.doubleOrNull("qty"), rs.getString("satuan"), rs.doubleOrNull("harga"),
        rs.doubleOrNull("subTotal"), rs.getString("kodeLokasi"), rs.getString("varianId"), rs.doubleOrNull("hpp"),
        rs.getInt("bkp"), rs.getString("satuan2") ?: "", rs.getDouble("fkonversi")
    )

    // The parameters follow the column list, which starts noTrx then id. Null amounts are stored
    // as 0.0, and the caller supplies the timestamp text.
    fun insertHead(h: ReturJualHeadModel, ts: String) {
        db.update(
            "INSERT INTO retur_jual_head(noTrx, id, tanggal, kodeCustomer, namaCustomer, nominal, tunai, nonTunai, bankName, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            h.noTrx, h.id, h.tanggal, h.kodeCustomer, h.namaCustomer, h.nominal ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0,
            h.bankName, h.userId, ts
        )
    }

    // Writes one detail line, whose noTrx must match its head so selectDetails finds it. Nullable
    // fields are stored as given.
    fun insertLine(d: ReturJualModel) {
        db.update(
            "INSERT INTO retur_jual_detail(id, noTrx, tanggal, urutan, kodeBarang, namaBarang, qty, satuan, harga, subTotal, kodeLokasi, " +
                "varianId, hpp, bkp, satuan2, fkonversi) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            d.id, d.noTrx, d.tanggal, d.urutan, d.kodeBarang, d.namaBarang, d.qty, d.satuan, d.harga, d.subTotal, d.kodeLokasi,
            d.varianId, d.hpp, d.bkp, d.satuan2, d.fkonversi
        )
    }

    // Returns the first matching head, or null when noTrx is unknown; deleted heads are returned
    // too.
    fun selectHead(noTrx: String): ReturJualHeadModel? =
        db.query("SELECT * FROM retur_jual_head WHERE noTrx = ?", noTrx, map = ::head).firstOrNull()

    // Ordered by urutan so lines come back in their entry order.
    fun selectDetails(noTrx: String): List<ReturJualModel> =
        db.query("SELECT * FROM retur_jual_detail WHERE noTrx = ? ORDER BY urutan", noTrx, map = ::line)

    // Uses the same filter as selectPage, deleted heads included, so the total matches what paging
    // can reach. COUNT(*) always yields one row, so first() cannot fail.
    fun count(filter: String, from: String, to: String): Int =
        db.query("SELECT COUNT(*) FROM retur_jual_head" + historyWhere("namaCustomer"), *historyArgs(filter, from, to)) { it.getInt(1) }.first()

    // Sorting by tanggal then noTrx, both newest first, keeps the order stable between pages. The
    // limit and offset come after the four history arguments, matching the placeholder order; with
    // 20 rows per page, page 3 uses limit 20 and offset 40.
    fun selectPage(filter: String, from: String, to: String, limit: Int, offset: Int): List<ReturJualHeadModel> =
        db.query(
            "SELECT * FROM retur_jual_head" + historyWhere("namaCustomer") + " ORDER BY tanggal DESC, noTrx DESC LIMIT ? OFFSET ?",
            *historyArgs(filter, from, to), limit, offset, map = ::head
        )

    // Changes only the head's flag and timestamp; detail rows are left as they are.
    fun setDeleted(noTrx: String, deleted: Boolean, ts: String) {
        db.update("UPDATE retur_jual_head SET isDeleted = ?, timestamp = ? WHERE noTrx = ?", if (deleted) 1 else 0, ts, noTrx)
    }
}

/**
 * Same operations for retur_beli_head and retur_beli_detail, with supplierNama as the searched
 * partner and nomor as the line order.
 */
class ReturBeliDao(private val db: AppDatabase) {
    private fun head(rs: ResultSet) = ReturBeliHeadModel(
        rs.getString("id"), rs.getString("noTrx"), rs.getString("tanggal"), rs.getString("supplierKode"),
        rs.getString("supplierNama") ?: "", rs.getDouble("nominal"), rs.getDouble("tunai"), rs.getDouble("nonTunai"),
        rs.getString("bank"), rs.getString("userId"), rs.getInt("isDeleted") == 1
    )

    /**
     * Unlike namaBarang in ReturJualDao, a null nama is kept as null; konversi reads NULL as 0.0.
     */
    private fun line(rs: ResultSet) = ReturBeliModel(
        rs.getString("id"), rs.getString("noTrx"), rs.getString("tanggal"), rs.getInt("nomor"), rs.getString("kodeBarang"),
        rs.getString("nama"), rs.doubleOrNull("qty"), rs.getString("satuan"), rs.doubleOrNull("harga"), rs.doubleOrNull("subtotal"),
        rs.getInt("bkp"), rs.getString("satuan2") ?: "", rs.getDouble("konversi"), rs.getString("lokasi"),
        rs.getString("varianId"), rs.doubleOrNull("hpp")
    )

    /**
     * Null nominal, tunai and nonTunai are stored as 0.0 and isDeleted starts at 0.
     */
    fun insertHead(h: ReturBeliHeadModel, ts: String) {
        db.update(
            "INSERT INTO retur_beli_head(noTrx, id, tanggal, supplierKode, supplierNama, nominal, tunai, nonTunai, bank, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            h.noTrx, h.id, h.tanggal, h.supplierKode, h.supplierNama, h.nominal ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0,
            h.bank, h.userId, ts
        )
    }

    fun insertLine(d: ReturBeliModel) {
        db.update(
            "INSERT INTO retur_beli_detail(id, noTrx, tanggal, nomor, kodeBarang, nama, qty, satuan, harga, subtotal, hpp, bkp, satuan2, " +
                "konversi, lokasi, varianId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            d.id, d.noTrx, d.tanggal, d.nomor, d.kodeBarang, d.nama, d.qty, d.satuan, d.harga, d.subtotal, d.hpp, d.bkp, d.satuan2,
            d.konversi, d.lokasi, d.varianId
        )
    }

    fun selectHead(noTrx: String): ReturBeliHeadModel? =
        db.query("SELECT * FROM retur_beli_head WHERE noTrx = ?", noTrx, map = ::head).firstOrNull()

    fun selectDetails(noTrx: String): List<ReturBeliModel> =
        db.query("SELECT * FROM retur_beli_detail WHERE noTrx = ? ORDER BY nomor", noTrx, map = ::line)

    fun count(filter: String, from: String, to: String): Int =
        db.query("SELECT COUNT(*) FROM retur_beli_head" + historyWhere("supplierNama"), *historyArgs(filter, from, to)) { it.getInt(1) }.first()

    /**
     * Newest first by tanggal and noTrx, with limit and offset following the four history
     * arguments.
     */
    fun selectPage(filter: String, from: String, to: String, limit: Int, offset: Int): List<ReturBeliHeadModel> =
        db.query(
            "SELECT * FROM retur_beli_head" + historyWhere("supplierNama") + " ORDER BY tanggal DESC, noTrx DESC LIMIT ? OFFSET ?",
            *historyArgs(filter, from, to), limit, offset, map = ::head
        )

    fun setDeleted(noTrx: String, deleted: Boolean, ts: String) {
        db.update("UPDATE retur_beli_head SET isDeleted = ?, timestamp = ? WHERE noTrx = ?", if (deleted) 1 else 0, ts, noTrx)
    }
}
