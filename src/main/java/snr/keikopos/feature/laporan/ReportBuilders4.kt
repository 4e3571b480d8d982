/*
 * Builds the named tabular reports locally from SQL: stock, movements and stock cards, purchases,
 * production, receivables and payables, cash, returns and accounting statements.
 * buildTabularReport dispatches on the report name and builds a Where from the filter. It then
 * uses table or grouped, or assembles ListReportData itself for the accounting statements. MUTASI
 * supplies one signed row per stock movement to the movement reports and to kartu. saldo reads
 * per-account debit and credit totals, which Saldo, laba, rows and sec turn into balances, profit
 * and sections. A name that is not matched returns null.
 */
package snr.keikopos.feature.laporan

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.AppDatabase
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.shared.repository.JurnalRepository

// B4: the tabular reports (stock, purchases, production, debts, cash, returns, accounting). "SPK" is built by buildLaporanSpk.

/** Every stock movement: tanggal, noTrx, jenis, kode, lokasi, qty (+ in, − out). */
private const val MUTASI = "(SELECT h.tanggal, h.noTrx, 'JUAL' jenis, d.kodeBarang kode, d.lokasi, -d.qty * COALESCE(d.konversi, 1) qty FROM jual_detail d JOIN jual_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 " +
    "UNION ALL SELECT h.tanggal, h.noTrx, 'BELI', d.kodeBarang, d.lokasi, d.qty * d.konversi FROM beli_detail d JOIN beli_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 " +
    "UNION ALL SELECT h.tanggal, h.noTrx, 'RETUR JUAL', d.kodeBarang, d.kodeLokasi, d.qty * d.fkonversi FROM retur_jual_detail d JOIN retur_jual_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 " +
    "UNION ALL SELECT h.tanggal, h.noTrx, 'RETUR BELI', d.kodeBarang, d.lokasi, -d.qty * d.konversi FROM retur_beli_detail d JOIN retur_beli_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 " +
    "UNION ALL SELECT tanggal, noTrx, 'OPNAME', kodeBarang, lokasi, selisih FROM stock_opname WHERE isDeleted = 0 " +
    "UNION ALL SELECT h.tanggal, h.noTrx, 'TRANSFER', d.kodeBarang, h.lokasiAsal, -d.qty FROM transfer_detail d JOIN transfer_head h ON h.noTrx = d.noTrx " +
    "UNION ALL SELECT h.tanggal, h.noTrx, 'TRANSFER', d.kodeBarang, h.lokasiTujuan, d.qty FROM transfer_detail d JOIN transfer_head h ON h.noTrx = d.noTrx " +
    "UNION ALL SELECT COALESCE(m.tanggal, o.tanggal), m.noSpk, 'PRODUKSI', m.kodeBahan, m.lokasi, -m.qty FROM production_material_use m JOIN production_order o ON o.noSpk = m.noSpk WHERE m.isDeleted = 0 " +
    "UNION ALL SELECT COALESCE(r.tanggalInput, o.tanggal), r.noSpk, 'PRODUKSI', r.kodeProduk, r.lokasi, r.qty FROM production_result r JOIN production_order o ON o.noSpk = r.noSpk) m"

/** Balance of each account up to [sampai] (from [dari] when set): kode, nama, category, debit, kredit. */
private fun saldoSql(w: String) = "SELECT a.kodeAkun, a.nama, g.categoryId, COALESCE(SUM(d.debit), 0), COALESCE(SUM(d.kredit), 0) FROM akun a " +
    "JOIN akun_header hd ON hd.id = a.headerId JOIN akun_group g ON g.id = hd.groupId LEFT JOIN (SELECT d.kodeAkun, d.debit, d.kredit FROM jurnal_detail d " +
    "JOIN jurnal_head h ON h.noJurnal = d.noJurnal WHERE $w) d ON d.kodeAkun = a.kodeAkun WHERE a.isDeleted = 0 GROUP BY a.kodeAkun ORDER BY a.kodeAkun"

/**
 * Holds one row of saldoSql, read by position: account code, name, category id, debit total and
 * credit total.
 */
private class Saldo(val kode: String, val nama: String, val cat: Int, val debit: Double, val kredit: Double) {
    /** Normal-side balance: debit for assets and expenses, credit for the rest. */
    val saldo get() = if (cat == 1 || cat == 5) debit - kredit else kredit - debit
}

/** Balances over [dari]..[sampai], or of everything before [before] when it is set. */
private fun AppDatabase.saldo(dari: String, sampai: String, before: String = ""): List<Saldo> {
    // before adds a strict upper bound: a bare date compared with < excludes that whole day,
    // because any timestamp on that day sorts after the bare date. The result is the position at
    // the end of the previous day.
    val w = Where("h.isDeleted = 0").range("h.tanggal", dari, sampai).apply { if (before.isNotEmpty()) sql("h.tanggal < ?", before) }
    // The journal conditions sit inside the LEFT JOINed subquery, so every non-deleted account is
    // returned, with 0 debit and credit when it has no matching entries.
    return query(saldoSql(w.toString()), *w.args.toTypedArray()) { Saldo(it.getString(1), it.getString(2), it.getInt(3), it.getDouble(4), it.getDouble(5)) }
}

