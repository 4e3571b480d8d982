package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.laporan.tabel.LaporanPeriodeScreen
import snr.keikopos.feature.laporan.tabel.Tabel
import snr.keikopos.feature.laporan.tabel.rp

/** KELUARAN: the VAT charged on sales; MASUKAN: the VAT paid on purchases. */
enum class PpnReportType(val judul: String, val subtitle: String) {
    KELUARAN("PPN Keluaran", "DPP dan PPN per penjualan"),
    MASUKAN("PPN Masukan", "DPP dan PPN per pembelian")
}

@Composable
fun PpnReportScreen(reportType: PpnReportType, onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    LaporanPeriodeScreen(reportType.judul, reportType.subtitle, onBack) { dari, sampai ->
        val rows = repo.getPpn(reportType == PpnReportType.MASUKAN, dari, sampai)
        listOf(
            Tabel(
                "${reportType.judul} $dari s/d $sampai",
                listOf("No Transaksi", "Tanggal", if (reportType == PpnReportType.MASUKAN) "Supplier" else "Customer", "DPP", "PPN", "Total"),
                rows.map { listOf(it.noTrx, it.tanggal.take(10), it.nama, rp(it.dpp), rp(it.ppn), rp(it.total)) },
                listOf("TOTAL", "", "", rp(rows.sumOf { it.dpp }), rp(rows.sumOf { it.ppn }), rp(rows.sumOf { it.total }))
            )
        )
    }
}
