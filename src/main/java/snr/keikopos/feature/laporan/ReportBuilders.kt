/*
 * Turns report filters into parameterized SQL and query rows into ListReportData. Each builder
 * composes a Where from the filters, embeds its text in a query and passes its args in the same
 * order. It then hands the SQL either to table, for one flat table with a TOTAL footer, or to
 * grouped, for one group per value of the first column with subtotals. Sums are taken from the raw
 * values, and only the shown cells go through formatReportNumber. The builders run on
 * Dispatchers.IO.
 */
package snr.keikopos.feature.laporan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.AppDatabase
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel

// The report builders: each report is computed from the database with the chosen filters (values as parameters).

/** The end date of a range covers its whole day: "2024-01-31" -> "2024-01-31 23:59:59"; a value with a time stays. */
fun endOfDay(sampai: String): String = if (sampai.isEmpty() || " " in sampai) sampai else "$sampai 23:59:59"

/** Every filter of the dialog, by the names the menu uses. */
data class ReportFilter(
    val dari: String = "", val sampai: String = "", val jenis: String = "", val lokasi: String = "",
    val supplier: String = "", val customer: String = "", val barang: String = "", val sort: String = "",
    val userId: String = "", val status: String = "", val tipeProduksi: String = "", val mutasi: String = "ADA_MUTASI",
    val tipeCustomer: String = "", val compareMode: Boolean = false, val akun: String = "",
)

/** A WHERE clause built from the filters that are set. */
internal class Where(first: String = "1 = 1") {
    /**
     * parts and args grow together: each "?" added to parts has its value added to args in the
     * same step. The text and args therefore stay in step only when the Where is embedded once, or
     * when its args are repeated once for each embedding.
     */
    val parts = mutableListOf(first); val args = mutableListOf<Any?>()
    /**
     * An empty value means the filter is unset and adds nothing; eq("h.userId", "A") adds
     * "h.userId = ?" with the arg "A".
     */
    fun eq(col: String, v: String) = apply { if (v.isNotEmpty()) { parts += "$col = ?"; args += v } }
    fun range(col: String, dari: String, sampai: String) = apply {
        if (dari.isNotEmpty()) { parts += "$col >= ?"; args += dari }
        // The upper bound goes through endOfDay so that a bare date covers its whole day in a text
        // comparison: a row stamped at noon on that day sorts before the appended 23:59:59.
        if (sampai.isNotEmpty()) { parts += "$col <= ?"; args += endOfDay(sampai) }
    }
    /**
     * Adds a clause as written, with its args, for conditions that eq and range cannot express,
     * such as IN subqueries.
     */
    fun sql(extra: String = "1 = 1", vararg a: Any?) = apply { parts += extra; args.addAll(a) }
    /**
     * Because parts always starts with one clause, the text is never empty and can follow WHERE
     * directly; Where().eq("x", "") gives "1 = 1".
     */
    override fun toString() = parts.joinToString(" AND ")
}

/**
 * Gives the display text of one value: null becomes empty, Double and Float go through
 * formatReportNumber, and anything else, such as integer counts and text, uses toString.
 */
internal fun cell(v: Any?): String = when (v) { null -> ""; is Double -> formatReportNumber(v); is Float -> formatReportNumber(v.toDouble()); else -> v.toString() }

/** Rows of [sql] as display texts (numbers through formatReportNumber) and as raw values. */
internal fun AppDatabase.raw(sql: String, args: List<Any?>): List<List<Any?>> =
    query(sql, *args.toTypedArray()) { rs -> (1..rs.metaData.columnCount).map { rs.getObject(it) } }

/**
 * Gives the value used for sums: any Number becomes a Double, and null or text becomes 0.0, so a
 * column with empty cells still adds up.
 */
internal fun num(v: Any?) = (v as? Number)?.toDouble() ?: 0.0