/** Profit of the balances: income less expenses. */
private fun laba(s: List<Saldo>) = s.filter { it.cat == 4 }.sumOf { it.saldo } - s.filter { it.cat == 5 }.sumOf { it.saldo }

/** Accounts with a movement, now or in [prev] (the compare period, whose balance is one more column). */
private fun rows(list: List<Saldo>, prev: List<Saldo>? = null): List<List<String>> {
    // Indexes the compare balances by account code; an account missing from prev shows 0 in the
    // extra column.
    val p = prev?.associateBy { it.kode }
    // An account is kept when either period has any debit or credit, even if its balance nets to
    // zero.
    return list.filter { it.debit != 0.0 || it.kredit != 0.0 || p?.get(it.kode)?.let { o -> o.debit != 0.0 || o.kredit != 0.0 } == true }
        .map { listOf(it.kode, it.nama, formatReportNumber(it.saldo)) + listOfNotNull(p?.let { m -> formatReportNumber(m[it.kode]?.saldo ?: 0.0) }) }
}

/** A section of accounts with its total; with [prev] a column headed [head] holds the compare period. */
private fun sec(title: String, list: List<Saldo>, prev: List<Saldo>? = null, head: String = "") = ReportGroup(listOf(title),
    listOf("Kode", "Akun", "Saldo") + listOfNotNull(prev?.let { head }), rows(list, prev),
    listOf("", "TOTAL ${title}", formatReportNumber(list.sumOf { it.saldo })) + listOfNotNull(prev?.let { formatReportNumber(it.sumOf { o -> o.saldo }) }))

/**
 * Any name not matched by a branch below returns null.
 */
