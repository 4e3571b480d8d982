/*
 * Renders PenjualanScreen on a fresh database that holds one item, Kopi under code K1 selling at
 * 5000, and drives the screen by keyboard. Typing K1 in the code field and pressing Enter must add
 * the item. Pressing Escape must then bring up the void confirmation rather than leaving at once.
 * The session is built over a temporary properties file, so this test shares no settings with the
 * others.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme

@OptIn(ExperimentalTestApi::class)
class PenjualanScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()

    @Before fun openTempDb() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        // The seventh argument is the selling price, which the screen later shows as Rp 5.000.
        DatabaseHelper.database.barangDao().insert(BarangModel("id-K1", "K1", "Kopi", "MN", "PCS", 1000.0, 5000.0, 0.0, null, 1, 1, 1), 0)
    }

    @Test fun typedCodeAddsTheItemAndEscapeAsksBeforeCancelling() {
        rule.setContent {
            CompositionLocalProvider(LocalSessionManager provides SessionManager(tmp.newFile("s.properties")), LocalRepositorySwitcher provides RepositorySwitcher()) {
                KeikoTheme { PenjualanScreen(onBack = {}) }
            }
        }
        val kode = rule.onNode(hasText("Kode / Barcode") and hasSetTextAction())
        kode.performTextInput("K1")
        kode.performKeyInput { pressKey(Key.Enter) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Kopi").fetchSemanticsNodes().isNotEmpty() }
        // onFirst is used because the amount can appear on more than one node.
        rule.onAllNodesWithText("Rp 5.000").onFirst().assertExists()
        // Escape sent to the code field while the cart holds a line must ask first, so the test
        // waits for the dialog's Ya, Catat Void button.
        kode.performKeyInput { pressKey(Key.Escape) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Ya, Catat Void").fetchSemanticsNodes().isNotEmpty() }
    }
}