/** One table with a TOTAL footer summing the columns in [sum]. */
internal fun AppDatabase.table(section: String, sub: String, cols: List<String>, sql: String, args: List<Any?>, sum: Set<Int> = emptySet()): ListReportData {
    val rows = raw(sql, args)
    // Footer cells line up with cols: index 0 reads TOTAL, indices in sum hold the formatted
    // column sum, and the rest are blank. With cols Kode, Nama, Qty and sum {2}, rows with qty 3
    // and 4 give TOTAL, blank, 7. An empty sum gives no footer.
    val footer = if (sum.isEmpty()) emptyList() else cols.indices.map { i -> if (i == 0) "TOTAL" else if (i in sum) formatReportNumber(rows.sumOf { num(it[i]) }) else "" }
    // The single group has no head items, and the raw rows are converted to text only after the
    // sums have been taken.
    return ListReportData(section, sub, footer, listOf(ReportGroup(emptyList(), cols, rows.map { r -> r.map(::cell) })))
}

/** One group per distinct value of the first column (its head), each with a subtotal of [sum]. */
internal fun AppDatabase.grouped(section: String, sub: String, cols: List<String>, sql: String, args: List<Any?>, sum: Set<Int>): ListReportData {
    // The SQL's first column is the group key and is not one of cols, so the query returns
    // cols.size + 1 columns.
    val rows = raw(sql, args)
    // Because the key column is dropped from the detail rows, detail column i is raw column i + 1;
    // column 0 of cols holds the label instead of a figure.
    fun total(rs: List<List<Any?>>, label: String) = cols.indices.map { i -> if (i == 0) label else if (i in sum) formatReportNumber(rs.sumOf { num(it[i + 1]) }) else "" }
    // groupBy keeps keys in order of first appearance, so groups follow the query's ORDER BY; rows
    // with equal keys join one group even when they are not adjacent.
    val groups = rows.groupBy { it[0] }.values.map { rs -> ReportGroup(listOf(cell(rs[0][0])), cols, rs.map { r -> r.drop(1).map(::cell) }, total(rs, "SUBTOTAL")) }
    // The grand total runs over every row of every group.
    return ListReportData(section, sub, total(rows, "GRAND TOTAL"), groups)
}

/**
 * Builds the report subtitle; its end shows the time that endOfDay adds, and an unset dari leaves
 * the start empty.
 */
private fun period(f: ReportFilter) = "Periode ${f.dari} s/d ${endOfDay(f.sampai)}"

// ── B1: products ──
suspend fun buildDaftarProduk(db: AppDatabase, jenis: String, supplier: String, barang: String): ListReportData = withContext(Dispatchers.IO) {
    // Lists only non-deleted products, and each filter that is set narrows the list by exact
    // match.
    val w = Where("b.isDeleted = 0").eq("b.jenis", jenis).eq("b.supplier", supplier).eq("b.kode", barang)
    // Stock is summed over every non-deleted stock row of the item across locations, giving 0 when
    // there are none, and column 6 (Stok) is totalled.
    db.table("DAFTAR PRODUK", "", listOf("Kode", "Nama", "Jenis", "Satuan", "HPP", "Harga", "Stok"),
        "SELECT b.kode, b.nama, b.jenis, b.satuan, b.hpp, b.harga, (SELECT COALESCE(SUM(stok), 0) FROM stock s WHERE s.kode = b.kode AND s.isDeleted = 0) " +
            "FROM barang b WHERE $w ORDER BY b.kode", w.args, setOf(6))
}

/**
 * This sales filter targets jual_head under the alias h, so every query that uses it must alias
 * the head as h. The barang filter keeps whole notas that contain the item, so detail queries
 * joined to jual_detail also show the other items of those notas.
 */
private fun jualWhere(f: ReportFilter) = Where("h.isDeleted = 0").range("h.tanggal", f.dari, f.sampai).eq("h.kodeCustomer", f.customer)
    .eq("h.userId", f.userId).eq("h.lokasi", f.lokasi)
    .apply { if (f.barang.isNotEmpty()) sql("h.noTrx IN (SELECT noTrx FROM jual_detail WHERE kodeBarang = ?)", f.barang) }