suspend fun buildTabularReport(db: AppDatabase, name: String, f: ReportFilter): ListReportData? = withContext(Dispatchers.IO) {
    // Builds the same subtitle text that period builds in the sales report builders.
    val p = "Periode ${f.dari} s/d ${endOfDay(f.sampai)}"
    // This product filter is used only by the variant stock report.
    val brg = Where("b.isDeleted = 0").eq("b.jenis", f.jenis).eq("b.kode", f.barang)
    when (name) {
        "Stock", "Perhitungan Stok", "Nilai Stock" -> {
            // Gives one row per stock row, that is, per item and location, with the location
            // filter applied to the stock table.
            val w = Where("b.isDeleted = 0").eq("b.jenis", f.jenis).eq("b.kode", f.barang).eq("s.lokasi", f.lokasi)
            // The report name picks the extra columns, the SELECT expressions that fill them and
            // the indices to total. Perhitungan Stok gets two empty columns and no footer. Nilai
            // is stock times HPP, with a missing HPP counted as 0.
            val (cols, extra, sum) = when (name) {
                "Stock" -> Triple(listOf("Satuan"), "b.satuan", setOf(4))
                "Nilai Stock" -> Triple(listOf("HPP", "Nilai"), "b.hpp, s.stok * COALESCE(b.hpp, 0)", setOf(4, 6))
                else -> Triple(listOf("Fisik", "Selisih"), "'', ''", emptySet())
            }
            db.table(name.uppercase(), "", listOf("Kode", "Nama", "Jenis", "Lokasi", "Stok") + cols,
                "SELECT b.kode, b.nama, b.jenis, s.lokasi, s.stok, $extra FROM stock s JOIN barang b ON b.kode = s.kode WHERE $w AND s.isDeleted = 0 ORDER BY b.kode, s.lokasi", w.args, sum)
        }
        "Stok per Varian" -> db.table("STOK PER VARIAN", "", listOf("Kode", "Nama", "Varian", "Stok", "HPP", "Nilai"),
            "SELECT b.kode, b.nama, TRIM(COALESCE(v.nilai1, '') || ' ' || COALESCE(v.nilai2, '')), v.stok, b.hpp, v.stok * COALESCE(b.hpp, 0) " +
                "FROM barang_varian v JOIN barang b ON b.kode = v.kodeBarang WHERE $brg AND v.isDeleted = 0 ORDER BY b.kode", brg.args, setOf(3, 5))
        "Opname" -> {
            // stock_opname is queried without an alias, so the filter columns are its bare names.
            val w = Where("isDeleted = 0").range("tanggal", f.dari, f.sampai).eq("lokasi", f.lokasi).eq("kodeBarang", f.barang)
            db.table("STOCK OPNAME", p, listOf("Tanggal", "No", "Kode", "Nama", "Lokasi", "Sistem", "Fisik", "Selisih"),
                "SELECT tanggal, noTrx, kodeBarang, namaBarang, lokasi, stokSistem, stokFisik, selisih FROM stock_opname WHERE $w ORDER BY tanggal", w.args, setOf(7))
        }
        "Mutasi Stock" -> {
            // Where() starts from 1 = 1 because MUTASI applies its own isDeleted conditions. The
            // jenis filter on the LEFT JOINed barang drops movements of unknown codes whenever it
            // is set.
            val w = Where().range("m.tanggal", f.dari, f.sampai).eq("m.lokasi", f.lokasi).eq("m.kode", f.barang).eq("b.jenis", f.jenis)
            // SQLite's two-argument MAX and MIN split each signed qty: movements of +10, −3 and −2
            // give Masuk 10, Keluar 5 and Mutasi 5.
            db.table("MUTASI STOCK", p, listOf("Kode", "Nama", "Masuk", "Keluar", "Mutasi"),
                "SELECT m.kode, b.nama, SUM(MAX(m.qty, 0)), -SUM(MIN(m.qty, 0)), SUM(m.qty) FROM $MUTASI LEFT JOIN barang b ON b.kode = m.kode WHERE $w " +
                    "GROUP BY m.kode ORDER BY m.kode", w.args, setOf(2, 3, 4))
        }
        "Mutasi Stock Detail", "Kartu Stock" -> {
            val w = Where().range("m.tanggal", f.dari, f.sampai).eq("m.lokasi", f.lokasi).eq("m.kode", f.barang).eq("b.jenis", f.jenis)
            // Builds one group per item, headed "kode - nama", and each movement row shows its qty
            // as either Masuk or Keluar, never both.
            val data = db.grouped(name.uppercase(), p, listOf("Tanggal", "No", "Jenis", "Lokasi", "Masuk", "Keluar"),
                "SELECT m.kode || ' - ' || COALESCE(b.nama, ''), m.tanggal, m.noTrx, m.jenis, m.lokasi, MAX(m.qty, 0), -MIN(m.qty, 0) FROM $MUTASI " +
                    "LEFT JOIN barang b ON b.kode = m.kode WHERE $w ORDER BY m.kode, m.tanggal", w.args, setOf(4, 5))
            // Only Kartu Stock adds the running balance, through kartu, which reads the item code
            // back out of each group head.
            if (name == "Mutasi Stock Detail") data else data.copy(groups = data.groups.map { g -> kartu(db, g, f) })
        }
        "By Barang", "By Nota", "By Supplier" -> {
            // Uses the same shape as the sales filter: the barang filter keeps whole purchase
            // notas that contain the item.
            val w = Where("h.isDeleted = 0").range("h.tanggal", f.dari, f.sampai).eq("h.kodeSupplier", f.supplier).eq("h.lokasi", f.lokasi)
                .apply { if (f.barang.isNotEmpty()) sql("h.noTrx IN (SELECT noTrx FROM beli_detail WHERE kodeBarang = ?)", f.barang) }
            val jd = "FROM beli_head h JOIN beli_detail d ON d.noTrx = h.noTrx WHERE $w"
            // By Nota groups on a key made of nota, date and supplier, and totals Qty (2) and
            // Subtotal (5); the other two views total their figure columns.
            when (name) {
                "By Barang" -> db.table("PEMBELIAN PER BARANG", p, listOf("Kode", "Nama", "Qty", "Total"),
                    "SELECT d.kodeBarang, d.namaBarang, SUM(d.qty), SUM(d.subTotal) $jd GROUP BY d.kodeBarang ORDER BY 1", w.args, setOf(2, 3))
                "By Nota" -> db.grouped("PEMBELIAN PER NOTA", p, listOf("Kode", "Nama", "Qty", "Sat", "Harga", "Subtotal"),
                    "SELECT h.noTrx || ' | ' || h.tanggal || ' | ' || COALESCE(h.namaSupplier, ''), d.kodeBarang, d.namaBarang, d.qty, d.satuan, d.harga, d.subTotal $jd " +
                        "ORDER BY h.tanggal, h.noTrx, d.urutan", w.args, setOf(2, 5))
                else -> db.table("PEMBELIAN PER SUPPLIER", p, listOf("Kode", "Supplier", "Nota", "Total", "Hutang"),
                    "SELECT h.kodeSupplier, MAX(h.namaSupplier), COUNT(*), SUM(h.grandTotal), SUM(h.hutang) FROM beli_head h WHERE $w GROUP BY h.kodeSupplier ORDER BY 1", w.args, setOf(2, 3, 4))
            }
        }
        "Group By Nota" -> buildSalesSummary(db, SalesSummaryLevel.WITH_DETAIL, f).copy(section = "PENJUALAN PER NOTA")
        "Group By User" -> {
            // Applies the sales conditions without the item filter.
            val w = Where("h.isDeleted = 0").range("h.tanggal", f.dari, f.sampai).eq("h.kodeCustomer", f.customer).eq("h.userId", f.userId).eq("h.lokasi", f.lokasi)
            // Null users become an empty key so that they form one group.
            db.grouped("PENJUALAN PER USER", p, listOf("No. Nota", "Tanggal", "Customer", "Grand Total"),
                "SELECT COALESCE(h.userId, ''), h.noTrx, h.tanggal, h.namaCustomer, h.grandTotal FROM jual_head h WHERE $w ORDER BY h.userId, h.tanggal", w.args, setOf(3))
        }
        "BOM" -> db.grouped("DAFTAR BOM", "", listOf("Bahan", "Nama Bahan", "Qty", "Sat", "HPP", "Total"),
            "SELECT m.kodeProduk || ' - ' || COALESCE(p.nama, ''), m.kodeBahan, b.nama, m.qty, m.satuan, b.hpp, m.qty * COALESCE(b.hpp, 0) FROM bill_of_materials m " +
                "LEFT JOIN barang p ON p.kode = m.kodeProduk LEFT JOIN barang b ON b.kode = m.kodeBahan WHERE m.isDeleted = 0 ${if (f.barang.isEmpty()) "" else "AND m.kodeProduk = ?"} " +
                "ORDER BY m.kodeProduk, m.urutanProses", listOfNotNull(f.barang.ifEmpty { null }), setOf(5))
        "Biaya Produksi" -> {
            // Filters production orders on date, status, product, location and production type.
            val w = Where("o.isDeleted = 0").range("o.tanggal", f.dari, f.sampai).eq("o.status", f.status).eq("o.kodeProduk", f.barang)
                .eq("o.lokasi", f.lokasi).eq("o.tipeProduksi", f.tipeProduksi)
            // Values material cost from the recorded usage at the hpp on each material's barang
            // row, with missing hpp as 0.
            val bahan = "(SELECT COALESCE(SUM(u.qty * COALESCE(b.hpp, 0)), 0) FROM production_material_use u LEFT JOIN barang b ON b.kode = u.kodeBahan WHERE u.noSpk = o.noSpk AND u.isDeleted = 0)"
            // Sums the non-deleted overhead costs booked to the order.
            val ovh = "(SELECT COALESCE(SUM(biaya), 0) FROM production_overhead_cost c WHERE c.noSpk = o.noSpk AND c.isDeleted = 0)"
            // The subqueries hold no placeholders, so only w.args are passed even though the
            // subqueries repeat in the SELECT. HPP/Unit is (bahan + overhead) / qtySelesai, so
            // 300000 over 100 units gives 3000. With nothing finished the CASE has no ELSE, so the
            // value is NULL and shows empty.
            db.table("BIAYA PRODUKSI", p, listOf("No. SPK", "Tanggal", "Produk", "Selesai", "Bahan", "Overhead", "Total", "HPP/Unit"),
                "SELECT o.noSpk, o.tanggal, o.kodeProduk, o.qtySelesai, $bahan, $ovh, $bahan + $ovh, CASE WHEN o.qtySelesai > 0 THEN ($bahan + $ovh) / o.qtySelesai END " +
                    "FROM production_order o WHERE $w ORDER BY o.tanggal", w.args, setOf(4, 5, 6))
        }
        "Daftar Customer", "Daftar Piutang" -> {
            // Takes the gross receivable as the piutang part of every non-deleted sale to the
            // customer.
            val sisa = "(SELECT COALESCE(SUM(piutang), 0) FROM jual_head WHERE isDeleted = 0 AND kodeCustomer = c.kode)"
            // Payments received are subtracted from sisa to give the amount still open.
            val bayar = "(SELECT COALESCE(SUM(jumlah), 0) FROM penerimaan_piutang WHERE isDeleted = 0 AND kodeCustomer = c.kode)"
            val w = Where("c.isDeleted = 0").eq("c.kode", f.customer)
            // Daftar Piutang filters on the gross piutang, so a customer whose payments cover it
            // still appears, with Sisa 0.
            if (name == "Daftar Customer") db.table("DAFTAR CUSTOMER", "", listOf("Kode", "Nama", "Alamat", "Telp", "Tipe", "Piutang"),
                "SELECT c.kode, c.nama, c.alamat, c.tlp, t.nama, $sisa - $bayar FROM customer c LEFT JOIN customer_type t ON t.id = c.customerTypeId WHERE $w ORDER BY c.kode", w.args, setOf(5))
            else db.table("DAFTAR PIUTANG", "", listOf("Kode", "Nama", "Piutang", "Dibayar", "Sisa"),
                "SELECT c.kode, c.nama, $sisa, $bayar, $sisa - $bayar FROM customer c WHERE $w AND $sisa > 0 ORDER BY c.kode", w.args, setOf(2, 3, 4))
        }
        "Daftar Supplier", "Daftar Hutang" -> {
            // Mirrors the customer branch on the supplier side, using hutang from purchases and
            // pembayaran_hutang as payments.
            val sisa = "(SELECT COALESCE(SUM(hutang), 0) FROM beli_head WHERE isDeleted = 0 AND kodeSupplier = s.kode)"
            val bayar = "(SELECT COALESCE(SUM(jumlah), 0) FROM pembayaran_hutang WHERE isDeleted = 0 AND kodeSupplier = s.kode)"
            val w = Where().eq("s.kode", f.supplier)
            if (name == "Daftar Supplier") db.table("DAFTAR SUPPLIER", "", listOf("Kode", "Nama", "Hutang"),
                "SELECT s.kode, s.nama, $sisa - $bayar FROM supplier s WHERE $w ORDER BY s.kode", w.args, setOf(2))
            else db.table("DAFTAR HUTANG", "", listOf("Kode", "Nama", "Hutang", "Dibayar", "Sisa"),
                "SELECT s.kode, s.nama, $sisa, $bayar, $sisa - $bayar FROM supplier s WHERE $w AND $sisa > 0 ORDER BY s.kode", w.args, setOf(2, 3, 4))
        }
        "Penerimaan Piutang", "Pembayaran Hutang" -> {
            // Picks the table, the key column and the filter value by name, so the same query text
            // serves both reports.
            val (t, k, j) = if (name == "Penerimaan Piutang") Triple("penerimaan_piutang", "kodeCustomer", f.customer) else Triple("pembayaran_hutang", "kodeSupplier", f.supplier)
            val w = Where("isDeleted = 0").range("tanggal", f.dari, f.sampai).eq(k, j).eq("userId", f.userId)
            db.table(name.uppercase(), p, listOf("Tanggal", "No", "Kode", "Akun Kas", "Jumlah", "Keterangan", "User"),
                "SELECT tanggal, noTrx, $k, kodeAkunKas, jumlah, keterangan, userId FROM $t WHERE $w ORDER BY tanggal", w.args, setOf(4))
        }
        "Piutang Jatuh Tempo", "Hutang Jatuh Tempo" -> {
            // Destructures a four-item list of column names: table, key, name and amount. v is
            // also written into the base condition, so only notas with an open amount are listed.
            val (t, k, n, v) = if (name.startsWith("Piutang")) listOf("jual_head", "kodeCustomer", "namaCustomer", "piutang") else listOf("beli_head", "kodeSupplier", "namaSupplier", "hutang")
            val w = Where("isDeleted = 0 AND $v > 0").range("tanggal", f.dari, f.sampai).eq(k, if (v == "piutang") f.customer else f.supplier)
            // Age is the whole number of days from tanggal to the local current time, truncated by
            // the cast: a nota dated ten and a half days back shows 10.
            db.table(name.uppercase(), p, listOf("No", "Tanggal", "Kode", "Nama", "Sisa", "Umur (hari)"),
                "SELECT noTrx, tanggal, $k, $n, $v, CAST(julianday('now', 'localtime') - julianday(tanggal) AS INTEGER) FROM $t WHERE $w ORDER BY tanggal", w.args, setOf(4))
        }
        "Biaya Operasional" -> {
            // Takes only kas_transaksi rows of kind BIAYA_OPERASIONAL; the LEFT JOIN keeps rows
            // whose account is missing, with an empty name.
            val w = Where("k.isDeleted = 0 AND k.jenis = 'BIAYA_OPERASIONAL'").range("k.tanggal", f.dari, f.sampai).eq("k.kodeAkun", f.akun).eq("k.userId", f.userId)
            db.table("BIAYA OPERASIONAL", p, listOf("Tanggal", "No", "Akun", "Nama Akun", "Jumlah", "Keterangan", "User"),
                "SELECT k.tanggal, k.noTrx, k.kodeAkun, a.nama, k.jumlah, k.keterangan, k.userId FROM kas_transaksi k LEFT JOIN akun a ON a.kodeAkun = k.kodeAkun WHERE $w ORDER BY k.tanggal", w.args, setOf(4))
        }
        "Retur Jual", "Retur Beli" -> {
            val jual = name == "Retur Jual"
            // The return tables name their partner columns differently: kodeCustomer and
            // namaCustomer for customers, supplierKode and supplierNama for suppliers.
            val (k, n) = if (jual) "kodeCustomer" to "namaCustomer" else "supplierKode" to "supplierNama"
            val w = Where("isDeleted = 0").range("tanggal", f.dari, f.sampai).eq(k, if (jual) f.customer else f.supplier).eq("userId", f.userId)
            db.table(name.uppercase(), p, listOf("Tanggal", "No", "Kode", "Nama", "Nominal", "Tunai", "Non Tunai", "User"),
                "SELECT tanggal, noTrx, $k, $n, nominal, tunai, nonTunai, userId FROM ${if (jual) "retur_jual_head" else "retur_beli_head"} WHERE $w ORDER BY tanggal", w.args, setOf(4, 5, 6))
        }
        "Neraca - Skontro", "Neraca - Staffel" -> {
            // Compare mode: the balances as of the day before Dari.
            val prev = if (f.compareMode && f.dari.isNotEmpty()) db.saldo("", "", before = f.dari.take(10)) else null
            // The compare column is headed with the day before Dari and is used only when prev
            // exists.
            val head = if (prev == null) "" else "Per ${LocalDate.parse(f.dari.take(10)).minusDays(1)}"
            // The balance sheet takes every journal up to Sampai, with no start date.
            val s = db.saldo("", f.sampai)
            // Adds to equity a synthetic account whose credit is the profit of the same list, so
            // its normal-side saldo equals laba: income 1000 and expenses 400 give a row of 600.
            fun modal(s: List<Saldo>) = s.filter { it.cat == 3 } + Saldo("", "Laba Tahun Berjalan", 3, 0.0, laba(s))
            // Sums liabilities plus equity, including the profit row.
            fun pasiva(s: List<Saldo>) = s.filter { it.cat == 2 }.sumOf { it.saldo } + modal(s).sumOf { it.saldo }
            // Gives one formatted figure per period: the current period first, then the compare
            // period when present.
            fun figures(v: (List<Saldo>) -> Double) = listOf(formatReportNumber(v(s))) + listOfNotNull(prev?.let { formatReportNumber(v(it)) })
            // Staffel stacks three sections, and each section carries its own total.
            val groups = listOf(sec("ASET", s.filter { it.cat == 1 }, prev?.filter { it.cat == 1 }, head), sec("KEWAJIBAN", s.filter { it.cat == 2 }, prev?.filter { it.cat == 2 }, head),
                sec("MODAL", modal(s), prev?.let(::modal), head))
            val footer = listOf("", "TOTAL KEWAJIBAN + MODAL") + figures(::pasiva)
            val cols = listOf("Saldo") + listOfNotNull(prev?.let { head })
            // Pads a missing side with a Kode cell, a name cell and one cell per figure column.
            val blank = List(cols.size + 2) { "" }
            // In the Skontro pair, the infix to binds looser than +, so the left side holds the
            // asset rows and the right side holds liabilities, equity and the profit row. The
            // shorter side is padded with blank, so 3 asset rows against 5 pasiva rows give 5
            // lines.
            if (name == "Neraca - Staffel") ListReportData("NERACA (STAFFEL)", "Per ${endOfDay(f.sampai)}", footer, groups)
            else ListReportData("NERACA (SKONTRO)", "Per ${endOfDay(f.sampai)}", emptyList(), listOf(ReportGroup(emptyList(),
                listOf("Kode", "Aktiva") + cols + listOf("Kode", "Pasiva") + cols,
                (rows(s.filter { it.cat == 1 }, prev?.filter { it.cat == 1 }) to rows(s.filter { it.cat == 2 }, prev?.filter { it.cat == 2 }) +
                    rows(s.filter { it.cat == 3 }, prev?.filter { it.cat == 3 }) + listOf(listOf("", "Laba Tahun Berjalan") + figures(::laba)))
                    .let { (a, b) -> (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { blank } + b.getOrElse(it) { blank } } },
                listOf("", "TOTAL AKTIVA") + figures { it.filter { a -> a.cat == 1 }.sumOf { a -> a.saldo } } + listOf("", "TOTAL PASIVA") + figures(::pasiva))))
        }
        "Neraca - Mutasi" -> {
            // The opening is plain debit minus credit of everything before Dari, not the
            // normal-side saldo; with no Dari there is no opening.
            val awal = (if (f.dari.isEmpty()) emptyList() else db.saldo("", "", before = f.dari)).associateBy { it.kode }
            // Reads the movements within the period, with one entry per non-deleted account.
            val mut = db.saldo(f.dari, f.sampai)
            // Closing equals opening plus debit minus kredit: opening 500, debit 200 and kredit 50
            // give 650.
            val rowsM = mut.map { m -> val a = awal[m.kode]; listOf(m.kode, m.nama, formatReportNumber(a?.debit?.minus(a.kredit) ?: 0.0), formatReportNumber(m.debit),
                formatReportNumber(m.kredit), formatReportNumber((a?.debit?.minus(a.kredit) ?: 0.0) + m.debit - m.kredit)) }
            // Only debit and kredit are totalled in the footer.
            ListReportData("NERACA MUTASI", p, listOf("", "TOTAL", "", formatReportNumber(mut.sumOf { it.debit }), formatReportNumber(mut.sumOf { it.kredit }), ""),
                listOf(ReportGroup(emptyList(), listOf("Kode", "Akun", "Saldo Awal", "Debit", "Kredit", "Saldo Akhir"), rowsM)))
        }
        "Laba Rugi HTML" -> {
            // Compare mode: the period of as many days that ends the day before Dari.
            val dari = f.dari.take(10).takeIf { f.compareMode && it.isNotEmpty() }?.let(LocalDate::parse)
            // The compare period has the same number of days as the chosen range and ends the day
            // before Dari, so a 31-day range compares with the 31 days before it. With no Sampai,
            // the range counts as one day.
            val from = dari?.minusDays(ChronoUnit.DAYS.between(dari, LocalDate.parse(f.sampai.take(10).ifEmpty { dari.toString() })) + 1)
            val to = dari?.minusDays(1)
            // prev stays null when compare mode is off or Dari is unset.
            val prev = if (from == null) null else db.saldo(from.toString(), to.toString())
            // When prev is null this text reads null dates, but sec uses head only when prev
            // exists.
            val head = "$from s/d $to"
            // Reads the current-period balances; the footer shows laba for each period shown.
            val s = db.saldo(f.dari, f.sampai)
            ListReportData("LABA RUGI", p, listOf("", "LABA (RUGI) BERSIH", formatReportNumber(laba(s))) + listOfNotNull(prev?.let { formatReportNumber(laba(it)) }),
                listOf(sec("PENDAPATAN", s.filter { it.cat == 4 }, prev?.filter { it.cat == 4 }, head), sec("BEBAN", s.filter { it.cat == 5 }, prev?.filter { it.cat == 5 }, head)))
        }
        "Laba Rugi Multi-Bulan" -> {
            // Keeps only the income and expense categories.
            val w = Where("h.isDeleted = 0 AND g.categoryId IN (4, 5)").range("h.tanggal", f.dari, f.sampai)
            // Sums kredit minus debit per month (the first seven characters of tanggal) and per
            // account, so income shows as positive and expenses as negative.
            val r = db.raw("SELECT substr(h.tanggal, 1, 7), a.kodeAkun, a.nama, g.categoryId, SUM(d.kredit - d.debit) FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal " +
                "JOIN akun a ON a.kodeAkun = d.kodeAkun JOIN akun_header hd ON hd.id = a.headerId JOIN akun_group g ON g.id = hd.groupId WHERE $w GROUP BY 1, 2 ORDER BY 2", w.args)
            // Sorts months in ascending text order, and only months that have entries become
            // columns.
            val months = r.map { it[0] as String }.distinct().sorted()
            val akun = r.groupBy { it[1] }
            // Keeps accounts in code order as grouped, and a month with no entry for an account
            // shows 0.
            val body = akun.values.map { rs -> listOf(rs[0][1].toString(), rs[0][2].toString()) + months.map { m -> formatReportNumber(rs.filter { it[0] == m }.sumOf { num(it[4]) }) } }
            // The footer for each month sums the signed figures of all accounts, which gives
            // income less expenses.
            ListReportData("LABA RUGI MULTI-BULAN", p, listOf("", "LABA (RUGI)") + months.map { m -> formatReportNumber(r.filter { it[0] == m }.sumOf { num(it[4]) }) },
                listOf(ReportGroup(emptyList(), listOf("Kode", "Akun") + months, body)))
        }
        "Buku Besar HTML" -> {
            // Each account's ledger as JurnalRepository.getBukuBesar gives it: opening row, running balance, closing row.
            val akun = db.query("SELECT kodeAkun, nama FROM akun WHERE isDeleted = 0 AND (? = '' OR kodeAkun = ?) ORDER BY kodeAkun", f.akun, f.akun) {
                // Pairs each account's code with its name. The query's "? = '' OR" condition, fed
                // f.akun twice, selects every account when no account is set.
                it.getString(1) to it.getString(2)
            }
            // Fetches one ledger per account from JurnalRepository. With no account chosen,
            // accounts with a zero opening and no rows are dropped; a chosen account always shows.
            val groups = akun.map { (kode, nama) -> Triple(kode, nama, JurnalRepository().getBukuBesar(kode, f.dari, f.sampai)) }
                .filter { (_, _, b) -> f.akun.isNotEmpty() || b.saldoAwal != 0.0 || b.rows.isNotEmpty() }
                .map { (kode, nama, b) ->
                    ReportGroup(listOf("$kode - ${nama ?: ""}"), listOf("Tanggal", "No. Jurnal", "Keterangan", "Debit", "Kredit", "Saldo"),
                        listOf(listOf("", "", "SALDO AWAL", "", "", formatReportNumber(b.saldoAwal))) +
                            b.rows.map { listOf(it.tanggal, it.noJurnal, it.keterangan ?: "", formatReportNumber(it.debit), formatReportNumber(it.kredit), formatReportNumber(it.saldo)) },
                        listOf("", "", "SALDO AKHIR", formatReportNumber(b.rows.sumOf { it.debit }), formatReportNumber(b.rows.sumOf { it.kredit }), formatReportNumber(b.saldoAkhir)))
                }
            // Adds no overall footer; each group closes with the debit and kredit sums of its rows
            // and the closing balance.
            ListReportData("BUKU BESAR", p, emptyList(), groups)
        }
        "Arus Kas" -> {
            // Keeps only journal lines on accounts under header ids 1 and 2, counting debit as
            // cash in and kredit as cash out.
            val w = Where("h.isDeleted = 0 AND hd.id IN (1, 2)").range("h.tanggal", f.dari, f.sampai)
            // Groups by the journal's source, with NULL sources shown as JURNAL.
            db.table("ARUS KAS", p, listOf("Sumber", "Kas Masuk", "Kas Keluar", "Bersih"),
                "SELECT COALESCE(h.sumber, 'JURNAL'), SUM(d.debit), SUM(d.kredit), SUM(d.debit - d.kredit) FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal " +
                    "JOIN akun a ON a.kodeAkun = d.kodeAkun JOIN akun_header hd ON hd.id = a.headerId WHERE $w GROUP BY 1 ORDER BY 1", w.args, setOf(1, 2, 3))
        }
        "Perubahan Modal" -> {
            // Takes opening equity from everything before Dari as equity plus income less
            // expenses; the list is empty when Dari is unset, so the opening is 0.
            val awal = if (f.dari.isEmpty()) emptyList() else db.saldo("", "", before = f.dari)
            val per = db.saldo(f.dari, f.sampai)
            fun modal(s: List<Saldo>) = s.filter { it.cat == 3 }.sumOf { it.saldo } + s.filter { it.cat == 4 }.sumOf { it.saldo } - s.filter { it.cat == 5 }.sumOf { it.saldo }
            // Combines the period's profit, the period's equity movement and the opening into
            // modal akhir: opening 1000, profit 300 and setoran 200 give 1500.
            val laba = per.filter { it.cat == 4 }.sumOf { it.saldo } - per.filter { it.cat == 5 }.sumOf { it.saldo }
            val setoran = per.filter { it.cat == 3 }.sumOf { it.saldo }
            ListReportData("PERUBAHAN MODAL", p, listOf("MODAL AKHIR", formatReportNumber(modal(awal) + laba + setoran)), listOf(ReportGroup(emptyList(), listOf("Uraian", "Jumlah"),
                listOf(listOf("Modal Awal", formatReportNumber(modal(awal))), listOf("Laba (Rugi) Periode", formatReportNumber(laba)), listOf("Perubahan Modal Disetor", formatReportNumber(setoran))))))
        }
        else -> null
    }
}

