package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel
import java.sql.ResultSet

fun ResultSet.doubleOrNull(col: String): Double? = getDouble(col).takeUnless { wasNull() }

class BarangDao(private val db: AppDatabase) {

    private fun barang(rs: ResultSet) = BarangModel(
        rs.getString("id"), rs.getString("kode"), rs.getString("nama"), rs.getString("jenis"), rs.getString("satuan"),
        rs.doubleOrNull("hpp"), rs.doubleOrNull("harga"), rs.doubleOrNull("disc"), rs.getString("supplier"),
        rs.getInt("stocked"), rs.getInt("bkp"), rs.getInt("status"),
        rs.doubleOrNull("hargaGrosir"), rs.doubleOrNull("hargaSpecial"), rs.getString("tipeProduk")
    )

    private fun vBarang(rs: ResultSet) = barang(rs).let {
        v_BarangModel(
            it.id, it.kode, it.nama ?: "", it.jenis, it.satuan, it.hpp, it.harga, it.hargaGrosir, it.hargaSpecial, it.disc,
            it.supplier, it.stocked, it.bkp, it.status, it.tipeProduk, rs.getDouble("stok")
        )
    }

    /** Active items with their stock: summed over every lokasi, or at [lokasi] only. */
    private fun vSelect(lokasi: String?) =
        "SELECT b.*, COALESCE((SELECT SUM(s.stok) FROM stock s WHERE s.kode = b.kode AND s.isDeleted = 0" +
            (if (lokasi != null) " AND s.lokasi = ?" else "") + "), 0) AS stok FROM barang b WHERE b.isDeleted = 0"

    fun selectByKode(kode: String): BarangModel? =
        db.query("SELECT * FROM barang WHERE kode = ? AND isDeleted = 0", kode, map = ::barang).firstOrNull()

    fun selectVBarangList(): List<v_BarangModel> = db.query(vSelect(null) + " ORDER BY b.kode", map = ::vBarang)

    fun selectVBarangByKode(kode: String): v_BarangModel? =
        db.query(vSelect(null) + " AND b.kode = ?", kode, map = ::vBarang).firstOrNull()

    fun selectVBarangByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel? =
        db.query(vSelect(lokasi) + " AND b.kode = ?", lokasi, kode, map = ::vBarang).firstOrNull()

    private fun pageFilter(search: String, tipeProduk: List<String>?): Pair<String, List<Any?>> {
        val like = "%" + search.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        var sql = " AND (b.kode LIKE ? ESCAPE '\\' OR b.nama LIKE ? ESCAPE '\\')"
        if (tipeProduk != null) sql += " AND b.tipeProduk IN (" + (tipeProduk.map { "?" } + "NULL").joinToString(",") + ")"
        return sql to listOf(like, like) + tipeProduk.orEmpty()
    }

    /** Active items matching [search] on kode or nama (and of a [tipeProduk] when given), [limit] rows from [offset]. */
    fun selectVBarangPage(search: String, tipeProduk: List<String>?, limit: Int, offset: Int): List<v_BarangModel> {
        val (where, args) = pageFilter(search, tipeProduk)
        return db.query(vSelect(null) + where + " ORDER BY b.kode LIMIT ? OFFSET ?", *(args + limit + offset).toTypedArray(), map = ::vBarang)
    }

    fun countVBarang(search: String, tipeProduk: List<String>?): Int {
        val (where, args) = pageFilter(search, tipeProduk)
        return db.query("SELECT COUNT(*) FROM barang b WHERE b.isDeleted = 0$where", *args.toTypedArray()) { it.getInt(1) }.first()
    }

    fun countActive(): Int = db.query("SELECT COUNT(*) FROM barang WHERE isDeleted = 0") { it.getInt(1) }.first()

    fun insert(b: BarangModel, ts: Long) {
        db.update(
            "INSERT INTO barang(id, kode, nama, jenis, satuan, hpp, harga, disc, supplier, stocked, bkp, status, hargaGrosir, " +
                "hargaSpecial, tipeProduk, isDeleted, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
            b.id, b.kode, b.nama, b.jenis, b.satuan, b.hpp, b.harga, b.disc, b.supplier, b.stocked, b.bkp, b.status,
            b.hargaGrosir, b.hargaSpecial, b.tipeProduk, ts
        )
    }

    /** Updates the active row with [BarangModel.id] (or, when the id is blank, with its kode); returns the rows changed. */
    fun update(b: BarangModel, ts: Long): Int = db.update(
        "UPDATE barang SET kode = ?, nama = ?, jenis = ?, satuan = ?, hpp = ?, harga = ?, disc = ?, supplier = ?, stocked = ?, " +
            "bkp = ?, status = ?, hargaGrosir = ?, hargaSpecial = ?, tipeProduk = ?, timestamp = ? " +
            "WHERE isDeleted = 0 AND " + (if (b.id.isNotBlank()) "id = ?" else "kode = ?"),
        b.kode, b.nama, b.jenis, b.satuan, b.hpp, b.harga, b.disc, b.supplier, b.stocked, b.bkp, b.status,
        b.hargaGrosir, b.hargaSpecial, b.tipeProduk, ts, b.id.ifBlank { b.kode }
    )

    fun softDelete(id: String, ts: Long): Int =
        db.update("UPDATE barang SET isDeleted = 1, timestamp = ? WHERE id = ?", ts, id)
}
