/*
 * Starts the desktop program and draws its shell. main opens one window whose pointer handler
 * sends the mouse's back button to BackDispatcher. Inside it, App opens the database, puts the
 * session manager and repository switcher into composition locals, applies the theme and starts a
 * Voyager Navigator at HomeScreen. HomeScreen draws a navigation rail and the body of whichever
 * tab SnrApp.selectedTab holds. Tab changes never touch the navigator: they go through
 * SnrApp.openTab, which pushes the tab being left onto stackTab, and SnrApp.back pops it again.
 * Menu cards on the Home tab push full screens onto the navigator instead.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_product
import keikopos.composeapp.generated.resources.ic_customer
import keikopos.composeapp.generated.resources.ic_list
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.dashboard.DashboardScreen
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.produksi.BOMFullScreenBinding
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.TransaksiSection
import snr.keikopos.feature.tools.SettingContent
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.MenuCard
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.util.BackDispatcher

/**
 * Reading either local outside the CompositionLocalProvider in App throws at composition time.
 * Being static, a changed value would recompose the whole subtree, but App supplies the same
 * remembered objects on every pass.
 */
val LocalSessionManager = staticCompositionLocalOf<SessionManager> { error("SessionManager not provided") }
val LocalRepositorySwitcher = staticCompositionLocalOf<RepositorySwitcher> { error("RepositorySwitcher not provided") }

/** The shell's tabs. */
enum class PosScreen(val title: String?, val icon: ImageVector) {
    /**
     * The title is both the rail label and the icon's content description. An entry with a null
     * title is filtered out of the rail.
     */
    Home("Beranda", Icons.Default.Home),
    Transaksi("Transaksi", Icons.Default.ShoppingCart),
    Laporan("Laporan", Icons.Default.DateRange),
    Settings("Pengaturan", Icons.Default.Settings),
    /** Opened from the Laporan tab's Dashboard card; not on the rail. */
    Dashboard(null, Icons.Default.Info)
}

/** One entry of the tab back stack: the tab that was left and the title of the one opened. */
data class ScreenComponent(val screen: PosScreen, val title: String)

/** Tab state of the shell, shared with screens that switch tabs (e.g. Upgrade → Settings). */
object SnrApp {
    /**
     * Held in Compose state, so HomeScreen recomposes whenever any code changes it, including
     * click callbacks and openTab.
     */
    var selectedTab: PosScreen by mutableStateOf(PosScreen.Home)
    /**
     * Plain field, not observed state. It tracks the tab last reached through openTab or back so
     * that reopening the current tab pushes nothing.
     */
    var TabSetting: PosScreen = PosScreen.Home
    /**
     * Not observed by Compose. Each openTab that changes the tab adds one entry, each successful
     * back removes one, and nothing else bounds its size.
     */
    val stackTab: MutableList<ScreenComponent> = mutableListOf()

    /** Opens [tab], recording the tab being left so back returns to it. */
    fun openTab(tab: PosScreen) {
        // Worked trace from Home: openTab(Laporan) stores (Home, "Laporan"), and
        // openTab(Dashboard) stores (Laporan, ""). back then returns to Laporan, a second back
        // returns to Home, and a third back returns false. Clicking the tab already open changes
        // nothing.
        if (TabSetting != tab) {
            TabSetting = tab
            // The ScreenComponent is built from the current selectedTab before the apply block
            // switches it, so the stack records the screen being left.
            stackTab.add(ScreenComponent(screen = selectedTab, title = tab.title ?: "")).apply {
                selectedTab = tab
            }
        }
    }

    /** Returns to the tab left last; false when there is none. */
    fun back(): Boolean {
        val last = stackTab.removeLastOrNull() ?: return false
        // Resetting TabSetting along with selectedTab is what lets a later openTab of the tab just
        // left push again. Without it, that call would see an equal TabSetting and do nothing.
        TabSetting = last.screen
        selectedTab = last.screen
        return true
    }
}