/** Stock card: the group's movements with a running balance that ends at today's stock. */
private fun kartu(db: AppDatabase, g: ReportGroup, f: ReportFilter): ReportGroup {
    // Takes the item code as the head text before " - ", as the Mutasi query built it.
    val kode = g.headItems[0].substringBefore(" - ")
    // The first clause carries its own placeholder, so its arg is added by hand before eq adds any
    // more.
    val w = Where("kode = ?").apply { args += kode }.eq("lokasi", f.lokasi)
    // Reads the item's current stock, for the location when one is set; because of SUM, one row
    // always comes back.
    val stok = db.raw("SELECT COALESCE(SUM(stok), 0) FROM stock WHERE $w AND isDeleted = 0", w.args)[0][0].let(::num)
    // Selects all movements from Dari onward, with no upper bound.
    val w2 = Where("m.kode = ?").apply { args += kode }.range("m.tanggal", f.dari, "").eq("m.lokasi", f.lokasi)
    // The opening at Dari is the current stock less every movement since then: stock 50 with net
    // +20 since Dari gives 30.
    var saldo = stok - db.raw("SELECT COALESCE(SUM(m.qty), 0) FROM $MUTASI WHERE $w2", w2.args)[0][0].let(::num)
    val awal = saldo
    // Reads Masuk and Keluar back from their display text with commas removed and appends the
    // running balance to each row: opening 30 with rows of +10 and −5 gives 40, then 35.
    val rows = g.detailRows.map { r -> saldo += r[4].replace(",", "").toDouble() - r[5].replace(",", "").toDouble(); r + formatReportNumber(saldo) }
    // Puts the opening in the head and the final running balance in the subtotal row, under a new
    // Saldo column.
    return ReportGroup(g.headItems + "Saldo Awal: ${formatReportNumber(awal)}", g.subheaderRow + "Saldo", rows, g.subtotalRow + formatReportNumber(saldo))
}

// Reports in this set are generated locally for every non-HTML type; a name missing from it
// goes to the server route instead.
val tabularReports = setOf(
    "Stock",
    "Perhitungan Stok",
    "Opname",
    "Daftar Customer",
    "Daftar Piutang",
    "Penerimaan Piutang",
    "Piutang Jatuh Tempo",
    "Daftar Supplier",
    "Daftar Hutang",
    "Pembayaran Hutang",
    "Hutang Jatuh Tempo",
    "Biaya Operasional",
    "Retur Jual",
    "Retur Beli",
    "Group By Nota",
    "Group By User",
    "By Barang",
    "By Nota",
    "By Supplier",
    "Nilai Stock",
    "BOM",
    "SPK",
    "Biaya Produksi",
    "Neraca - Skontro",
    "Neraca - Staffel",
    "Neraca - Mutasi",
    "Laba Rugi HTML",
    "Buku Besar HTML",
    "Arus Kas",
    "Laba Rugi Multi-Bulan",
    "Perubahan Modal",
    "Mutasi Stock",
    "Mutasi Stock Detail",
    "Kartu Stock",
    "Stok per Varian",
)
