package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.akuntansi.jurnal.JurnalScreen
import snr.keikopos.feature.akuntansi.laporan.BukuBesarScreen
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.global.AppState
import snr.keikopos.util.BackHandler

/**
 * Shows the report menu, or one report in place of it. The menu keys must match these string
 * labels exactly, since any unknown label or null falls through to the menu.
 */
@Composable
fun LaporanSection(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
) {
    // State internal untuk navigasi sub-screen lokal
    var currentSubScreen by remember { mutableStateOf<String?>(null) }
    // Enabled only while a sub-screen is open, so at the menu the back press falls through to
    // outer handlers instead of being swallowed.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    // currentOrThrow throws if no Voyager navigator is provided above this composable.
    val navigator = LocalNavigator.currentOrThrow

    // Both old and new content slide toward Start over 300 ms. Going back to the menu uses the
    // same direction.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            slideIntoContainer(
                towards = AnimatedContentTransitionScope.SlideDirection.Start,
                animationSpec = tween(300)
            ) togetherWith
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Start,
                        animationSpec = tween(300)
                    )
        },
        label = "ButtonPrminnmaterprinsubscreenNavigation"
    ) { screen ->
        // Layar sempit: laporan dibuka sebagai layar penuh lewat navigator
        when (screen) {
            "Void Log" -> VoidLogScreen(onBack = { currentSubScreen = null })
            "Buku Besar" -> BukuBesarScreen(onBack = { currentSubScreen = null })
            "PPN Keluaran" -> {
                val isWide by AppState.isWideScreenState()
                // On a narrow screen this branch draws nothing. The effect swaps the whole
                // navigator screen for a full-screen adapter, then resets currentSubScreen so the
                // menu shows again if this section is composed later.
                if (!isWide) LaunchedEffect(Unit) {
                    navigator.replace(PpnReportScreenAdapter(PpnReportType.KELUARAN))
                    currentSubScreen = null
                }
                else PpnReportScreen(
                    reportType = PpnReportType.KELUARAN,
                    onBack = { currentSubScreen = null },
                )
            }
            "PPN Masukan" -> {
                val isWide by AppState.isWideScreenState()
                // Same rule as "PPN Keluaran", but the adapter opens the input-tax report
                // (PpnReportType.MASUKAN).
                if (!isWide) LaunchedEffect(Unit) {
                    navigator.replace(PpnReportScreenAdapter(PpnReportType.MASUKAN))
                    currentSubScreen = null
                }
                else PpnReportScreen(
                    reportType = PpnReportType.MASUKAN,
                    onBack = { currentSubScreen = null },
                )
            }
            "Jurnal List" -> JurnalScreen(onBack = { currentSubScreen = null })
            "Rekap Kasir" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    // LaunchedEffect(Unit) runs once while this branch stays in composition.
                    // Without it, navigator.replace would fire again on every recomposition.
                    LaunchedEffect(Unit) {
                        navigator.replace(RekapKasirScreenAdapter())
                        currentSubScreen = null
                    }
                } else {
                    val rekapSwitcher = LocalRepositorySwitcher.current
                    // The view model is kept across recompositions only while the wide branch
                    // stays composed. Leaving this sub-screen or switching to a narrow layout
                    // drops it, and a new one is built on the next visit.
                    val rekapViewModel = remember { RekapKasirViewModel(sessionManager, rekapSwitcher) }
                    RekapKasirScreen(
                        viewModel = rekapViewModel,
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Diskon Override" ->
                DiskonOverrideScreen(onBack = { currentSubScreen = null })
            "hpp" -> HppScreen(onBack = { currentSubScreen = null })
            "pendapatan" -> PendapatanUsahaScreen(
                onBack = { currentSubScreen = null },
                scope  = "OUTLET",
                sessionManager = sessionManager
            )
            "analytics" -> AnalyticsScreen(onBack = { currentSubScreen = null })
            "forecasting" -> ForecastingScreen(onBack = { currentSubScreen = null })
            else -> {
                LaporanMenuContent(
                    sessionManager = sessionManager,
                    onNavigate = onNavigate,
                    onNativeNavigate = { currentSubScreen = it }
                )
            }
        }
    }
}