@Composable
fun App() {
    // The first read of DatabaseHelper.database opens the file, creates the schema and seeds
    // defaults. The two objects below are keyed on this handle.
    val database = remember { DatabaseHelper.database }
    // getInstance returns one shared SessionManager, made on first call, which loads the settings
    // file, the admin user, that user's rights and the company row.
    val sessionManager = remember(database) { SessionManager.getInstance() }
    val repositorySwitcher = remember(database) { RepositorySwitcher() }
    // Keeps the window width that the non-composable wide-screen checks read up to date.
    AppState.isWideScreenState()
    CompositionLocalProvider(
        LocalSessionManager provides sessionManager,
        LocalRepositorySwitcher provides repositorySwitcher
    ) {
        KeikoTheme {
            // HomeScreen is the navigator's root. Screens pushed from its menu cards stack above
            // it, while tab switching happens inside it.
            Navigator(HomeScreen)
        }
    }
}

/** Root screen: a navigation rail with the shell's tabs; entry points push their own screens. */
object HomeScreen : Screen {
    @Composable
    override fun Content() {
        // Throws if HomeScreen is ever shown outside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        CommonGradientBackground {
            Row(Modifier.fillMaxSize()) {
                NavigationRail {
                    // Dashboard has no title, so it never appears on the rail and is reached only
                    // through the Laporan callback.
                    PosScreen.entries.filter { it.title != null }.forEach { tab ->
                        NavigationRailItem(
                            selected = SnrApp.selectedTab == tab,
                            onClick = { SnrApp.openTab(tab) },
                            icon = { Icon(tab.icon, contentDescription = tab.title) },
                            label = { Text(tab.title ?: "") }
                        )
                    }
                }
                // Reading selectedTab here subscribes this composable, so a tab change from any
                // caller swaps the body below.
                when (SnrApp.selectedTab) {
                    PosScreen.Home -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Falls back to fixed text when no company row or user was loaded.
                        Text(sessionManager.currentPerusahaan?.naPer ?: "KeikoPOS", style = MaterialTheme.typography.headlineSmall)
                        Text("Masuk sebagai ${sessionManager.currentUser?.userName ?: "-"}", color = MaterialTheme.colorScheme.outline)
                        Column(Modifier.widthIn(max = 420.dp)) {
                            MenuCard("Data Barang", "Kelola barang, harga, varian dan label.", Res.drawable.ic_product, listOf("Master")) {
                                navigator.push(BarangFullScreenBinding())
                            }
                            Spacer(Modifier.height(12.dp))
                            MenuCard("Data Customer", "Kelola customer, tipe dan piutang.", Res.drawable.ic_customer, listOf("Master")) {
                                navigator.push(CustomerFullScreenBinding())
                            }
                            Spacer(Modifier.height(12.dp))
                            // Card labels depend on the company's tipeUsaha, which may be null
                            // when no company row exists.
                            val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
                            MenuCard(labels.bom, "Bahan per produk untuk ${labels.menuProduksi.lowercase()}.", Res.drawable.ic_list, listOf("Master")) {
                                navigator.push(BOMFullScreenBinding())
                            }
                        }
                    }
                    PosScreen.Transaksi -> Box(Modifier.padding(24.dp)) { TransaksiSection(sessionManager) }
                    PosScreen.Laporan -> Box(Modifier.padding(24.dp)) {
                        // The Dashboard item opens the Dashboard tab. Every other item reopens
                        // Home. Both paths push onto stackTab, so back can return to Laporan.
                        LaporanSection(sessionManager) { item ->
                            SnrApp.openTab(if (item == NavigationItem.Dashboard) PosScreen.Dashboard else PosScreen.Home)
                        }
                    }
                    // Back pops the tab stack. If the stack is empty, the Home tab is opened
                    // instead.
                    PosScreen.Dashboard -> DashboardScreen(onBack = { if (!SnrApp.back()) SnrApp.openTab(PosScreen.Home) })
                    PosScreen.Settings -> SettingContent(onBack = { if (!SnrApp.back()) SnrApp.openTab(PosScreen.Home) })
                }
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
fun main() = application {
    // The window opens at 1280 by 820 dp. Closing it ends the whole application.
    Window(
        onCloseRequest = ::exitApplication,
        title = "KeikoPOS",
        state = rememberWindowState(width = 1280.dp, height = 820.dp)
    ) {
        // Screens handle Escape themselves; the mouse's back button goes to the newest BackHandler.
        Box(Modifier.fillMaxSize().onPointerEvent(PointerEventType.Press) {
            // Only press events are checked, so one click of the back button dispatches once
            // rather than again on release.
            if (it.buttons.isBackPressed) BackDispatcher.dispatch()
        }) {
            App()
        }
    }
}
