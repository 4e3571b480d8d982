/*
 * Checks that the transaction grid and the report menu hide entries the signed-in level may not
 * open. Each test first opens a fresh temporary database in openTempDb, then calls show, which
 * rewrites the administrator level's permission list before composing the section. That order
 * matters, because the UPDATE in show needs the database that the @Before step opened. The section
 * is then composed inside a Navigator with the session and repository locals it reads.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.ALL_PERMISSION_KEYS
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme

/** Both menus show only what the signed-in user's access level allows. */
class MenusTest {
    /**
     * Each test gets its own folder, so the database and settings files never carry over between
     * tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()

    /**
     * Runs before every test, so the permission UPDATE in show always hits a freshly created
     * database.
     */
    @Before fun openTempDb() {
        DatabaseHelper.open(tmp.newFile("t.db"))
    }

    /** Shows [content] for the administrator, whose level keeps every permission but [removed]. */
    private fun show(vararg removed: String, content: @Composable (SessionManager) -> Unit) {
        // Builds the comma-joined permission list without the removed keys. For example,
        // show("Penjualan", "Penyesuaian") keeps every other key, and show() with no arguments
        // keeps all of them.
        val keep = ALL_PERMISSION_KEYS.filter { it !in removed }.joinToString(",")
        // Only the row for AppDatabase.ADMIN_LEVEL is rewritten, so the restriction applies to
        // that level alone.
        DatabaseHelper.database.update("UPDATE hak_akses SET permissions = ? WHERE level = ?", keep, AppDatabase.ADMIN_LEVEL)
        val session = SessionManager(tmp.newFile("settings.properties"))
        // Wrapping content in a Screen lets Navigator host it, so the section under test is
        // composed the way it would be as a navigation destination.
        val screen = object : Screen { override val key = "menu"; @Composable override fun Content() = content(session) }
        rule.setContent {
            CompositionLocalProvider(LocalSessionManager provides session, LocalRepositorySwitcher provides RepositorySwitcher()) {
                KeikoTheme { Navigator(screen) }
            }
        }
    }

    @Test fun transaksiGridHidesItemsWithoutPermission() {
        // With Penjualan and Penyesuaian removed, the test expects the Penjualan item and the
        // Stock Opname item to vanish while Pembelian stays.
        show("Penjualan", "Penyesuaian") { TransaksiSection(it) }
        rule.onNodeWithText("Pembelian").assertExists()
        rule.onAllNodesWithText("Penjualan").assertCountEquals(0)
        rule.onAllNodesWithText("Stock Opname").assertCountEquals(0)
    }

    @Test fun laporanMenuHidesSectionsAndItemsWithoutPermission() {
        // LPenjualan hides the "Sales Sumaries" entry (spelled as the menu shows it), Dashboard
        // hides Dashboard, and LReturJual hides Retur Jual, while Rekap Kasir and Retur Beli stay
        // visible.
        show("LPenjualan", "Dashboard", "LReturJual") { LaporanSection(it) {} }
        rule.onNodeWithText("Rekap Kasir").assertExists()
        rule.onNodeWithText("Retur Beli").assertExists()
        listOf("Dashboard", "Sales Sumaries", "Retur Jual").forEach { rule.onAllNodesWithText(it).assertCountEquals(0) }
    }

    @Test fun neracaFilterDialogShowsItsCompareCheckbox() {
        show { LaporanSection(it) {} }
        // The item is scrolled into view before the click, because it may lie below the visible
        // part of the menu. The click opens the item's filter dialog.
        rule.onNodeWithText("Neraca - Skontro").performScrollTo().performClick()
        rule.onNodeWithText("Bandingkan periode sebelumnya").assertExists()
    }
}
