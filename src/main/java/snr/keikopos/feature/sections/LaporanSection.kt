/*
 * Drives the report (laporan) area: LaporanSection keeps a nullable string key for the open
 * sub-screen, shows the menu while it is null, and otherwise swaps in the matching report screen
 * with a sliding transition. Menus pass keys back through callbacks that write that key, and the
 * back handler or each screen's onBack clears it again. Three reports depend on screen width: on
 * narrow screens they replace the navigator's current screen with an adapter instead of rendering
 * inline. The rest of the file holds property-style accessors over Compose State objects, pickers
 * that copy a chosen record's code and name into two states, and click routers that choose between
 * opening a native sub-screen and selecting a report by name.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer

/**
 * Sub-screen keys are plain strings matched exactly in the when below. A key from a menu that has
 * no branch here falls through to the menu content, just as null does.
 */
@Composable
fun LaporanSection(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
) {
    // State internal untuk navigasi sub-screen lokal
    var currentSubScreen by remember { mutableStateOf<String?>(null) }
    // Active only while a sub-screen is open, so at the menu this handler does not consume back.
    // Inside any sub-screen, pressing back returns to the menu rather than leaving the section.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    // Read here, outside AnimatedContent, so the narrow-screen branches can call replace from
    // their effects. currentOrThrow fails if no Voyager navigator is provided.
    val navigator = LocalNavigator.currentOrThrow

    // Both the entering and the leaving content slide toward the start edge over 300 ms, so
    // opening and closing a sub-screen move in the same direction.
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
        label = "LaporanSectionNav"
    ) { screen ->
        // Layar sempit: laporan dibuka sebagai layar penuh lewat navigator
        when (screen) {
            "Void Log" -> VoidLogScreen(onBack = { currentSubScreen = null })
            "Buku Besar" -> BukuBesarScreen(onBack = { currentSubScreen = null })
            "PPN Keluaran" -> {
                val isWide by AppState.isWideScreenState()
                // LaunchedEffect(Unit) runs once each time this branch enters composition. It
                // replaces the navigator's current screen and then clears the key so the section
                // falls back to the menu.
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
                // For example, choosing PPN Masukan on a narrow screen swaps in
                // PpnReportScreenAdapter(MASUKAN) and resets the key to null. On a wide screen the
                // same key renders PpnReportScreen inline instead.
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
                // Same narrow-screen pattern as the PPN reports, except the adapter takes no
                // report type.
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        navigator.replace(RekapKasirScreenAdapter())
                        currentSubScreen = null
                    }
                } else {
                    val rekapSwitcher = LocalRepositorySwitcher.current
                    // The view model is remembered within this branch only. It survives
                    // recompositions while Rekap Kasir stays open, but a new one is built from the
                    // current session manager and repository switcher each time the branch is
                    // entered again.
                    val rekapViewModel = remember { RekapKasirViewModel(sessionManager, rekapSwitcher) }
                    RekapKasirScreen(
                        viewModel = rekapViewModel,
                        onBack = { currentSubScreen = null }
                    )
                }
            }
            "Diskon Override" ->
                DiskonOverrideScreen(onBack = { currentSubScreen = null })
            // The Laporan Usaha menu's back leaves to HOME.
            "Laporan Usaha" -> LaporanMenuScreen(
                onNavigate = { key -> currentSubScreen = key }, onBack = { onNavigate(NavigationItem.HOME) }
            )
            "hpp" -> HppScreen(onBack = { currentSubScreen = null })
            "pendapatan" -> PendapatanUsahaScreen(
                onBack = { currentSubScreen = null },
                scope  = "OUTLET",
                sessionManager = sessionManager
            )
            "analytics" -> AnalyticsScreen(onBack = { currentSubScreen = null })
            "forecasting" -> ForecastingScreen(onBack = { currentSubScreen = null })
            else -> {
                // Reached for null and for any key without its own branch. onNavigate leaves the
                // section for a top-level item, while onNativeNavigate sets the local key to open
                // a sub-screen here.
                LaporanMenuContent(
                    sessionManager = sessionManager,
                    onNavigate = onNavigate,
                    onNativeNavigate = { currentSubScreen = it }
                )
            }
        }
    }
}

// State readers and writers for the report screen, and a helper that fills the company name,
// address and phone into a report's data.

// ════════════════════════════════════════════════════════════════
//  MAIN SECTION
// ════════════════════════════════════════════════════════════════

