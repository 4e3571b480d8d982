/*
 * Builds the report sub-menu and four period reports, each fetching data from the laporan
 * repository of the current repository switcher and returning it as a list of Tabel for
 * LaporanPeriodeScreen to show. LaporanPeriodeScreen calls each screen's lambda with the period's
 * two date strings, and the lambda queries the repository and formats amounts with rp. barangTabel
 * is shared by the HPP and Analytics reports, so both show the same item columns and TOTAL row.
 * Forecasting asks for a single date and ignores the second argument.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_dashboard
import keikopos.composeapp.generated.resources.ic_history
import keikopos.composeapp.generated.resources.ic_money
import keikopos.composeapp.generated.resources.ic_report
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.AkuntansiScaffold
import snr.keikopos.feature.laporan.tabel.LaporanPeriodeScreen
import snr.keikopos.feature.laporan.tabel.Tabel
import snr.keikopos.feature.laporan.tabel.rp
import snr.keikopos.global.MenuCard
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.PenjualanBarangRow
import java.time.LocalDate
import java.time.YearMonth

/** The report sub-menu: each card opens its sub-screen by key. */
@Composable
fun LaporanMenuScreen(onNavigate: (String) -> Unit, onBack: () -> Unit) {
    // The snackbar state is remembered so it is kept across recompositions of this menu rather
    // than recreated on each one.
    AkuntansiScaffold("Laporan", "Laporan usaha", onBack, remember { SnackbarHostState() }, ToastLevel.Info) {
        // The 560 dp cap is applied to every card's Box so a wide window does not stretch the
        // cards.
        val m = Modifier.widthIn(max = 560.dp)
        // Each Triple is (key, title, subtitle); the key is what onNavigate receives, so tapping
        // the HPP card calls onNavigate("hpp") and the caller must route on these exact strings.
        listOf(
            Triple("hpp", "HPP", "Harga pokok penjualan per barang") to Res.drawable.ic_money,
            Triple("pendapatan", "Pendapatan Usaha", "Penjualan, HPP dan laba kotor outlet") to Res.drawable.ic_report,
            Triple("analytics", "Analytics", "Penjualan per hari dan barang terlaris") to Res.drawable.ic_dashboard,
            Triple("forecasting", "Forecasting", "Proyeksi penjualan bulan depan") to Res.drawable.ic_history
        ).forEach { (item, icon) ->
            Box(m) { MenuCard(item.second, item.third, icon, emptyList()) { onNavigate(item.first) } }
        }
    }
}

/**
 * One row per item labelled "kode nama", plus a TOTAL row that sums each numeric column over the
 * same rows; with no rows the body is empty and each total is a sum over an empty list.
 */
private fun barangTabel(judul: String, rows: List<PenjualanBarangRow>) = Tabel(
    judul, listOf("Barang", "Qty", "Penjualan", "HPP", "Laba Kotor"),
    rows.map { listOf("${it.kode} ${it.nama}", rp(it.qty), rp(it.penjualan), rp(it.hpp), rp(it.laba)) },
    listOf("TOTAL", rp(rows.sumOf { it.qty }), rp(rows.sumOf { it.penjualan }), rp(rows.sumOf { it.hpp }), rp(rows.sumOf { it.laba }))
)

/** HPP: per item sold in the period, the cost of goods (qty × the hpp stored on the sale line) against its sales. */
@Composable
fun HppScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    LaporanPeriodeScreen("HPP", "Harga pokok penjualan per barang", onBack) { dari, sampai ->
        listOf(barangTabel("HPP $dari s/d $sampai", repo.getPenjualanBarang(dari, sampai)))
    }
}

/** Pendapatan Usaha: the period's revenue, cost and gross profit; scope "OUTLET" counts the session's lokasi only. */
@Composable
fun PendapatanUsahaScreen(onBack: () -> Unit, scope: String, sessionManager: SessionManager) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    // Any scope other than "OUTLET" passes a null lokasi, so the query covers all locations and
    // the subtitle reads "Outlet semua".
    val lokasi = if (scope == "OUTLET") sessionManager.getLokasi() else null
    LaporanPeriodeScreen("Pendapatan Usaha", "Outlet ${lokasi ?: "semua"}", onBack) { dari, sampai ->
        val p = repo.getPendapatan(dari, sampai, lokasi)
        // Laba Kotor goes in the total row rather than the body, so it is shown in the same place
        // as the other tables' TOTAL lines.
        listOf(
            Tabel(
                "Pendapatan Usaha $dari s/d $sampai", listOf("Keterangan", "Nilai"),
                listOf(
                    listOf("Jumlah Transaksi", p.jumlahTrx.toString()), listOf("Penjualan Bruto", rp(p.bruto)),
                    listOf("Diskon", rp(p.diskon)), listOf("Penjualan Bersih", rp(p.netto)), listOf("HPP", rp(p.hpp)),
                    listOf("PPN Keluaran", rp(p.ppn))
                ),
                listOf("Laba Kotor", rp(p.labaKotor))
            )
        )
    }
}

/** Analytics: sales per day (with a bar per day) and the top ten items of the period. */
@Composable
fun AnalyticsScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    LaporanPeriodeScreen("Analytics", "Penjualan per hari dan barang terlaris", onBack) { dari, sampai ->
        val hari = repo.getPenjualanBarang(dari, sampai, perHari = true)
        // With perHari = true the rows are day totals and the date is read from each row's kode,
        // while grafik draws one bar per day from penjualan; the Top 10 table keeps the first ten
        // rows of the item query in the order the repository returns them.
        listOf(
        Tabel(
            "Penjualan per Hari", listOf("Tanggal", "Qty", "Penjualan", "Laba Kotor"),
            hari.map { listOf(it.kode, rp(it.qty), rp(it.penjualan), rp(it.laba)) },
            listOf("TOTAL", rp(hari.sumOf { it.qty }), rp(hari.sumOf { it.penjualan }), rp(hari.sumOf { it.laba })),
            grafik = hari.map { it.penjualan }
        ),
        barangTabel("Top 10 Barang", repo.getPenjualanBarang(dari, sampai).take(10))
        )
    }
}

/**
 * Forecasting: the sales of the six months before the chosen date's month and of that month, and next month's
 * projection by a linear trend through them (least squares, see proyeksiLinear).
 */
@Composable
fun ForecastingScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    // The lambda's second argument is ignored, and only the year and month of the date are used;
    // LocalDate.parse throws if the string is not an ISO date.
    LaporanPeriodeScreen("Forecasting", "Proyeksi penjualan bulan depan (tren linear)", onBack, satuTanggal = "Bulan dari tanggal") { tanggal, _ ->
        val f = repo.getForecast(YearMonth.from(LocalDate.parse(tanggal)))
        // The last row holds next month's projection instead of a sum, and grafik plots only the
        // past months, not the projection.
        listOf(
            Tabel(
                "Penjualan per Bulan", listOf("Bulan", "Penjualan"), f.bulan.map { listOf(it.first, rp(it.second)) },
                listOf("Proyeksi ${f.bulanDepan}", rp(f.proyeksi)), grafik = f.bulan.map { it.second }
            )
        )
    }
}
