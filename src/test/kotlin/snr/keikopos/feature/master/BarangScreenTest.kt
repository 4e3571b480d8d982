/*
 * Drives BarangScreen, the item master form, through Compose UI tests on a fresh database per
 * test, and checks both what the screen shows and what BarangRepository stores. Fields are found
 * by label plus a set-text action and buttons by their last matching text. Every check polls for
 * up to five seconds rather than asserting once. The tests cover automatic codes, jenis creation,
 * saving, the 50-item limit, edit and delete, keyboard shortcuts, a failing reload, and the
 * dialogs of a stored item.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.JenisRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.KeikoTheme
import java.io.File

@OptIn(ExperimentalTestApi::class)
class BarangScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()
    private val repo = BarangRepository()
    private val db get() = DatabaseHelper.database

    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    /**
     * Shows the screen with the shared SessionManager instance; a given initialKode opens that
     * item.
     */
    private fun show(initialKode: String? = null, onBack: () -> Unit = {}) = rule.setContent {
        CompositionLocalProvider(LocalSessionManager provides SessionManager.getInstance(), LocalRepositorySwitcher provides RepositorySwitcher()) {
            KeikoTheme { BarangScreen(onBack = onBack, initialKode = initialKode) }
        }
    }

    private fun jenis(kode: String, nama: String) = runBlocking { JenisRepository().addJenis(kode, nama) }
    /**
     * Inserts an item of jenis MN with hpp 1000 and harga 1500 straight through the DAO.
     */
    private fun item(kode: String, nama: String = "Item $kode") =
        db.barangDao().insert(BarangModel("id-$kode", kode, nama, "MN", "PCS", 1000.0, 1500.0, 0.0, null, 1, 1, 1), 0)
    private fun stored(kode: String) = runBlocking { repo.getVBarangByKode(kode) }
    /**
     * Requiring a set-text action picks the editable field whose label or value holds the text,
     * not a plain label node.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * Used where a label appears more than once, such as a dialog field over the form.
     */
    private fun lastField(label: String) = rule.onAllNodes(hasText(label) and hasSetTextAction()).onLast()
    /**
     * Takes the last node with the text. The scroll is attempted and its failure ignored, so nodes
     * outside a scrollable container still get clicked.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(5000) { what() }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * UPDATE shows once the item has been loaded for editing.
     */
    private fun openEdit(kode: String) { show(kode); waitText("UPDATE") }

    // ---- kode and jenis ----

    @Test fun autoNumbersFromTheHighestNumericSuffixOfTheJenis() {
        // MN0012 has the highest numeric suffix, so AUTO must give MN0013 with the four-digit
        // padding kept. MNX has no numeric suffix and is skipped.
        jenis("MN", "Minuman"); listOf("MN0007", "MN0012", "MNX").forEach { item(it) }
        show()
        // The Jenis field must show the first jenis before AUTO can use it.
        waitFor { runCatching { field("Jenis").assert(hasText("Minuman")) }.isSuccess }
        click("AUTO")
        waitFor { runCatching { field("Kode Barang").assert(hasText("MN0013")) }.isSuccess }
    }

    @Test fun autoWithoutAnyJenisAsksForOne() {
        show()
        click("AUTO")
        waitText("Pilih Jenis terlebih dahulu")
    }

    @Test fun addJenisStoresItAndSelectsIt() {
        jenis("A", "Aneka")
        show()
        waitFor { runCatching { field("Jenis").assert(hasText("Aneka")) }.isSuccess }
        // The add-jenis control is found as the first clickable node that is not a text field and
        // has neither text nor content description.
        val iconOnly = SemanticsMatcher("icon-only button") {
            it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }
        rule.onAllNodes(hasClickAction() and !hasSetTextAction() and iconOnly).onFirst().performClick()
        // Typed in lower case; the stored kode is expected as SN.
        field("Kode Jenis").performTextInput("sn")
        field("Nama Jenis").performTextInput("Snack")
        click("SIMPAN")
        waitFor { runCatching { field("Jenis").assert(hasText("Snack")) }.isSuccess }
        assertTrue(runBlocking { JenisRepository().getJenisList() }.any { it.kode == "SN" && it.nama == "Snack" })
    }

    // ---- saving ----

    @Test fun newItemIsSavedWithJenisKodeAndStockAtTK() {
        jenis("A", "Aneka"); jenis("MN", "Minuman")
        show()
        waitFor { runCatching { field("Jenis").assert(hasText("Aneka")) }.isSuccess }
        // Typing the jenis name in lower case is expected to select Minuman, stored as MN.
        field("Jenis").performTextReplacement("minuman")
        field("Kode Barang").performTextReplacement("K1")
        field("Nama Barang").performTextReplacement("kopi susu")
        field("Harga Jual").performTextReplacement("15000")
        field("Stok Awal").performTextReplacement("5")
        click("SIMPAN")
        waitFor { stored("K1") != null }
        val saved = runBlocking { repo.getVBarangByKodeAndLokasi("K1", "TK") }!!
        // kopi susu is expected back capitalised per word, with the stock of 5 at TK.
        assertEquals(listOf("Kopi Susu", "MN", 15000.0, 5.0), listOf(saved.nama, saved.jenis, saved.harga, saved.stok))
        // After saving, the form is expected to switch to edit mode.
        waitText("UPDATE")
    }

    @Test fun freePlanRefusesTheFiftyFirstItem() {
        (1..50).forEach { item("P%02d".format(it)) }
        show()
        field("Kode Barang").performTextReplacement("P51")
        field("Nama Barang").performTextReplacement("lebih")
        click("SIMPAN")
        waitText("Batas Paket Tercapai")
        // The refused save leaves the count at 50 and stores no P51.
        assertEquals(50, db.barangDao().countActive())
        assertEquals(null, stored("P51"))
    }

    @Test fun initialKodeOpensForEditThenUpdateAndDelete() {
        item("X", "Lama")
        openEdit("X")
        field("Nama Barang").performTextReplacement("baru")
        click("UPDATE")
        waitFor { stored("X")?.nama == "Baru" }
        click("HAPUS")
        waitFor { stored("X") == null }
    }

    @Test fun ctrlNAfterAnItemWithExtraPricesSavesTheNewItemWithoutThem() {
        db.customerTypeDao().insert(CustomerTypeEntity("g", "Grosir", 0))
        item("X")
        // Gives X an extra price of 4500 for the Grosir customer type.
        runBlocking { repo.saveBarang(db.barangDao().selectByKode("X")!!, mapOf("Grosir" to 4500.0), 0.0, "TK", true) }
        openEdit("X")
        click("Tampilkan Harga Lainnya")
        waitText("4.500")
        // Ctrl+N starts a new item, and the extra prices loaded for X must not carry over to it.
        field("Nama Barang").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.N) } }
        field("Kode Barang").performTextReplacement("Y")
        field("Nama Barang").performTextReplacement("baru")
        click("SIMPAN")
        waitFor { stored("Y") != null }
        assertEquals(emptyMap<String, Double>(), runBlocking { repo.getAdditionalPrices("Y") })
    }

    @Test fun theSearchButtonOfTheWideLayoutLeavesEscapeWorking() {
        var backs = 0
        show(onBack = { backs++ })
        // After the search button is used, Escape in a field must still reach onBack, exactly
        // once.
        rule.onNodeWithContentDescription("Cari").performClick()
        field("Nama Barang").performKeyInput { pressKey(Key.Escape) }
        assertEquals(1, backs)
    }

    @Test fun aListReloadThatFailsAfterADeleteShowsTheErrorInsteadOfCrashing() {
        item("X"); openEdit("X")
        db.update("ALTER TABLE stock RENAME TO stock_off") // the item list reads the stock
        // The delete itself goes through; only the reload afterwards fails, and its SQLite error
        // text must be shown.
        click("HAPUS")
        waitFor { rule.onAllNodesWithText("no such table", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, db.barangDao().selectByKode("X"))
    }

    // ---- dialogs of a stored item ----

    @Test fun variantIsAddedForTheItem() {
        item("X"); openEdit("X")
        // Opens the variant dialog and then its add form.
        click("VARIAN"); click("TAMBAH VARIAN")
        field("Nilai 1").performTextInput("Merah")
        click("SIMPAN")
        waitFor { db.barangVarianDao().selectByBarang("X").map { it.nilai1 } == listOf("Merah") }
    }

    @Test fun multiPriceIsAddedForTheItem() {
        item("X"); openEdit("X")
        click("MULTI PRICE")
        // satuan typed as box is expected as BOX, with 12 per unit at 100000.
        lastField("Satuan").performTextInput("box")
        field("Isi").performTextInput("12")
        field("Harga").performTextInput("100000")
        click("TAMBAH")
        waitFor { runBlocking { repo.getMultiPriceByBarang("X") }.map { Triple(it.satuan, it.qty, it.harga) } == listOf(Triple("BOX", 12.0, 100000.0)) }
    }

    @Test fun ctrlHPriceCalculatorFillsHargaJual() {
        show()
        // Ctrl+H opens the price calculator: 8000 × (1 + 25 / 100) = 10000, shown as 10.000.
        field("Nama Barang").performClick().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.H) } }
        lastField("HPP").performTextInput("8000")
        field("Margin (%)").performTextInput("25")
        click("PAKAI HARGA")
        waitFor { runCatching { field("Harga Jual").assert(hasText("10.000")) }.isSuccess }
    }

    @Test fun barcodeLabelIsWrittenToTheLabelPrinterPort() {
        item("X"); openEdit("X")
        // The port path comes from the session. Deleting the file first means its existence
        // afterwards shows the print wrote it.
        val port = File(SessionManager.getInstance().getLabelPrinterPort()).apply { delete() }
        click("CETAK BARCODE")
        click("CETAK")
        waitFor { port.isFile }
        // Expects a BARCODE command line that ends with the quoted kode.
        assertTrue(port.readText().lines().any { it.startsWith("BARCODE ") && it.endsWith("\"X\"") })
    }
}
