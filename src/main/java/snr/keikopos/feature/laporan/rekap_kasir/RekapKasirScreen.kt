package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.tabel.LaporanPeriodeScreen
import snr.keikopos.feature.laporan.tabel.Tabel
import snr.keikopos.feature.laporan.tabel.rp
import snr.keikopos.shared.repository.RekapKasirRow
import snr.keikopos.shared.repository.RepositorySwitcher

/** Rekap Kasir: for one day, each cashier's sales by payment method and the voids they logged. */
class RekapKasirViewModel(private val sessionManager: SessionManager, private val repositorySwitcher: RepositorySwitcher) {
    var rows by mutableStateOf(emptyList<RekapKasirRow>())
        private set

    suspend fun load(tanggal: String): List<Tabel> {
        rows = repositorySwitcher.laporanNativeRepository.getRekapKasir(tanggal)
        return listOf(
            Tabel(
                "Rekap Kasir $tanggal  •  ${sessionManager.currentPerusahaan?.naPer ?: ""}",
                listOf("Kasir", "Trx", "Tunai", "Non Tunai", "Piutang", "Total", "Void", "Total Void"),
                rows.map { listOf(it.userId.ifBlank { "-" }, it.jumlahTrx.toString(), rp(it.tunai), rp(it.nonTunai), rp(it.piutang), rp(it.total), it.jumlahVoid.toString(), rp(it.totalVoid)) },
                listOf(
                    "TOTAL", rows.sumOf { it.jumlahTrx }.toString(), rp(rows.sumOf { it.tunai }), rp(rows.sumOf { it.nonTunai }),
                    rp(rows.sumOf { it.piutang }), rp(rows.sumOf { it.total }), rows.sumOf { it.jumlahVoid }.toString(), rp(rows.sumOf { it.totalVoid })
                )
            )
        )
    }
}

@Composable
fun RekapKasirScreen(viewModel: RekapKasirViewModel, onBack: () -> Unit) =
    LaporanPeriodeScreen("Rekap Kasir", "Laporan harian penjualan per kasir", onBack, satuTanggal = "Tanggal") { tanggal, _ -> viewModel.load(tanggal) }
