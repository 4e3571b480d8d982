/*
 * UI tests of the accounting screens. Each test shows one screen inside KeikoTheme, with a
 * SessionManager and a RepositorySwitcher provided, and opens a new database file first. The tests
 * type into fields found by label, click buttons by text and wait up to five seconds for text to
 * appear. They then check what was stored through JurnalRepository.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.runtime.Composable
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
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.feature.akuntansi.jurnal.JurnalScreen
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.akuntansi.laporan.BukuBesarScreen
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumScreen
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.util.DateTimeUtils

class AkuntansiScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Load results that come back from Dispatchers.IO update state on the UI thread.
     */
    @get:Rule val rule = createUiThreadComposeRule()
    /**
     * Today's date as "yyyy-MM-dd", the default range that the stored() check reads back.
     */
    private val today = DateTimeUtils.getCurrentDateTimeString().take(10)

    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    private fun show(screen: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalSessionManager provides SessionManager.getInstance(), LocalRepositorySwitcher provides RepositorySwitcher()) {
            KeikoTheme { screen() }
        }
    }

    /**
     * Matches only editable nodes with that label; indexes follow the order on screen.
     */
    private fun fields(label: String) = rule.onAllNodes(hasText(label) and hasSetTextAction())
    /**
     * When several nodes carry the text, clicks the last one.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /**
     * Polls until any node contains the text and fails after 5000 ms.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Seeds a balanced two-line journal: the given akun on the debit side against 3101 on the
     * credit side.
     */
    private fun jurnal(tanggal: String, ket: String, akun: String, nilai: Double) = runBlocking {
        JurnalRepository().saveJurnal("$tanggal 09:00:00", ket, listOf(JurnalDetailEntity("", "", akun, nilai, 0.0), JurnalDetailEntity("", "", "3101", 0.0, nilai)), "admin")
    }
    private fun stored() = runBlocking { JurnalRepository().getJurnalList(today, today) }

    @Test fun jurnalUmumRefusesUnbalancedThenSavesAndLists() {
        show { JurnalUmumScreen(onBack = {}) }
        fields("Akun")[0].performTextInput("1101")
        fields("Akun")[1].performTextInput("3101")
        fields("Debit")[0].performTextInput("50000")
        fields("Kredit")[1].performTextInput("40000")
        click("SIMPAN")
        // 50000 debit against 40000 credit is refused, so nothing is stored.
        waitText("tidak seimbang")
        assertEquals(0, stored().size)
        fields("Kredit")[1].performTextReplacement("50000")
        click("SIMPAN")
        waitText("tersimpan")
        assertEquals(listOf("1101" to 50000.0, "3101" to -50000.0), stored().single().details.map { it.kodeAkun to it.debit - it.kredit })
        // The saved journal is then listed with 3101 shown by its name, "Modal Pemilik".
        waitText("Modal Pemilik")
    }

    @Test fun jurnalListShowsJournalsOfTheRangeWithLines() {
        jurnal(today, "Setoran modal", "1101", 75000.0)
        // Dated outside the default range, so it is hidden until "Dari" moves back to 2020.
        jurnal("2020-01-01", "Lama", "1201", 1.0)
        show { JurnalScreen(onBack = {}) }
        waitText("Setoran modal")
        // Each line shows its account as the kode followed by the name.
        rule.onNodeWithText("1101 Kas").assertExists()
        rule.onAllNodesWithText("Lama", substring = true).assertCountEquals(0)
        fields("Dari (yyyy-MM-dd)").onFirst().performTextReplacement("2020-01-01")
        click("TAMPILKAN")
        waitText("1201 Bank BCA")
    }

    @Test fun bukuBesarShowsOpeningMovementsAndClosing() {
        jurnal("2020-01-01", "Awal", "1101", 1000.0)
        jurnal(today, "Setoran", "1101", 250.0)
        show { BukuBesarScreen(onBack = {}) }
        fields("Akun").onFirst().performTextInput("1101")
        click("TAMPILKAN")
        waitText("Saldo Akhir")
        rule.onNodeWithText("Setoran").assertExists()
        // The 2020 journal gives an opening balance shown once as 1.000, in dot-grouped format.
        rule.onAllNodesWithText("1.000").assertCountEquals(1)
        // 1000 + 250 = 1250 appears twice: as the Setoran row's running balance and as Saldo
        // Akhir.
        rule.onAllNodesWithText("1.250").assertCountEquals(2)
    }

    @Test fun prosesJurnalShowsWhatItMade() {
        // Inserts a sale made today and paid fully in cash, which PROSES must journal.
        DatabaseHelper.database.update("INSERT INTO jual_head(noTrx, tanggal, grandTotal, totalBayar, tunai) VALUES ('J1', ?, 15000, 15000, 15000)", "$today 10:00:00")
        show { ProsesJurnalScreen(onBack = {}) }
        click("PROSES")
        waitText("1 jurnal dibuat")
        rule.onNodeWithText("PENJUALAN J1", substring = true).assertExists()
        // A second PROSES over the same range finds no transaction left to journal.
        click("PROSES")
        waitText("Tidak ada transaksi yang belum dijurnal")
    }
}
