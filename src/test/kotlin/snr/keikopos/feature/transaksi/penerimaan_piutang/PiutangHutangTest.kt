/*
 * Checks that a customer's piutang saldo and a supplier's hutang saldo equal the active jual_head
 * or beli_head amounts less active payments, and that payments above the saldo or of zero are
 * refused. It does this both through PiutangRepository and HutangRepository directly and through
 * the two payment screens. Each test gets a fresh database file from the TemporaryFolder and seeds
 * rows with raw SQL through the helpers. It then reads the saldo back by finding the code in the
 * repository's list. Screen tests render inside the session and repository-switcher composition
 * locals and poll for formatted amounts, because loading and saving finish asynchronously.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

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
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.shared.repository.HutangRepository
import snr.keikopos.shared.repository.PiutangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme

class PiutangHutangTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()
    private val piutang = PiutangRepository()
    private val hutang = HutangRepository()
    /**
     * A getter rather than a stored value, so every use reads the database that
     * DatabaseHelper.open set up for the current test.
     */
    private val db get() = DatabaseHelper.database

    /**
     * A new file per test keeps seeded customers, sales and payments from leaking between tests.
     */
    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    private fun customer(kode: String) = db.update("INSERT INTO customer(id, kode, nama) VALUES (?, ?, ?)", kode, kode, "Cust $kode")
    private fun supplier(kode: String) = db.update("INSERT INTO supplier(id, kode, nama, saldo) VALUES (?, ?, ?, 0)", kode, kode, "Supp $kode")
    /**
     * The piutang column carries the unpaid amount of the sale, and the saldo tests expect rows
     * with isDeleted = 1 to be ignored.
     */
    private fun jual(no: String, kode: String, sisa: Double, deleted: Int = 0) =
        db.update("INSERT INTO jual_head(noTrx, tanggal, kodeCustomer, piutang, isDeleted) VALUES (?, '2026-12-01 10:00:00', ?, ?, ?)", no, kode, sisa, deleted)
    private fun beli(no: String, kode: String, sisa: Double, deleted: Int = 0) =
        db.update("INSERT INTO beli_head(noTrx, tanggal, kodeSupplier, hutang, isDeleted) VALUES (?, '2026-12-01 10:00:00', ?, ?, ?)", no, kode, sisa, deleted)
    /**
     * Gives null when the customer is missing from getCustomerPiutang, which the C2 case shows
     * happens once its saldo reaches zero.
     */
    private fun piutangOf(kode: String) = runBlocking { piutang.getCustomerPiutang() }.firstOrNull { it.kode == kode }?.saldo
    private fun hutangOf(kode: String) = runBlocking { hutang.getSupplierHutang() }.firstOrNull { it.kode == kode }?.saldo
    /**
     * Returns the message of whatever the block throws, or null when it completes, so a refusal is
     * asserted by its exact text.
     */
    private fun refusal(block: suspend () -> Any) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = rule.setContent {
        // The screens are given the shared SessionManager.getInstance() rather than one built over
        // a temporary file.
        CompositionLocalProvider(LocalSessionManager provides SessionManager.getInstance(), LocalRepositorySwitcher provides RepositorySwitcher()) {
            KeikoTheme { content() }
        }
    }
    /**
     * Polls the semantics tree for up to 5000 ms, because an assertion made right after a click
     * could run before the asynchronous load or save ends.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun piutangPaymentFromTheScreenLowersTheSaldo() {
        customer("C1"); jual("J1", "C1", 100000.0); jual("J2", "C1", 50000.0)
        show { PenerimaanPiutangScreen(onBack = {}) }
        // 100000 + 50000 from the two sales, shown with dot grouping.
        waitText("Rp 150.000")
        rule.onNodeWithText("TERIMA").performClick()
        // The field is found by its Jumlah label together with being editable, so only the input
        // node matches.
        rule.onNode(hasText("Jumlah") and hasSetTextAction()).performTextInput("40000")
        rule.onNodeWithText("SIMPAN").performClick()
        // 150000 - 40000 = 110000, and the saldo stored in the database must agree with the one on
        // screen.
        waitText("Rp 110.000")
        assertEquals(110000.0, piutangOf("C1"))
        // Exactly one payment row must exist, and it records the customer, the kodeAkunKas value
        // the screen sends and the session user admin.
        assertEquals(listOf("C1", "1101", "admin"), db.query("SELECT kodeCustomer, kodeAkunKas, userId FROM penerimaan_piutang") {
            listOf(it.getString(1), it.getString(2), it.getString(3))
        }.single())
    }

    @Test fun hutangPaymentFromTheScreenRefusesTooMuch() {
        supplier("S1"); beli("B1", "S1", 30000.0)
        show { PembayaranHutangScreen(onBack = {}) }
        waitText("Rp 30.000")
        rule.onNodeWithText("BAYAR").performClick()
        rule.onNode(hasText("Jumlah") and hasSetTextAction()).performTextInput("30001")
        rule.onNodeWithText("SIMPAN").performClick()
        // 30001 is one over the 30000 sisa, so the error names the sisa and the saldo stays
        // untouched.
        waitText("Jumlah melebihi sisa hutang (Rp 30.000)")
        assertEquals(30000.0, hutangOf("S1"))
    }

    @Test fun piutangSaldoCountsActiveSalesLessActivePayments() {
        // J2 is deleted, so C1 starts at 100000 rather than 170000, while C2 owes 5000.
        customer("C1"); customer("C2"); jual("J1", "C1", 100000.0); jual("J2", "C1", 70000.0, deleted = 1); jual("J3", "C2", 5000.0)
        val p = runBlocking { piutang.terimaPembayaran("C1", "2026-12-02", "1101", 30000.0, "", null) }
        assertEquals(70000.0, piutangOf("C1"))
        // Soft-deleting the payment brings the saldo back to 100000, so only payments with
        // isDeleted = 0 are subtracted.
        db.update("UPDATE penerimaan_piutang SET isDeleted = 1 WHERE noTrx = ?", p.noTrx)
        assertEquals(100000.0, piutangOf("C1"))
        // Even half a rupiah over the 5000 sisa is refused.
        assertEquals("Jumlah melebihi sisa piutang (Rp 5.000)", refusal { piutang.terimaPembayaran("C2", "2026-12-02", "1101", 5000.5, "", null) })
        runBlocking { piutang.terimaPembayaran("C2", "2026-12-02", "1201", 5000.0, "lunas", null) }
        // Paying the whole 5000 removes C2 from the list, so piutangOf gives null rather than 0.
        assertEquals(null, piutangOf("C2"))
    }

    @Test fun hutangSaldoCountsActivePurchasesLessActivePayments() {
        // B3 is deleted, so S1 owes 80000 + 20000 = 100000.
        supplier("S1"); beli("B1", "S1", 80000.0); beli("B2", "S1", 20000.0); beli("B3", "S1", 999.0, deleted = 1)
        val p = runBlocking { hutang.bayar("S1", "2026-12-02", "1101", 60000.0, "", null) }
        // 100000 - 60000 = 40000, and the 40001 that follows exceeds it by one.
        assertEquals(40000.0, hutangOf("S1"))
        assertEquals("Jumlah melebihi sisa hutang (Rp 40.000)", refusal { hutang.bayar("S1", "2026-12-02", "1101", 40001.0, "", null) })
        db.update("UPDATE pembayaran_hutang SET isDeleted = 1 WHERE noTrx = ?", p.noTrx)
        assertEquals(100000.0, hutangOf("S1"))
        // A zero amount is refused with its own message, separate from the sisa message.
        assertEquals("Jumlah harus lebih dari 0", refusal { hutang.bayar("S1", "2026-12-02", "1101", 0.0, "", null) })
    }
}
