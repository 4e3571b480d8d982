package snr.keikopos.feature.laporan.voidlog

import androidx.compose.runtime.Composable
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.laporan.tabel.LaporanPeriodeScreen
import snr.keikopos.feature.laporan.tabel.Tabel
import snr.keikopos.feature.laporan.tabel.rp

/** The voids the sales screen logged in the period: who, the supervisor who allowed it, the reason, the items and amount. */
@Composable
fun VoidLogScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    LaporanPeriodeScreen("Void Log", "Riwayat pembatalan & abandoned cart", onBack) { dari, sampai ->
        val rows = repo.getVoidLog(dari, sampai)
        listOf(
            Tabel(
                "Void Log $dari s/d $sampai",
                listOf("No Transaksi", "Waktu", "User", "Supervisor", "Alasan", "Barang", "Total"),
                rows.map { listOf(it.noTrx, it.tanggal, it.userId, it.supervisor.ifBlank { "-" }, it.alasan, it.items, rp(it.total)) },
                listOf("TOTAL (${rows.size})", "", "", "", "", "", rp(rows.sumOf { it.total }))
            )
        )
    }
}
