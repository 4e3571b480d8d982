/*
 * Seeds sales, voids and price overrides into a fresh temporary database, checks the report
 * queries of LaporanNativeRepository against hand-worked totals, then renders each report screen
 * over the same kind of data. Every test opens its own database file first. The jual helper writes
 * a head row whose totals are derived from its lines. The screen tests share one
 * seeding-and-waiting routine that passes only once the expected text appears.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.dashboard.DashboardScreen
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.feature.sections.AnalyticsScreen
import snr.keikopos.feature.sections.ForecastingScreen
import snr.keikopos.feature.sections.HppScreen
import snr.keikopos.feature.sections.PendapatanUsahaScreen
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.LaporanNativeRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.proyeksiLinear
import snr.keikopos.theme.KeikoTheme
import java.time.LocalDate
import java.time.YearMonth

class LaporanNativeTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()
    private val repo = LaporanNativeRepository()
    /**
     * ISO date (yyyy-MM-dd) used both as the sale date prefix and as the queried range.
     */
    private val today = LocalDate.now().toString()
    /**
     * A getter, so each use reads whatever database DatabaseHelper holds now, which is the one
     * openTempDb opened for this test.
     */
    private val db get() = DatabaseHelper.database

    /**
     * Runs before every test, giving it an empty database file in the rule's temporary folder,
     * which is removed after the test.
     */
    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    /**
     * Inserts one sale at 10:00 on tgl, by default a single line of two Kopi at 5000 with an hpp
     * of 3000. Tunai and nonTunai are stored as given and are not checked against the total.
     */
    private fun jual(no: String, tgl: String, user: String, tunai: Double, nonTunai: Double = 0.0, ppn: Double = 0.0, lokasi: String = "TK",
                     lines: List<JualDetailModel> = listOf(JualDetailModel("K1", "Kopi", qty = 2.0, harga = 5000.0, hargaAsli = 5000.0, subTotal = 10000.0, hpp = 3000.0))) {
        // Head totals are line subtotals less line discounts, and a null subTotal or subDiscount
        // throws here. In the PPN test this gives 9000 + 5000 = 14000.
        val total = lines.sumOf { it.subTotal!! - it.subDiscount!! }
        // totalBayar adds the PPN on top, so a 10000 sale with ppn 1100 is paid as 11100.
        db.jualDao().insert(JualHeadModel(no, "$tgl 10:00:00", userId = user, lokasi = lokasi, subtotal = total, grandTotal = total, ppn = ppn,
            totalBayar = total + ppn, tunai = tunai, nonTunai = nonTunai), lines, 0)
    }

    @Test fun rekapKasirCountsEachCashiersSalesAndVoidsOfTheDayOnly() = runBlocking {
        jual("A1", today, "ani", 10000.0)
        jual("A2", today, "ani", 0.0, nonTunai = 10000.0)
        jual("A3", today, "ani", 10000.0)
        db.jualDao().setDeleted("A3", 1, 0)
        jual("A4", LocalDate.now().minusDays(1).toString(), "ani", 10000.0)
        jual("B1", today, "budi", 10000.0)
        db.jualDao().insertVoidLog("B2", "$today 11:00:00", "budi", null, "batal", 7000.0, emptyList())
        // ani keeps only A1 and A2, because A3 is flagged deleted and A4 is dated yesterday; budi
        // has B1 and the void B2.
        val rows = repo.getRekapKasir(today)
        assertEquals(listOf("ani", "budi"), rows.map { it.userId })
        // ani has 2 sales totalling 20000: A1 is cash 10000, A2 is non-cash 10000, and there are
        // no voids.
        assertEquals(listOf(2, 20000.0, 10000.0, 10000.0, 0), rows[0].let { listOf(it.jumlahTrx, it.total, it.tunai, it.nonTunai, it.jumlahVoid) })
        assertEquals(listOf(1, 10000.0, 1, 7000.0), rows[1].let { listOf(it.jumlahTrx, it.total, it.jumlahVoid, it.totalVoid) })
    }

    @Test fun ppnKeluaranTakesTaxableLinesAfterDiscountAndMasukanTheCompanyRate() = runBlocking {
        jual("J1", today, "ani", 0.0, ppn = 990.0, lines = listOf(
            JualDetailModel("K1", "Kopi", qty = 2.0, subTotal = 10000.0, subDiscount = 1000.0, bkp = 1),
            JualDetailModel("G1", "Gula", qty = 1.0, subTotal = 5000.0, subDiscount = 0.0, bkp = 0)
        ))
        // Output VAT (false) for the day: only the Kopi line is taxable (bkp = 1), so DPP is 10000
        // − 1000 = 9000. PPN is the head's 990, and the total is the head's 14000 + 990.
        val keluaran = repo.getPpn(false, today, today).single()
        assertEquals(listOf(9000.0, 990.0, 14990.0), listOf(keluaran.dpp, keluaran.ppn, keluaran.total))

        // The expected input figures follow the item master's bkp flag per purchase line, so K1's
        // 20000 is the tax base and G1's 10000 is not.
        db.barangDao().insert(BarangModel("b1", "K1", "Kopi", bkp = 1), 0)
        db.barangDao().insert(BarangModel("b2", "G1", "Gula", bkp = 0), 0)
        db.beliDao().insertHead(BeliHeadModel("P1", "$today 09:00:00", namaSupplier = "SUP", lokasi = "TK", grandTotal = 30000.0), 0)
        db.beliDao().insertDetail(BeliDetailModel("d1", "P1", 0, "K1", subTotal = 20000.0, lokasi = "TK"))
        db.beliDao().insertDetail(BeliDetailModel("d2", "P1", 1, "G1", subTotal = 10000.0, lokasi = "TK"))
        assertEquals(0.0, repo.getPpn(true, today, today).single().ppn, 0.0) // not PKP: no input VAT
        // Marks the company as PKP at 11 percent, so the input PPN becomes 20000 × 11 / 100 =
        // 2200.
        db.update("UPDATE perusahaan SET pkp = 1, ppnVal = 11")
        val masukan = repo.getPpn(true, today, today).single()
        assertEquals(listOf(20000.0, 2200.0), listOf(masukan.dpp, masukan.ppn))
    }

    @Test fun voidsAndPriceOverridesAreListedWithinThePeriod() = runBlocking {
        val line = JualDetailModel("K1", "Kopi", qty = 1.0, harga = 4000.0, hargaAsli = 5000.0, subTotal = 4000.0, lokasi = "TK")
        JualRepository().saveTransaction(JualHeadModel("S1", "$today 08:00:00", userId = "ani", lokasi = "TK"), listOf(line, line.copy(kodeBarang = "G1", harga = 5000.0)))
        JualRepository().insertVoidLog("V1", "$today 12:00:00", "ani", "spv", "salah input", 8000.0, listOf(line.copy(qty = 2.0)))
        // Dated 2020, outside the queried day, so getVoidLog must return only V1.
        db.jualDao().insertVoidLog("V0", "2020-01-01 12:00:00", "ani", null, "lama", 1.0, emptyList())
        // Only K1 is expected: it sold at 4000 against a hargaAsli of 5000, while the G1 copy
        // keeps hargaAsli 5000 and sells at 5000.
        val over = repo.getDiskonOverride(today, today).single()
        assertEquals(listOf("S1", "ani", "K1", 5000.0, 4000.0), listOf(over.noTrx, over.userId, over.kodeBarang, over.hargaAsli, over.harga))
        val void = repo.getVoidLog(today, today).single()
        // items is expected as name and quantity taken from the void's lines, here Kopi with qty
        // 2.
        assertEquals(listOf("V1", "spv", "salah input", 8000.0, "Kopi x2"), listOf(void.noTrx, void.supervisor, void.alasan, void.total, void.items))
    }

    @Test fun pendapatanCountsOneOutletAndForecastFollowsTheTrend() = runBlocking {
        jual("T1", today, "ani", 10000.0)
        jual("G1", today, "ani", 10000.0, lokasi = "GD")
        // Only T1 is at TK: netto 10000, hpp 2 × 3000 = 6000, gross profit 10000 − 6000 = 4000. G1
        // at GD is left out.
        val p = repo.getPendapatan(today, today, "TK")
        assertEquals(listOf(1.0, 10000.0, 6000.0, 4000.0), listOf(p.jumlahTrx.toDouble(), p.netto, p.hpp, p.labaKotor))
        // A null outlet counts every location, so both T1 and G1.
        assertEquals(2, repo.getPendapatan(today, today, null).jumlahTrx)
        // 100, 200, 300 rise by 100 each step, so the next value is 400.
        assertEquals(400.0, proyeksiLinear(listOf(100.0, 200.0, 300.0)), 1e-9)
        // A straight line through 300, 100, 0 would go below zero next; the expected projection is
        // 0.
        assertEquals(0.0, proyeksiLinear(listOf(300.0, 100.0, 0.0)), 0.0)
        val f = repo.getForecast(YearMonth.now(), 2)
        // With 2 months back the series holds three months. The two earlier ones are empty and the
        // current one holds 20000 from T1 and G1.
        assertEquals(listOf(0.0, 0.0, 20000.0), f.bulan.map { it.second })
        assertEquals(YearMonth.now().plusMonths(1).toString(), f.bulanDepan)
    }

    /** One sale, a void and a price override of today, then [screen] must show [text]. */
    private fun shows(text: String, screen: @Composable (SessionManager) -> Unit) {
        // Seeds one 10000 sale with 1100 PPN (paid 11100, hpp 6000), a 7000 void and an override
        // from 5000 to 4500, all today.
        jual("A1", today, "ani", 10000.0, ppn = 1100.0)
        db.jualDao().insertVoidLog("V1", "$today 11:00:00", "ani", null, "pelanggan batal", 7000.0, emptyList())
        db.jualDao().insertDiskonOverride("A1", "$today 10:00:00", "ani", JualDetailModel("K1", "Kopi", hargaAsli = 5000.0, harga = 4500.0))
        // A fresh session file per test, shared by the composition local and the screen lambda.
        val session = SessionManager(tmp.newFile("s.properties"))
        rule.setContent {
            CompositionLocalProvider(LocalSessionManager provides session, LocalRepositorySwitcher provides RepositorySwitcher()) {
                KeikoTheme { screen(session) }
            }
        }
        // Waits up to 30 seconds for any node containing text. Numbers are expected dot-grouped,
        // such as 11.100, so any other number format fails the wait.
        rule.waitUntil(30000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * 11.100 is the seeded sale's paid total, 10000 plus 1100 PPN.
     */
    @Test fun rekapKasirScreen() = shows("11.100") { RekapKasirScreen(RekapKasirViewModel(it, RepositorySwitcher()), {}) }
    @Test fun ppnScreen() = shows("1.100") { PpnReportScreen(PpnReportType.KELUARAN, {}) }
    @Test fun voidLogScreen() = shows("pelanggan batal") { VoidLogScreen {} }
    @Test fun diskonOverrideScreen() = shows("4.500") { DiskonOverrideScreen {} }
    @Test fun hppScreen() = shows("6.000") { HppScreen {} }
    @Test fun pendapatanScreen() = shows("Laba Kotor") { PendapatanUsahaScreen({}, "OUTLET", it) }
    @Test fun analyticsScreen() = shows("Top 10 Barang") { AnalyticsScreen {} }
    @Test fun forecastingScreen() = shows("Proyeksi") { ForecastingScreen {} }
    @Test fun dashboardScreen() = shows("Hari ini") { DashboardScreen {} }
}
