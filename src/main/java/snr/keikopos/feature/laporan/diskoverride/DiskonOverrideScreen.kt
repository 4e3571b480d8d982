package snr.keikopos.feature.laporan.diskoverride

import androidx.compose.runtime.Composable
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.laporan.tabel.LaporanPeriodeScreen
import snr.keikopos.feature.laporan.tabel.Tabel
import snr.keikopos.feature.laporan.tabel.rp

/** The sale lines sold at another price than the item's or with a discount: who, when, the price change and discount. */
@Composable
fun DiskonOverrideScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.laporanNativeRepository
    LaporanPeriodeScreen("Diskon Override", "Riwayat perubahan harga/disk", onBack) { dari, sampai ->
        val rows = repo.getDiskonOverride(dari, sampai)
        listOf(
            Tabel(
                "Diskon Override $dari s/d $sampai",
                listOf("No Transaksi", "Waktu", "User", "Barang", "Harga Asli", "Harga", "Selisih", "Diskon"),
                rows.map { listOf(it.noTrx, it.tanggal, it.userId, "${it.kodeBarang} ${it.namaBarang}", rp(it.hargaAsli), rp(it.harga), rp(it.harga - it.hargaAsli), rp(it.diskon)) },
                listOf("TOTAL (${rows.size})", "", "", "", "", "", "", rp(rows.sumOf { it.diskon }))
            )
        )
    }
}
