/*
 * Runs the purchase-return screen end to end. It seeds one item, enters it by code, sets the
 * quantity, adds it to the cart, saves, and then checks the success message, the history heading
 * and the stock row. The item starts with no stock row at all, so the return is expected to leave
 * stock at 0 minus 4.
 */
package snr.keikopos.feature.transaksi

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.returbeli.ReturBeliScreen
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme

@OptIn(ExperimentalTestApi::class)
class ReturScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()

    /**
     * Waits up to 5000 ms for a node with exactly this text.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun purchaseReturnIsTypedInByCodeSavedAndListed() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        // The item costs 3000 (hpp) and sells for 5000 (harga). The line total asserted later
        // shows which of the two prices a purchase return uses.
        DatabaseHelper.database.barangDao().insert(BarangModel("a", "A001", "Sabun", satuan = "PCS", hpp = 3000.0, harga = 5000.0), 0)
        rule.setContent {
            CompositionLocalProvider(LocalSessionManager provides SessionManager(), LocalRepositorySwitcher provides RepositorySwitcher()) {
                KeikoTheme { ReturBeliScreen(onBack = {}) }
            }
        }
        // Saving is disabled while the cart is still empty.
        rule.onNodeWithText("SIMPAN").assertIsNotEnabled()
        // Combining the label with hasSetTextAction selects the editable field itself rather than
        // another node with the same text.
        val kode = rule.onNode(hasText("Kode / Barcode") and hasSetTextAction())
        kode.performTextInput("A001")
        // Enter in the code field triggers the lookup, and the item's name appears once it is
        // found.
        kode.performKeyInput { pressKey(Key.Enter) }
        waitText("Sabun")
        // Replacement rather than input, so the field's existing content is overwritten with 4
        // instead of appended to.
        rule.onNode(hasText("Qty") and hasSetTextAction()).performTextReplacement("4")
        rule.onNodeWithText("Tambah").performClick()
        // 4 × the hpp of 3000 gives 12.000 in dot-grouped form, so the line is priced at cost, not
        // at the 5000 selling price.
        waitText("12.000")
        rule.onNodeWithText("SIMPAN").performClick()
        waitText("Retur Beli berhasil disimpan")
        waitText("Riwayat retur pembelian")
        // selectByKode returns one row for A001, and with no starting stock the return of 4 leaves
        // -4.
        assertEquals(-4.0, DatabaseHelper.database.stockDao().selectByKode("A001").single().stok, 0.0)
    }
}