/** Sales per nota with its items: one group per nota. */
private fun AppDatabase.salesByNota(title: String, f: ReportFilter, more: Boolean = false): ListReportData {
    val w = jualWhere(f)
    // With more, HPP and Laba columns are appended, and the SELECT adds the two matching
    // expressions so that indices 7 and 8 line up.
    val cols = listOf("Kode", "Nama", "Qty", "Sat", "Harga", "Disc", "Subtotal") + if (more) listOf("HPP", "Laba") else emptyList()
    // Computes the cost of a detail line as unit cost times quantity times conversion, with a
    // missing cost as 0 and a missing conversion as 1. For example, qty 2 at konversi 12 and hpp
    // 500 costs 12000.
    val hpp = "COALESCE(d.hpp, 0) * d.qty * COALESCE(d.konversi, 1)"
    // The group key joins noTrx, date, customer and user; the COALESCEs keep a missing name or
    // user from turning the whole key into NULL under SQLite's ||. Qty and Subtotal are summed,
    // plus HPP and Laba when more is set.
    return grouped(title, period(f), cols,
        "SELECT h.noTrx || ' | ' || h.tanggal || ' | ' || COALESCE(h.namaCustomer, '') || ' | ' || COALESCE(h.userId, ''), d.kodeBarang, d.namaBarang, d.qty, " +
            "d.satuan, d.harga, d.subDiscount, d.subTotal${if (more) ", $hpp, d.subTotal - $hpp" else ""} FROM jual_head h JOIN jual_detail d ON d.noTrx = h.noTrx " +
            "WHERE $w ORDER BY h.tanggal, h.noTrx, d.urut", w.args, if (more) setOf(2, 6, 7, 8) else setOf(2, 6))
}

// ── B2: sales summaries ──
suspend fun buildSalesSummary(db: AppDatabase, level: SalesSummaryLevel, f: ReportFilter): ListReportData = withContext(Dispatchers.IO) {
    val w = jualWhere(f)
    when (level) {
        // Gives one row per calendar day, since the first ten characters of tanggal are the date
        // part, and every figure column from 1 to 8 is totalled.
        SalesSummaryLevel.SUMMARY -> db.table("SALES SUMMARIES", period(f), listOf("Tanggal", "Nota", "Subtotal", "Diskon", "PPN", "Grand Total", "Tunai", "Non Tunai", "Piutang"),
            "SELECT substr(h.tanggal, 1, 10) tgl, COUNT(*), SUM(h.subtotal), SUM(h.diskonItem + h.diskonAkhir), SUM(h.ppn), SUM(h.grandTotal), " +
                "SUM(h.tunai), SUM(h.nonTunai), SUM(h.piutang) FROM jual_head h WHERE $w GROUP BY tgl ORDER BY tgl", w.args, (1..8).toSet())
        SalesSummaryLevel.NO_DETAIL -> db.table("SALES SUMMARIES NO DETAIL", period(f), listOf("No. Nota", "Tanggal", "Customer", "User", "Grand Total", "Tunai", "Non Tunai", "Piutang"),
            "SELECT h.noTrx, h.tanggal, h.namaCustomer, h.userId, h.grandTotal, h.tunai, h.nonTunai, h.piutang FROM jual_head h WHERE $w ORDER BY h.tanggal",
            w.args, setOf(4, 5, 6, 7))
        // A bkp of 0 counts as NON BKP; any other value, NULL included, falls to ELSE and counts
        // as BKP.
        SalesSummaryLevel.BKP_NON_BKP -> db.table("SALES SUMMARIES BKP/NON BKP", period(f), listOf("Jenis", "Qty", "Total"),
            "SELECT CASE WHEN d.bkp = 0 THEN 'NON BKP' ELSE 'BKP' END k, SUM(d.qty), SUM(d.subTotal) FROM jual_head h JOIN jual_detail d ON d.noTrx = h.noTrx WHERE $w GROUP BY k",
            w.args, setOf(1, 2))
        // Both detail levels share salesByNota and differ only in title and in the extra cost
        // columns.
        SalesSummaryLevel.WITH_DETAIL -> db.salesByNota("SALES SUMMARIES WITH DETAIL", f)
        SalesSummaryLevel.MORE_DETAIL -> db.salesByNota("SALES SUMMARIES WITH MORE DETAIL", f, more = true)
    }
}

/** ORDER BY for the sort filter: "nama", "qty", "total" (descending) or the key column. */
internal fun sortOrder(sort: String, key: String): String = when (sort.lowercase()) {
    "nama" -> "2"; "qty" -> "3 DESC"; "total" -> "4 DESC"; else -> key
}

