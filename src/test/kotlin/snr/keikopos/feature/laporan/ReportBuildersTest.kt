/*
 * Builds the report tables from SQL-seeded January 2024 data and checks the builders' cell
 * strings, groups and footers. The data holds three sales around the end of January, one purchase
 * with a partial debt payment and three journals, so each expected number can be traced by hand.
 * Amounts come back as comma-grouped strings. One test reads the journal list over HTTP from a
 * local report server, and the last checks only that each named tabular report builds.
 */
package snr.keikopos.feature.laporan

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel

class ReportBuildersTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Assigned in data(), which JUnit runs before every test.
     */
    private lateinit var db: AppDatabase

    @Before fun data() {
        db = DatabaseHelper.open(tmp.newFile("r.db"))
        db.update("INSERT INTO barang(id, kode, nama, jenis, satuan, hpp, harga) VALUES ('1', 'A', 'Kopi', 'MN', 'PCS', 1000, 1500), ('2', 'B', 'Teh', 'MN', 'PCS', 500, 800)")
        db.update("INSERT INTO stock(kode, lokasi, stok) VALUES ('A', 'TK', 7), ('B', 'TK', 3)")
        // two sales on the last day of the range (one at 23:00) and one after it
        sale("J1", "2024-01-31 08:00:00", "A", 2.0, 3000.0, piutang = 0.0, ppn = 330.0)
        sale("J2", "2024-01-31 23:00:00", "B", 1.0, 800.0, piutang = 800.0)
        sale("J3", "2024-02-01 09:00:00", "A", 5.0, 7500.0, piutang = 0.0)
        db.update("INSERT INTO beli_head(noTrx, tanggal, kodeSupplier, namaSupplier, grandTotal, hutang) VALUES ('B1', '2024-01-10 10:00:00', 'S1', 'Sup', 10000, 4000)")
        db.update("INSERT INTO beli_detail(id, noTrx, kodeBarang, namaBarang, qty, harga, subTotal, lokasi) VALUES ('d1', 'B1', 'A', 'Kopi', 10, 1000, 10000, 'TK')")
        db.update("INSERT INTO supplier(id, kode, nama) VALUES ('s', 'S1', 'Sup')")
        db.update("INSERT INTO pembayaran_hutang(noTrx, tanggal, kodeSupplier, kodeAkunKas, jumlah) VALUES ('P1', '2024-01-20 10:00:00', 'S1', '1101', 1500)")
        journal("JU1", "2024-01-05 10:00:00", "1101" to 5000.0, "3101" to -5000.0)
        journal("JU2", "2024-01-31 12:00:00", "1101" to 3000.0, "4101" to -3000.0)
        journal("JU3", "2024-01-31 13:00:00", "6101" to 1000.0, "1101" to -1000.0)
    }

    /**
     * Writes one sale with a single line. tunai is the amount paid less the credit: J1 gives 3000
     * + 330 − 0 = 3330, and J2 gives 800 + 0 − 800 = 0.
     */
    private fun sale(no: String, tgl: String, kode: String, qty: Double, total: Double, piutang: Double, ppn: Double = 0.0) {
        db.update("INSERT INTO jual_head(noTrx, tanggal, kodeCustomer, namaCustomer, userId, lokasi, grandTotal, piutang, ppn, totalBayar, tunai) " +
            "VALUES (?, ?, '000', 'UMUM', 'admin', 'TK', ?, ?, ?, ?, ?)", no, tgl, total, piutang, ppn, total + ppn, total + ppn - piutang)
        db.update("INSERT INTO jual_detail(noTrx, urut, kodeBarang, namaBarang, qty, konversi, subTotal, lokasi, bkp, hpp) VALUES (?, 1, ?, ?, ?, 1, ?, 'TK', 1, 0)", no, kode, kode, qty, total)
    }

    /**
     * Positive amounts go to debit and negative ones to kredit. Detail ids join the journal number
     * and line index, and a journal balances when its amounts sum to zero.
     */
    private fun journal(no: String, tgl: String, vararg lines: Pair<String, Double>) {
        db.update("INSERT INTO jurnal_head(noJurnal, tanggal) VALUES (?, ?)", no, tgl)
        lines.forEachIndexed { i, (akun, v) ->
            db.update("INSERT INTO jurnal_detail(id, noJurnal, kodeAkun, debit, kredit) VALUES (?, ?, ?, ?, ?)", "$no$i", no, akun, maxOf(v, 0.0), maxOf(-v, 0.0))
        }
    }

    /**
     * January 2024 inclusive; sampai carries no time of day.
     */
    private val jan = ReportFilter(dari = "2024-01-01", sampai = "2024-01-31")

    @Test fun endDateCoversTheWholeDay() {
        // A bare date gets 23:59:59 appended, and a value that already has a time is kept as is.
        assertEquals("2024-01-31 23:59:59", endOfDay("2024-01-31"))
        assertEquals("2024-01-31 12:00:00", endOfDay("2024-01-31 12:00:00"))
        // J2 at 23:00 on the last day is inside the range, J3 on the next day is not
        val r = runBlocking { buildSalesSummary(db, SalesSummaryLevel.NO_DETAIL, jan) }
        assertEquals(listOf("J1", "J2"), r.groups[0].detailRows.map { it[0] })
        // 3,800 is J1's 3000 plus J2's 800; 3,330 is J1's 3330 paid in cash plus J2's 0.
        assertEquals(listOf("3,800", "3,330"), r.footerRow.subList(4, 6)) // cash taken includes J1's PPN
    }

    @Test fun productsListStockPerItem() = runBlocking {
        val r = buildDaftarProduk(db, "", "", "")
        // Columns are kode, nama, jenis, satuan, hpp, harga and stock at TK.
        assertEquals(listOf("A", "Kopi", "MN", "PCS", "1,000", "1,500", "7"), r.groups[0].detailRows[0])
        // Footer stock is 7 + 3.
        assertEquals("10", r.footerRow[6])
        // The fourth argument "B" narrows the list to the one matching item.
        assertEquals(1, buildDaftarProduk(db, "", "", "B").groups[0].detailRows.size)
    }

    @Test fun salesWithDetailGroupsPerNotaWithSubtotals() = runBlocking {
        val r = buildSalesSummary(db, SalesSummaryLevel.WITH_DETAIL, jan)
        // One group per nota: J1 and J2 fall in January, J3 does not.
        assertEquals(2, r.groups.size)
        assertTrue(r.groups[0].headItems[0].startsWith("J1 | 2024-01-31 08:00:00"))
        assertEquals("3,000", r.groups[0].subtotalRow[6])
        // Footer qty 3 = 2 + 1, and total 3,800 = 3000 + 800.
        assertEquals(listOf("GRAND TOTAL", "", "3", "", "", "", "3,800"), r.footerRow)
    }

    @Test fun groupedSalesFollowTheSortAndGrouping() = runBlocking {
        val all = ReportFilter(dari = "2024-01-01", sampai = "2024-02-28")
        assertEquals(listOf("A", "B"), buildSalesGrouped(db, SalesGroupBy.BARANG, all).groups[0].detailRows.map { it[0] })
        // TOP_SALES orders by quantity: A sold 2 + 5 = 7 and B sold 1.
        assertEquals(listOf("7", "1"), buildSalesGrouped(db, SalesGroupBy.TOP_SALES, all).groups[0].detailRows.map { it[2] })
        val bayar = buildSalesGrouped(db, SalesGroupBy.CARA_BAYAR, all).groups[0].detailRows
        // TUNAI counts J1 and J3, paid 3330 + 7500 = 10830. PIUTANG counts J2 with 800.
        assertEquals(listOf(listOf("TUNAI", "2", "10,830"), listOf("PIUTANG", "1", "800")), bayar)
        // no empty row for a way of payment the period has none of
        assertEquals(listOf(listOf("TUNAI", "1", "7,500")), buildSalesGrouped(db, SalesGroupBy.CARA_BAYAR, all.copy(dari = "2024-02-01")).groups[0].detailRows)
    }

    @Test fun stockPurchaseAndDebtReports() = runBlocking {
        val mutasi = buildTabularReport(db, "Mutasi Stock", ReportFilter(dari = "2024-01-01", sampai = "2024-02-28"))!!
        // Kopi takes 10 in from B1 and 2 + 5 = 7 out through J1 and J3, leaving 10 − 7 = 3.
        assertEquals(listOf("A", "Kopi", "10", "7", "3"), mutasi.groups[0].detailRows[0])
        val kartu = buildTabularReport(db, "Kartu Stock", jan.copy(barang = "A"))!!.groups[0]
        assertEquals("Saldo Awal: 4", kartu.headItems[1]) // 7 now, +10 in and −7 out since January
        // Balance at the end of January is 4 + 10 bought − 2 sold in J1 = 12; J3 falls in
        // February.
        assertEquals("12", kartu.detailRows.last().last())
        // The 4000 debt less the 1500 payment leaves 2500.
        assertEquals(listOf("S1", "Sup", "4,000", "1,500", "2,500"), buildTabularReport(db, "Daftar Hutang", ReportFilter())!!.groups[0].detailRows[0])
        assertEquals("10,000", buildTabularReport(db, "By Supplier", jan)!!.footerRow[3])
    }

    @Test fun accountingBalancesAndProfit() = runBlocking {
        val lr = buildTabularReport(db, "Laba Rugi HTML", jan)!!
        // Net profit is 3000 revenue on 4101 less 1000 expense on 6101.
        assertEquals("2,000", lr.footerRow[2])
        val neraca = buildTabularReport(db, "Neraca - Staffel", jan)!!
        // Cash 1101 is 5000 + 3000 − 1000 = 7000, the only asset balance.
        assertEquals("7,000", neraca.groups[0].subtotalRow[2])
        assertEquals("7,000", neraca.footerRow[2])
        val modal = buildTabularReport(db, "Perubahan Modal", jan.copy(dari = "2024-01-10"))!!
        // JU1's 5000 of capital plus the 2000 profit of JU2 and JU3.
        assertEquals(listOf("MODAL AKHIR", "7,000"), modal.footerRow)
        val kas = buildTabularReport(db, "Buku Besar HTML", ReportFilter(dari = "2024-01-31", sampai = "2024-01-31", akun = "1101"))!!.groups.single()
        // On 31 January account 1101 opens at 5000 from JU1. It then runs to 8000 after JU2's
        // debit and to 7000 after JU3's credit.
        assertEquals(listOf("SALDO AWAL", "5,000", "8,000", "7,000"), listOf(kas.detailRows[0][2]) + kas.detailRows.map { it[5] })
        // The closing row holds debit 3000, kredit 1000 and a balance of 7000.
        assertEquals(listOf("SALDO AKHIR", "3,000", "1,000", "7,000"), kas.subtotalRow.drop(2))
    }

    @Test fun comparedPeriodAddsItsColumn() = runBlocking {
        // Neraca: balances as of the day before Dari (only JU1 on 2024-01-30)
        val day = ReportFilter(dari = "2024-01-31", sampai = "2024-01-31", compareMode = true)
        val staffel = buildTabularReport(db, "Neraca - Staffel", day)!!
        assertEquals(listOf("Kode", "Akun", "Saldo", "Per 2024-01-30"), staffel.groups[0].subheaderRow)
        // The current balance of 7000 is set against 5000 on the compared day.
        assertEquals(listOf("", "TOTAL KEWAJIBAN + MODAL", "7,000", "5,000"), staffel.footerRow)
        val skontro = buildTabularReport(db, "Neraca - Skontro", day)!!.groups.single()
        assertEquals(listOf("", "TOTAL AKTIVA", "7,000", "5,000", "", "TOTAL PASIVA", "7,000", "5,000"), skontro.subtotalRow)
        // Laba Rugi: the period of as many days that ends the day before Dari
        val lr = buildTabularReport(db, "Laba Rugi HTML", ReportFilter(dari = "2024-02-01", sampai = "2024-02-26", compareMode = true))!!
        // 1 to 26 February is 26 days, so the compared period is the 26 days ending 31 January,
        // which is 6 to 31 January.
        assertEquals("2024-01-06 s/d 2024-01-31", lr.groups[0].subheaderRow[3])
        // February has no journals, so the result is 0 now against January's 2000.
        assertEquals(listOf("", "LABA (RUGI) BERSIH", "0", "2,000"), lr.footerRow)
    }

    @Test fun jurnalListComesFromTheReportServerStandIn() {
        // The server reads through db, and the test takes its port from server.address.port. stop
        // in finally shuts the server even when an assertion fails.
        val server = stubs.startReportServer(0) { db }
        try {
            val html = String(snr.keikopos.services.fetch("http://127.0.0.1:${server.address.port}/laporan/jurnal-list?Type=HTML",
                mapOf("X-Filter-Dari" to "2024-01-31", "X-Filter-Sampai" to "2024-01-31 23:59:59")))
            assertTrue("JU2" in html && "JU3" in html && "JU1" !in html)
            // The footer totals the debits of JU2 (3000) and JU3 (1000).
            assertTrue("<th>GRAND TOTAL</th><th></th><th></th><th>4,000</th>" in html)
        } finally { server.stop(0) }
    }

    @Test fun everyTabularReportIsBuilt() = runBlocking {
        // Only non-null is checked, with the report name as the assertion message.
        for (name in tabularReports) if (name != "SPK") assertNotNull(name, buildTabularReport(db, name, jan))
    }
}
