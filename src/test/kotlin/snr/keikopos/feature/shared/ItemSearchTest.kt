/*
 * Tests the item search pieces. It covers the paged, debounced CariBarang list and its Enter key,
 * and it calls the page loader directly. It also covers the variant sheet's keyboard handling and
 * the scanner dialog. seed opens a temporary database with 25 items K001 to K025, and the Page 1
 * of 2 labels show that a page holds 20 items.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.createUiThreadComposeRule
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * The opt-in is needed for the experimental key-input and waitUntil test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class ItemSearchTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createUiThreadComposeRule()
    /**
     * Collects every code passed to onItemClick in order, so the assertions can prove that exactly
     * one row was opened.
     */
    private val opened = mutableListOf<String>()

    private fun seed() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        (1..25).forEach {
            // Codes are zero-padded to three digits, so item 7 becomes K007 named "Barang 7".
            DatabaseHelper.database.barangDao().insert(BarangModel("id$it", "K%03d".format(it), "Barang $it", satuan = "PCS"), 0)
        }
    }

    private fun showCariBarang() {
        // The data is seeded before setContent so that the list's first load already sees all 25
        // rows.
        seed()
        rule.setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides RepositorySwitcher()) { CariBarang(onItemClick = { opened += it.kode }) }
        }
    }

    /**
     * Polls for up to 5000 ms until at least one node has exactly this text.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun enter(node: SemanticsNodeInteraction) = node.performKeyInput { pressKey(Key.Enter) }

    @Test fun searchNarrowsAfterDebounceAndEnterOpensFirstMatchNotAStaleRow() {
        showCariBarang()
        val search = rule.onNode(hasSetTextAction())
        waitText("K001")
        search.performTextInput("K017")
        // Waiting for K001 to disappear proves the debounced search replaced the first page before
        // Enter is pressed.
        rule.waitUntil(5000) { rule.onAllNodesWithText("K001").fetchSemanticsNodes().isEmpty() }
        waitText("Barang 17") // the page of the new search may show a frame after the old rows go
        enter(search)
        assertEquals(listOf("K017"), opened)

        // A scanner types the next code and Enter at once, before the 300 ms debounce runs.
        rule.mainClock.autoAdvance = false
        search.performTextReplacement("K003")
        enter(search)
        rule.mainClock.autoAdvance = true
        waitText("Barang 3")
        // The list still held K017 when Enter was pressed, yet opened still contains only the
        // first K017. That shows Enter did not reopen that stale row.
        assertEquals(listOf("K017"), opened)
    }

    @Test fun nextPageShowsTheRest() {
        showCariBarang()
        waitText("Page 1 of 2")
        // 25 rows at 20 per page leave K021 to K025 for page 2, so K025 appears only after Next is
        // clicked.
        rule.onNodeWithText("Next").performClick()
        waitText("Page 2 of 2")
        rule.onNodeWithText("K025").assertExists()
    }

    @Test fun pageLoaderTakesTheLastPageWhenASearchLeavesFewerPages() = runBlocking {
        seed()
        val page = mutableIntStateOf(2)
        val list = mutableStateOf(emptyList<v_BarangModel>())
        // Starts on page 2 with page size 20 and the search "K01". Only K010 to K019 match, which
        // is 10 rows and a single page. The loader is therefore expected to fall back to page 1
        // and fill the list with those ten codes.
        loadPagedData(
            BarangRepository(), null, mutableStateOf(false), page, 20, mutableStateOf("K01"), list, mutableStateOf(emptyMap()),
            mutableStateOf(emptyMap()), mutableIntStateOf(0), mutableIntStateOf(1), mutableIntStateOf(-1)
        )
        assertEquals(1, page.intValue)
        assertEquals((10..19).map { "K%03d".format(it) }, list.value.map { it.kode })
    }

    @Test fun varianSheetDownThenEnterPicksTheSecond() {
        val options = listOf("Merah", "Biru").map { BarangVarianEntity("V$it", "K1", "Warna", it, null, null, null, null, 1.0) }
        var picked: String? = null
        rule.setContent { VarianListSheet(visible = true, onDismiss = {}, options = options, onSelect = { picked = it.nilai1 }) }
        // Key input is sent only after some node has focus, since the sheet's keyboard handling
        // needs a focused target.
        rule.waitUntil(5000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // One Down press moves from the first option (Merah) to the second, so Enter selects Biru.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        assertEquals("Biru", picked)
    }

    @Test fun scannerHandsOnTheTypedCodeOnEnter() {
        var scanned: String? = null
        rule.setContent { ScannerDialog(onDismiss = {}, onScan = { scanned = it }) }
        val field = rule.onNode(hasSetTextAction())
        rule.waitUntil(5000) { runCatching { field.assertIsFocused() }.isSuccess } // a wedge scanner types into the focused field
        // Typing into the already-focused field and pressing Enter should pass the exact typed
        // string to onScan.
        field.performTextInput("8991234")
        enter(field)
        assertEquals("8991234", scanned)
    }
}
