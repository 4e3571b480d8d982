package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.HomeScreen
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.global.CommonGradientBackground

/** Rekap Kasir on a narrow window: it replaces the navigator's screen, so back replaces it with the main screen. */
class RekapKasirScreenAdapter : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val switcher = LocalRepositorySwitcher.current
        val viewModel = remember { RekapKasirViewModel(sessionManager, switcher) }
        CommonGradientBackground { RekapKasirScreen(viewModel, onBack = { navigator.replace(HomeScreen) }) }
    }
}

/** PPN Keluaran / Masukan on a narrow window; back returns to the main screen. */
class PpnReportScreenAdapter(private val type: PpnReportType) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { PpnReportScreen(type, onBack = { navigator.replace(HomeScreen) }) }
    }
}
