package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatThousandSeparator
import java.time.YearMonth

/** One cashier's day: sales (not deleted) by payment, and the voids logged by that user. */
data class RekapKasirRow(
    val userId: String, val jumlahTrx: Int, val total: Double, val tunai: Double, val nonTunai: Double,
    val piutang: Double, val jumlahVoid: Int, val totalVoid: Double
)

/** One sale (KELUARAN) or purchase (MASUKAN) with its taxable base and VAT. */
data class PpnRow(val noTrx: String, val tanggal: String, val nama: String, val dpp: Double, val ppn: Double, val total: Double)

data class VoidLogRow(
    val tanggal: String, val noTrx: String, val userId: String, val supervisor: String, val alasan: String,
    val total: Double, val items: String
)

data class DiskonOverrideRow(
    val tanggal: String, val noTrx: String, val userId: String, val kodeBarang: String, val namaBarang: String,
    val hargaAsli: Double, val harga: Double, val diskon: Double
)

/** Sales of one item, or of one day ([kode] = the date) when summed per day. */
data class PenjualanBarangRow(val kode: String, val nama: String, val qty: Double, val penjualan: Double, val hpp: Double) {
    val laba: Double get() = penjualan - hpp
}

data class PendapatanUsaha(
    val jumlahTrx: Int, val bruto: Double, val diskon: Double, val netto: Double, val hpp: Double, val ppn: Double
) {
    val labaKotor: Double get() = netto - hpp
}

data class Forecast(val bulan: List<Pair<String, Double>>, val bulanDepan: String, val proyeksi: Double)

/**
 * Figures of the native report screens, read from the stored sales (jual_head/jual_detail), purchases
 * (beli_head/beli_detail), void_log and diskon_override. Periods are "yyyy-MM-dd" days, both ends included;
 * deleted sales and purchases are left out.
 */
class LaporanNativeRepository {
    private val db get() = DatabaseHelper.database
    private val period = "substr(h.tanggal, 1, 10) BETWEEN ? AND ?"

    suspend fun getRekapKasir(tanggal: String): List<RekapKasirRow> = withContext(Dispatchers.IO) {
        val sales = db.query(
            "SELECT COALESCE(h.userId, '') u, COUNT(*), SUM(h.totalBayar), SUM(h.tunai), SUM(h.nonTunai), SUM(h.piutang) " +
                "FROM jual_head h WHERE h.isDeleted = 0 AND $period GROUP BY u", tanggal, tanggal
        ) { it.getString(1) to listOf(it.getInt(2).toDouble(), it.getDouble(3), it.getDouble(4), it.getDouble(5), it.getDouble(6)) }.toMap()
        val voids = db.query(
            "SELECT COALESCE(h.userId, '') u, COUNT(*), SUM(h.total) FROM void_log h WHERE $period GROUP BY u", tanggal, tanggal
        ) { it.getString(1) to (it.getInt(2) to it.getDouble(3)) }.toMap()
        (sales.keys + voids.keys).sorted().map { u ->
            val s = sales[u] ?: listOf(0.0, 0.0, 0.0, 0.0, 0.0)
            val v = voids[u] ?: (0 to 0.0)
            RekapKasirRow(u, s[0].toInt(), s[1], s[2], s[3], s[4], v.first, v.second)
        }
    }

    /**
     * KELUARAN: each sale with its stored PPN, DPP = its taxable (bkp) lines after the line discount.
     * MASUKAN: each purchase, DPP = its lines of taxable items, PPN = DPP × the company's ppnVal when it is PKP
     * (purchases store no VAT of their own).
     */
    suspend fun getPpn(masukan: Boolean, from: String, to: String): List<PpnRow> = withContext(Dispatchers.IO) {
        if (!masukan) db.query(
            "SELECT h.noTrx, h.tanggal, COALESCE(h.namaCustomer, ''), " +
                "COALESCE(SUM(CASE WHEN d.bkp = 1 THEN d.subTotal - COALESCE(d.subDiscount, 0) ELSE 0 END), 0), h.ppn, h.totalBayar " +
                "FROM jual_head h LEFT JOIN jual_detail d ON d.noTrx = h.noTrx WHERE h.isDeleted = 0 AND $period " +
                "GROUP BY h.noTrx ORDER BY h.tanggal", from, to
        ) { PpnRow(it.getString(1), it.getString(2), it.getString(3), it.getDouble(4), it.getDouble(5), it.getDouble(6)) }
        else {
            val p = db.perusahaanDao().select()
            val rate = if (p?.pkp == 1) p.ppnVal ?: 0.0 else 0.0
            db.query(
                "SELECT h.noTrx, h.tanggal, COALESCE(h.namaSupplier, ''), " +
                    "COALESCE(SUM(CASE WHEN COALESCE(b.bkp, 1) = 1 THEN d.subTotal ELSE 0 END), 0), h.grandTotal " +
                    "FROM beli_head h LEFT JOIN beli_detail d ON d.noTrx = h.noTrx LEFT JOIN barang b ON b.kode = d.kodeBarang " +
                    "WHERE h.isDeleted = 0 AND $period GROUP BY h.noTrx ORDER BY h.tanggal", from, to
            ) {
                val dpp = it.getDouble(4)
                PpnRow(it.getString(1), it.getString(2), it.getString(3), dpp, dpp * rate / 100.0, it.getDouble(5))
            }
        }
    }

