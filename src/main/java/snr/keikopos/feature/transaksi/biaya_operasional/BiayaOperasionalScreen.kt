/*
 * Binds the shared cash-transaction screen to the BIAYA_OPERASIONAL type with its own title and
 * field labels. It also wraps that screen as a Voyager screen that scales, paints the gradient
 * background and pops the navigator on back.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.feature.transaksi.kas_keluar.KasTransaksiScreen
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.util.TransactionType

@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit) = KasTransaksiScreen(
    TransactionType.BIAYA_OPERASIONAL, "Biaya Operasional", "Catat pengeluaran rutin operasional.", "Akun Biaya", "Dibayar dari", onBack
)

class BiayaOperasionalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { BiayaOperasionalScreen(onBack = { navigator.pop() }) } }
    }
}
