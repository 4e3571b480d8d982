/*
 * Builds the dashboard's report tables for the dari..sampai range that LaporanPeriodeScreen passes
 * to its lambda. The tables are a summary of today and of the range from getPendapatan, a per-day
 * sales table whose amounts also feed the bar graph, and a top-items table.
 */
package snr.keikopos.feature.dashboard

import androidx.compose.runtime.Composable
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.akuntansi.todayString
import snr.keikopos.feature.laporan.tabel.LaporanPeriodeScreen
import snr.keikopos.feature.laporan.tabel.Tabel
import snr.keikopos.feature.laporan.tabel.rp

/** Dashboard: today's and the period's sales, transactions and gross profit, sales per day as bars, and the top items. */
@Composable
fun DashboardScreen(onBack: () -> Unit) {
    // The repository is read from the current value of LocalRepositorySwitcher, so the screen uses
    // whichever repository the switcher provides at composition.
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    LaporanPeriodeScreen("Dashboard", "Ringkasan performa dan grafik bisnis", onBack) { dari, sampai ->
        val today = todayString()
        // Today is queried apart from the chosen range, so the first summary row stays the same
        // when the filter changes.
        val hariIni = repo.getPendapatan(today, today, null)
        val periode = repo.getPendapatan(dari, sampai, null)
        // With perHari = true, each row's kode holds the day, which is shown in the Tanggal
        // column; grafik receives the same penjualan values in the same order as the table rows.
        val hari = repo.getPenjualanBarang(dari, sampai, perHari = true)
        // The top table takes the first five rows of a second, non-daily getPenjualanBarang call,
        // in the order the repository returns them.
        listOf(
            Tabel(
                "Ringkasan", listOf("", "Transaksi", "Penjualan", "Laba Kotor"),
                listOf(
                    listOf("Hari ini ($today)", hariIni.jumlahTrx.toString(), rp(hariIni.netto), rp(hariIni.labaKotor)),
                    listOf("Periode $dari s/d $sampai", periode.jumlahTrx.toString(), rp(periode.netto), rp(periode.labaKotor))
                )
            ),
            Tabel(
                "Penjualan per Hari", listOf("Tanggal", "Penjualan"), hari.map { listOf(it.kode, rp(it.penjualan)) },
                grafik = hari.map { it.penjualan }
            ),
            Tabel("Top 5 Barang", listOf("Barang", "Qty", "Penjualan"),
                repo.getPenjualanBarang(dari, sampai).take(5).map { listOf("${it.kode} ${it.nama}", rp(it.qty), rp(it.penjualan)) })
        )
    }
}