    suspend fun getVoidLog(from: String, to: String): List<VoidLogRow> = withContext(Dispatchers.IO) {
        db.query(
            "SELECT h.id, h.tanggal, h.noTrx, COALESCE(h.userId, ''), COALESCE(h.supervisor, ''), h.alasan, h.total " +
                "FROM void_log h WHERE $period ORDER BY h.tanggal", from, to
        ) { listOf<Any>(it.getLong(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6), it.getDouble(7)) }
            .map { r ->
                val items = db.query("SELECT namaBarang, qty FROM void_log_detail WHERE voidId = ?", r[0]) {
                    "${it.getString(1)} x${formatThousandSeparator(it.getDouble(2))}"
                }.joinToString(", ")
                VoidLogRow(r[1] as String, r[2] as String, r[3] as String, r[4] as String, r[5] as String, r[6] as Double, items)
            }
    }

    suspend fun getDiskonOverride(from: String, to: String): List<DiskonOverrideRow> = withContext(Dispatchers.IO) {
        db.query(
            "SELECT h.tanggal, h.noTrx, COALESCE(h.userId, ''), COALESCE(h.kodeBarang, ''), COALESCE(h.namaBarang, ''), " +
                "h.hargaAsli, h.harga, h.diskon FROM diskon_override h WHERE $period ORDER BY h.tanggal", from, to
        ) {
            DiskonOverrideRow(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getDouble(6), it.getDouble(7), it.getDouble(8))
        }
    }

    /** Per item (or per day when [perHari]): qty, sales after line discount and cost (qty × the line's hpp), by sales desc. */
    suspend fun getPenjualanBarang(from: String, to: String, perHari: Boolean = false, lokasi: String? = null): List<PenjualanBarangRow> =
        withContext(Dispatchers.IO) {
            val key = if (perHari) "substr(h.tanggal, 1, 10)" else "d.kodeBarang"
            db.query(
                "SELECT $key k, MAX(COALESCE(d.namaBarang, '')), SUM(d.qty), SUM(d.subTotal - COALESCE(d.subDiscount, 0)), " +
                    "SUM(d.qty * COALESCE(d.hpp, 0)) FROM jual_head h JOIN jual_detail d ON d.noTrx = h.noTrx " +
                    "WHERE h.isDeleted = 0 AND $period AND (? IS NULL OR h.lokasi = ?) GROUP BY k " +
                    (if (perHari) "ORDER BY k" else "ORDER BY 4 DESC"), from, to, lokasi, lokasi
            ) { PenjualanBarangRow(it.getString(1) ?: "", it.getString(2), it.getDouble(3), it.getDouble(4), it.getDouble(5)) }
        }

    /** Revenue of the period, of one [lokasi] (an outlet) or of all when null. */
    suspend fun getPendapatan(from: String, to: String, lokasi: String?): PendapatanUsaha = withContext(Dispatchers.IO) {
        val hpp = getPenjualanBarang(from, to, lokasi = lokasi).sumOf { it.hpp }
        db.query(
            "SELECT COUNT(*), COALESCE(SUM(h.subtotal), 0), COALESCE(SUM(h.diskonItem + h.diskonAkhir), 0), COALESCE(SUM(h.grandTotal), 0), " +
                "COALESCE(SUM(h.ppn), 0) FROM jual_head h WHERE h.isDeleted = 0 AND $period AND (? IS NULL OR h.lokasi = ?)",
            from, to, lokasi, lokasi
        ) { PendapatanUsaha(it.getInt(1), it.getDouble(2), it.getDouble(3), it.getDouble(4), hpp, it.getDouble(5)) }.first()
    }

    /** Sales (before PPN) of the [bulan] months before [bulanIni] and of it, oldest first, with next month's projection. */
    suspend fun getForecast(bulanIni: YearMonth, bulan: Int = 6): Forecast = withContext(Dispatchers.IO) {
        val months = (bulan downTo 0).map { bulanIni.minusMonths(it.toLong()).toString() }
        val totals = db.query(
            "SELECT substr(h.tanggal, 1, 7) m, SUM(h.grandTotal) FROM jual_head h WHERE h.isDeleted = 0 AND m BETWEEN ? AND ? GROUP BY m",
            months.first(), months.last()
        ) { it.getString(1) to it.getDouble(2) }.toMap()
        val series = months.map { it to (totals[it] ?: 0.0) }
        Forecast(series, bulanIni.plusMonths(1).toString(), proyeksiLinear(series.map { it.second }))
    }
}

/**
 * Projection of the next value: the least-squares straight line through the past values (x = 0..n-1) taken at
 * x = n, never below zero; a single value projects itself, none projects zero.
 */
fun proyeksiLinear(values: List<Double>): Double {
    val n = values.size
    if (n < 2) return values.firstOrNull() ?: 0.0
    val xBar = (n - 1) / 2.0
    val yBar = values.average()
    val slope = values.indices.sumOf { (it - xBar) * (values[it] - yBar) } / values.indices.sumOf { (it - xBar) * (it - xBar) }
    return (yBar + slope * (n - xBar)).coerceAtLeast(0.0)
}
