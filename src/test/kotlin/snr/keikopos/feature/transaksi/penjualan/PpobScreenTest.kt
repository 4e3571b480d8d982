/*
 * Renders PenjualanScreen against a local PpobServer and checks the PPOB panel. The balance from
 * the server must be shown. A seven-digit number must be refused with a message before products
 * are listed. A completed number must list that operator's products with their prices.
 * startPpobStandIn and stopPpobStandIn, defined with PpobTest, point the shared session at the
 * server before each test and reset it afterwards.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.*
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme

class PpobScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()
    private lateinit var server: HttpServer

    @Before fun start() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        // The server starts after the database opens and is stopped in stop, which JUnit runs even
        // when the test fails, so the session settings are always reset.
        server = startPpobStandIn()
    }
    @After fun stop() = stopPpobStandIn(server)

    @Test fun ppobPanelShowsBalanceRefusesAShortNumberAndListsTheOperatorsProducts() {
        rule.setContent {
            CompositionLocalProvider(LocalSessionManager provides SessionManager(tmp.newFile("s.properties")), LocalRepositorySwitcher provides RepositorySwitcher()) {
                KeikoTheme { PenjualanScreen(onBack = {}) }
            }
        }
        rule.onNodeWithText("PPOB").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Saldo: Rp 1.000.000").fetchSemanticsNodes().isNotEmpty() }
        val noHp = rule.onNode(hasText("No. HP") and hasSetTextAction())
        // 0812345 is seven digits, below the ten required.
        noHp.performTextInput("0812345")
        rule.onNodeWithText("Pilih Produk").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Nomor HP minimal 10 digit").fetchSemanticsNodes().isNotEmpty() }
        // Appends to the field to make 081234567890, twelve digits starting with the Telkomsel
        // prefix 0812.
        noHp.performTextInput("67890")
        rule.onNodeWithText("Pilih Produk").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Telkomsel 10.000 Rp 11.350").fetchSemanticsNodes().isNotEmpty() }
    }
}
