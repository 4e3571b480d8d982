/*
 * Feeds supplier debts into the generic partner-balance screen. The hutang repository supplies the
 * list, and the two comparators give the name and balance sort orders. The accessors map a
 * supplier to its code, name and saldo, with a missing saldo read as 0.0.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.sections.SupplierNamaComparator
import snr.keikopos.feature.sections.SupplierSaldoComparator
import snr.keikopos.feature.transaksi.penerimaan_piutang.SaldoPartnerScreen
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

@Composable
fun PembayaranHutangScreen(onBack: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.hutangRepository
    val userId = LocalSessionManager.current.userId
    SaldoPartnerScreen(
        "Hutang", "Kelola kewajiban hutang ke supplier.", "BAYAR", "hutang",
        load = { repo.getSupplierHutang() }, byNama = SupplierNamaComparator(), bySaldo = SupplierSaldoComparator(),
        kode = { it.kode }, nama = { it.nama }, saldo = { it.saldo ?: 0.0 },
        bayar = { s, tanggal, kas, jumlah, ket -> repo.bayar(s.kode, tanggal, kas, jumlah, ket, userId).noTrx },
        onBack = onBack
    )
}

class PembayaranHutangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { PembayaranHutangScreen(onBack = { navigator.pop() }) } }
    }
}