// ── B3: grouped sales ──
suspend fun buildSalesGrouped(db: AppDatabase, by: SalesGroupBy, f: ReportFilter): ListReportData = withContext(Dispatchers.IO) {
    val w = jualWhere(f)
    // jd carries the text of w once, so each query built on it passes w.args exactly once.
    val jd = "FROM jual_head h JOIN jual_detail d ON d.noTrx = h.noTrx WHERE $w"
    when (by) {
        // TOP_SALES always orders by quantity descending and ignores the sort filter, while BARANG
        // uses sortOrder with column 1 (kode) as the default. sortOrder's numbers are SELECT
        // positions: 2 is the name, 3 the quantity and 4 the total.
        SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> db.table(if (by == SalesGroupBy.BARANG) "PENJUALAN PER BARANG" else "TOP SALES", period(f),
            listOf("Kode", "Nama", "Qty", "Total"), "SELECT d.kodeBarang, d.namaBarang, SUM(d.qty), SUM(d.subTotal) $jd GROUP BY d.kodeBarang ORDER BY " +
                if (by == SalesGroupBy.TOP_SALES) "3 DESC" else sortOrder(f.sort, "1"), w.args, setOf(2, 3))
        // The stock shown beside the sales is summed over every location of the item.
        SalesGroupBy.SALES_STOCK -> db.table("SALES & STOCK", period(f), listOf("Kode", "Nama", "Qty Jual", "Total", "Stok"),
            "SELECT d.kodeBarang, d.namaBarang, SUM(d.qty), SUM(d.subTotal), (SELECT COALESCE(SUM(stok), 0) FROM stock s WHERE s.kode = d.kodeBarang) $jd " +
                "GROUP BY d.kodeBarang ORDER BY ${sortOrder(f.sort, "1")}", w.args, setOf(2, 3))
        // MAX picks one stored name for each customer code so that the group yields a single name.
        SalesGroupBy.CUSTOMER -> db.table("PENJUALAN PER CUSTOMER", period(f), listOf("Kode", "Customer", "Nota", "Total"),
            "SELECT h.kodeCustomer, MAX(h.namaCustomer), COUNT(*), SUM(h.grandTotal) FROM jual_head h WHERE $w GROUP BY h.kodeCustomer ORDER BY ${sortOrder(f.sort, "1")}", w.args, setOf(2, 3))
        SalesGroupBy.SALES_USERS -> db.table("SALES USERS", period(f), listOf("User", "Nota", "Total"),
            "SELECT h.userId, COUNT(*), SUM(h.grandTotal) FROM jual_head h WHERE $w GROUP BY h.userId ORDER BY 1", w.args, setOf(1, 2))
        // Each of the three SELECTs embeds w, so its args are passed three times in the same
        // order. A nota with both cash and non-cash parts counts in both rows, and non-cash is
        // split per bank. A method with no qualifying notas yields no row, because GROUP BY over
        // no rows returns none.
        SalesGroupBy.CARA_BAYAR -> db.table("PENJUALAN PER CARA BAYAR", period(f), listOf("Cara Bayar", "Nota", "Total"),
            "SELECT 'TUNAI', COUNT(*), SUM(h.tunai) FROM jual_head h WHERE $w AND h.tunai > 0 GROUP BY 1 " +
                "UNION ALL SELECT 'NON TUNAI ' || COALESCE(h.bank, ''), COUNT(*), SUM(h.nonTunai) FROM jual_head h WHERE $w AND h.nonTunai > 0 GROUP BY h.bank " +
                "UNION ALL SELECT 'PIUTANG', COUNT(*), SUM(h.piutang) FROM jual_head h WHERE $w AND h.piutang > 0 GROUP BY 1", w.args + w.args + w.args, setOf(1, 2))
        SalesGroupBy.TIPE_CUSTOMER -> {
            // Extends the sales filter with the type name, compared against the same COALESCE as
            // the output, so filtering by UMUM matches sales with no customer record or with a
            // customer that has no type.
            val w2 = jualWhere(f).eq("COALESCE(t.nama, 'UMUM')", f.tipeCustomer)
            db.table("PENJUALAN PER TIPE CUSTOMER", period(f), listOf("Tipe Customer", "Nota", "Total"),
                "SELECT COALESCE(t.nama, 'UMUM') tipe, COUNT(*), SUM(h.grandTotal) FROM jual_head h LEFT JOIN customer c ON c.kode = h.kodeCustomer " +
                    "LEFT JOIN customer_type t ON t.id = c.customerTypeId WHERE $w2 GROUP BY tipe ORDER BY tipe", w2.args, setOf(1, 2))
        }
    }
}