private fun State<Boolean>.laporanSectionIsWideA() = value
/**
 * Each reader returns the current value of a Boolean State, so calling it during composition
 * subscribes the caller to later changes.
 */
private fun State<Boolean>.laporanSectionIsWideB() = value
private fun State<Boolean>.laporanSectionIsWideC() = value

/**
 * These delegating properties let a MutableState be read and written under a descriptive name.
 * Setting one assigns value, which recomposes readers just as a direct assignment would.
 */
private var MutableState<String>.currentSubScreen: String
    get() = value
    set(v) { value = v }

private fun State<Boolean>.laporanMenuContentIsWide() = value

private var MutableState<Boolean>.showDialog: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showViewer: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.reportUrl: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.reportHtml: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedReport: String
    get() = value
    set(v) { value = v }
private var MutableState<FilterConfig>.filterConfig: FilterConfig
    get() = value
    set(v) { value = v }
private var MutableState<String>.dari: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.sampai: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedJenis: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedLokasi: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedSupplier: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedSupplierNama: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedCustomer: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedCustomerNama: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedBarang: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedBarangNama: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedSort: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedUserId: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedStatus: String
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.selectedCompareMode: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedAkun: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedTipeProduksi: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedMutasiFilter: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedTipeCustomer: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.pendingFilePath: String
    get() = value
    set(v) { value = v }

/**
 * Writes the given key through the currentSubScreen property above, that is, into this state's
 * value.
 */
private fun MutableState<String>.onSubScreenChange(it: String) { currentSubScreen = it }

/**
 * Stores the supplier code as the filter value and a display name beside it. A supplier with no
 * name shows its code: kode S01 with nama null puts S01 in both states.
 */
private fun onSupplierPicked(
    selectedSupplier: MutableState<String>,
    selectedSupplierNama: MutableState<String>,
    s: SupplierModel
) {
    selectedSupplier.value = s.kode
    selectedSupplierNama.value = s.nama ?: s.kode
}

private fun onCustomerPicked(
    selectedCustomer: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    c: CustomerModel
) {
    selectedCustomer.value = c.kode
    // The customer name is copied as is, without the fallback to the code that suppliers and items
    // use.
    selectedCustomerNama.value = c.nama
}

private fun onBarangPicked(
    selectedBarang: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    b: v_BarangModel
) {
    selectedBarang.value = b.kode
    selectedBarangNama.value = b.nama ?: b.kode
}

/**
 * Routes a report-menu click. The two names that have native screens open as sub-screens through
 * the section key, and every other name is treated as a report to select.
 */
private fun onMenuItemClick(
    onNativeNavigate: (String) -> Unit,
    selectReport: (String) -> Unit,
    name: String
) {
    when (name) {
        "Void Log" -> onNativeNavigate("Void Log")
        "Diskon Override" -> onNativeNavigate("Diskon Override")
        else -> selectReport(name)
    }
}

private fun onFilterMenuItemClick(
    onNativeNavigate: (String) -> Unit,
    selectReport: (String) -> Unit,
    name: String
) {
    // Names outside these nine cases match no branch, so the click does nothing.
    when (name) {
        "Buku Besar HTML", "Laba Rugi HTML", "Neraca - Mutasi",
        "Neraca - Staffel", "Neraca - Skontro", "Arus Kas",
        "Perubahan Modal", "Laba Rugi Multi-Bulan" -> selectReport(name)

        "Jurnal List" -> onNativeNavigate("Jurnal List")
    }
}

/**
 * Passes every name straight through as a sub-screen key. The name must match a branch in
 * LaporanSection, or the menu content is shown instead.
 */
private fun onNativeMenuItemClick(
    onNativeNavigate: (String) -> Unit,
    name: String
) {
    onNativeNavigate(name)
}

/**
 * Shows the report viewer inside a column, feeding it either inline HTML or a URL, and hides it
 * through showViewer on back.
 */
@Composable
private fun ColumnScope.ReportViewerContent(
    reportHtml: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    // Both values are read during composition, so changing either state recomposes the viewer with
    // the new input. With html empty and a URL set, the URL is used; with both empty, the input is
    // an empty string.
    val html = reportHtml.value
    val url = reportUrl.value
    // Inline HTML takes precedence over the report URL
    val reportInput = if (html.isNotEmpty()) html else url
    ReportViewer(
        input = reportInput,
        onBack = remember {
            {
                // The back lambda is remembered so ReportViewer gets the same instance on each
                // recomposition. It only clears showViewer and leaves the HTML and URL states as
                // they are.
                showViewer.value = false
            }
        }
    )
}
