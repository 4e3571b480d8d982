/*
 * Tests the cash-out and operating-cost screens through the UI and KasRepository directly, on a
 * temporary database opened before each test. The UI tests pick an account from a menu, enter an
 * amount and save. The repository is then read to check what was stored or refused. The other
 * tests check the account lists offered for each transaction type and the date format save
 * accepts.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.shared.repository.KasRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.util.TransactionType

class KasTransaksiTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()
    /**
     * The repository reads the same database that openTempDb opens, so stored() sees whatever the
     * screens saved.
     */
    private val repo = KasRepository()

    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalSessionManager provides SessionManager.getInstance(), LocalRepositorySwitcher provides RepositorySwitcher()) {
            KeikoTheme { content() }
        }
    }

    private fun stored(jenis: TransactionType) = runBlocking { repo.getList(jenis) }
    /**
     * Takes the last node with the text and tries to scroll to it, ignoring a failure when it is
     * not in a scrollable container, then clicks it.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Matches by substring, so text such as "1101 - Kas" is found inside a longer label.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun kasKeluarIsSavedListedAndDeleted() {
        show { KasKeluarScreen(onBack = {}) }
        // Waiting for the cash account to show means the screen has finished loading its accounts.
        waitText("1101 - Kas")
        rule.onNodeWithContentDescription("Pilih Akun Tujuan").performClick()
        click("6103 - Beban Sewa")
        rule.onNode(hasText("Jumlah") and hasSetTextAction()).performTextInput("250000")
        click("SIMPAN")
        rule.waitUntil(5000) { stored(TransactionType.KAS_KELUAR).size == 1 }
        val e = stored(TransactionType.KAS_KELUAR).single()
        // The chosen account 6103 is the counter account, 1101 is the cash account already shown,
        // and the user comes from SessionManager.getInstance().
        assertEquals(listOf("6103", "1101", 250000.0, "admin"), listOf(e.kodeAkun, e.kodeAkunKas, e.jumlah, e.userId))
        waitText("Rp 250.000")
        rule.onNodeWithContentDescription("Hapus ${e.noTrx}").performClick()
        click("HAPUS")
        rule.waitUntil(5000) { stored(TransactionType.KAS_KELUAR).isEmpty() }
        // The entry drops out of getList, but its row stays in kas_transaksi with isDeleted set to
        // 1.
        assertEquals(1, DatabaseHelper.database.query("SELECT isDeleted FROM kas_transaksi") { it.getInt(1) }.single())
    }

    @Test fun emptyAmountIsRefused() {
        show { BiayaOperasionalScreen(onBack = {}) }
        waitText("1101 - Kas")
        rule.onNodeWithContentDescription("Pilih Akun Biaya").performClick()
        click("6101 - Beban Gaji")
        click("SIMPAN")
        // Saving with no amount is refused with this message, and nothing is stored.
        waitText("Jumlah harus lebih dari 0")
        assertEquals(0, stored(TransactionType.BIAYA_OPERASIONAL).size)
    }

    @Test fun accountsOfEachType() = runBlocking {
        assertEquals(listOf("1101", "1201", "1202"), repo.getAkunKas().map { it.kodeAkun })
        assertEquals(listOf("5101", "5102", "6101", "6102", "6103", "6104", "6105"), repo.getAkunLawan(TransactionType.BIAYA_OPERASIONAL).map { it.kodeAkun })
        // Counter accounts for cash-in must exclude the three cash accounts listed above.
        assertEquals(false, repo.getAkunLawan(TransactionType.KAS_MASUK).any { it.kodeAkun in setOf("1101", "1201", "1202") })
    }

    @Test fun badDateIsRefused() {
        // A date written day-first is rejected with the message asserted below; save only accepts
        // yyyy-MM-dd.
        val e = runCatching { runBlocking { repo.save(TransactionType.KAS_MASUK, "18-12-2026", "4201", "1101", 1.0, "", null) } }
        assertEquals("Tanggal harus berformat yyyy-MM-dd", e.exceptionOrNull()?.message)
    }
}
