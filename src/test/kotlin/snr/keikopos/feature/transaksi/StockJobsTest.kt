/*
 * Covers four stock jobs against a seeded temporary database: purchases, stock opname, manual
 * variant distribution and stock transfer. seed adds location GD and supplier S1. It also adds
 * item A with hpp 1000 and a DUS unit of 10 with 10 in stock at TK, and item B with variant v1
 * under barcode B-M at zero stock. The view-model tests poll their state with waitFor, and the
 * distribution test calls the section functions directly inside runBlocking.
 */
package snr.keikopos.feature.transaksi

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import androidx.compose.runtime.mutableStateOf
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.feature.sections.loadManualDistVarians
import snr.keikopos.feature.sections.saveManualDistAndRefresh
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameViewModel
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockViewModel
import snr.keikopos.feature.transaksi.pembelian.historyRange
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.shared.repository.RepositorySwitcher

class StockJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * One switcher is shared by the view models and the direct history query, so both read the
     * same repositories.
     */
    private val rs = RepositorySwitcher()
    private val db get() = DatabaseHelper.database

    @Before fun seed() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        db.update("INSERT INTO lokasi(id, kode, nama) VALUES ('GD', 'GD', 'Gudang')")
        db.update("INSERT INTO supplier(id, kode, nama) VALUES ('S1', 'S1', 'Sumber')")
        db.barangDao().insert(BarangModel("a", "A", "Kopi", satuan = "PCS", hpp = 1000.0), 0)
        db.barangDao().insert(BarangModel("b", "B", "Kaos", satuan = "PCS", hpp = 0.0), 0)
        db.barangMultiPriceDao().upsert(BarangMultiPriceModel("m", "DUS", "A", 10.0))
        db.barangVarianDao().upsert(BarangVarianEntity("v1", "B", "Warna", "Merah", null, null, "B-M", null, 0.0))
        db.stockDao().addStok("A", "TK", 10.0, 0)
    }

    private fun waitFor(cond: () -> Boolean) {
        // Checks up to 800 times at 25 ms intervals, which is about 20 seconds, before failing.
        repeat(800) { if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun stok(kode: String, lokasi: String) = db.stockDao().stokAt(kode, lokasi)

    @Test fun pembelianRaisesStockAndHppOwesTheRestThenDeleteAndUndelete() {
        val vm = PembelianViewModel(rs, SessionManager.getInstance())
        waitFor { vm.state.listSupplier.isNotEmpty() }
        // The first save without a supplier is refused with a toast and writes nothing.
        vm.saveTransaction()
        assertEquals("Pilih supplier dulu", vm.state.toastMessage)
        vm.onSupplierChange("S1")
        vm.onLokasiChange("GD")
        vm.onKodeInputChange("A"); vm.checkBarang()
        waitFor { vm.state.input != null }
        vm.onSatuanChange("DUS") // 1 DUS = 10 PCS at HPP 10000
        // "13.000" is read with the dot as a thousands separator, so one DUS costs 13000, which is
        // 1300 per PCS.
        vm.onHargaChange("13.000")
        vm.addItem()
        vm.onKodeInputChange("B-M"); vm.checkBarang() // variant barcode picks the variant
        waitFor { vm.state.input != null }
        vm.onQtyChange("3"); vm.onHargaChange("5000")
        vm.addItem()
        vm.onBayarChange("20000")
        vm.saveTransaction()
        waitFor { vm.state.cartItems.isEmpty() && !vm.state.isProcessing }
        // The purchase was booked at GD, so GD holds 10 PCS while A's 10 at TK stay untouched.
        assertEquals(10.0, stok("A", "GD"), 0.0)
        assertEquals(3.0, db.barangVarianDao().selectByBarang("B")[0].stok, 0.0)
        assertEquals(1150.0, db.barangDao().selectByKode("A")!!.hpp!!, 0.001) // (10 x 1000 + 10 x 1300) / 20
        // historyRange("Hari Ini") gives the from/to bounds used to fetch today's single purchase
        // head.
        val range = historyRange("Hari Ini")
        val head = runBlocking { rs.beliRepository.getHistory("", range.from, range.to) }.single()
        assertEquals(8000.0, head.hutang, 0.0) // 13000 + 3 x 5000 - 20000

        vm.deleteHistory(head)
        // Deleting the purchase removes its stock from GD and from variant v1 again, and restoring
        // it books the stock back.
        waitFor { !vm.state.isLoading && stok("A", "GD") == 0.0 }
        assertEquals(0.0, db.barangVarianDao().selectByBarang("B")[0].stok, 0.0)
        vm.restoreHistory(head)
        waitFor { !vm.state.isLoading && stok("A", "GD") == 10.0 }
        assertTrue(vm.state.history.none { it.isDeleted })
    }

    @Test fun opnameBooksTheDifferenceAtTheLokasiAndOnTheVariantDeleteTakesItBack() {
        // Gives B 5 units on variant v1 at GD before the opname.
        db.stockDao().addStokVarian("B", "GD", "v1", 5.0, 0)
        val vm = StockOpnameViewModel(rs, SessionManager.getInstance())
        waitFor { vm.state.listLokasi.size == 2 }
        vm.save()
        assertEquals("Pilih barang dulu", vm.state.toastMessage)
        vm.onLokasiChange("TK")
        vm.onKodeInputChange("A"); vm.checkBarang()
        // The system stock at TK is 10, so a physical count of 7 books a difference of −3 and
        // leaves TK at 7.
        waitFor { vm.state.stokSistem == 10.0 }
        vm.onFisikChange("7"); vm.save()
        waitFor { vm.state.history.size == 1 }
        assertEquals(7.0, stok("A", "TK"), 0.0)

        vm.onLokasiChange("GD")
        vm.onKodeInputChange("B"); vm.checkBarang()
        // B has variants, so checking it opens the variant picker, and the system stock is then
        // read for the chosen variant.
        waitFor { vm.state.showVarianPicker }
        vm.selectVarian(vm.state.input!!.varianList[0])
        waitFor { vm.state.stokSistem == 5.0 }
        vm.onFisikChange("8"); vm.save()
        waitFor { vm.state.history.size == 2 }
        // Counting 8 against 5 sets both the variant and B's stock at GD to 8.
        assertEquals(8.0, db.stockDao().stokVarian("v1"), 0.0)
        assertEquals(8.0, stok("B", "GD"), 0.0)

        vm.setDeleted(vm.state.history.first { it.kodeBarang == "A" }, true)
        // Deleting A's opname reverses its −3, which returns TK to 10.
        waitFor { stok("A", "TK") == 10.0 }
    }

    @Test fun manualDistributionReadsGroupedNumbersAndSyncsTheStock() = runBlocking {
        db.stockDao().addStokVarian("B", "GD", "v1", 5.0, 0)
        // Lowers B's item stock at GD by 3 but leaves the variant at 5, so the item and variant
        // totals no longer agree.
        db.stockDao().addStok("B", "GD", -3.0, 0)
        val item = db.stockDao().selectStockVarianDiscrepancy().single()
        // The discrepancy row is expected to show item stock 2 against a variant total of 5.
        assertEquals(StockVarianDiscrepancy("B", "Kaos", 2.0, 5.0), item)
        val varians = mutableStateOf(emptyList<BarangVarianEntity>())
        val values = mutableStateOf(emptyMap<String, String>())
        val items = mutableStateOf(listOf(item))
        val open = mutableStateOf(false)
        loadManualDistVarians(item, varians, values, open)
        // Loading fills each variant's input with its current stock, written as text.
        assertEquals(mapOf("v1" to "5"), values.value)
        values.value = mapOf("v1" to "")
        saveManualDistAndRefresh(item, varians, values, items, open, mutableStateOf(true), mutableStateOf(item))
        // The blank field is still passed to saveManualDistAndRefresh, so a blank entry must not
        // zero the variant.
        assertEquals("a field left blank keeps the variant's stock", 5.0, db.stockDao().stokVarian("v1"), 0.0)
        // "1.500" is read with dot grouping as 1500, not 1.5.
        values.value = mapOf("v1" to "1.500")
        saveManualDistAndRefresh(item, varians, values, items, open, mutableStateOf(true), mutableStateOf(item))
        assertEquals(1500.0, db.stockDao().stokVarian("v1"), 0.0)
        assertEquals(1500.0, stok("B", "GD"), 0.0)
        // Once the totals agree, the item leaves the discrepancy list and the dialog closes.
        assertTrue(items.value.isEmpty() && !open.value)
    }

    @Test fun transferMovesStockFromSourceToDestinationNotMoreThanTheSourceHas() {
        db.stockDao().addStokVarian("B", "TK", "v1", 4.0, 0)
        val vm = TransferStockViewModel(rs, SessionManager.getInstance())
        waitFor { vm.state.listLokasi.size == 2 }
        // Source and destination are the same location, so the save is refused with the toast
        // below.
        vm.onLokasiAsalChange("TK"); vm.onLokasiTujuanChange("TK")
        vm.save()
        assertEquals("Pilih lokasi tujuan yang lain dari asal", vm.state.toastMessage)
        vm.onLokasiTujuanChange("GD")

        vm.onKodeChange("B-M"); vm.submitKode()
        waitFor { vm.state.selectedBarang != null }
        // The B-M barcode selects item B with variant v1 chosen, and only B's PCS unit is offered.
        assertEquals(listOf("PCS"), vm.state.multiPrices.map { it.satuan }) // units of the item a variant barcode names
        assertEquals("v1", vm.state.selectedVarianIds)
        vm.onQtyChange("12") // typed over the opening "1" the field selects: its first "1" changes nothing
        assertEquals("12", vm.state.qtyInput)
        vm.onQtyChange("5"); vm.addItem()
        // 5 exceeds the 4 units of B at TK, so the line is refused with a message naming the item,
        // the location and what is there.
        assertEquals("Stok Kaos di TK hanya 4", vm.state.toastMessage)
        vm.onQtyChange("4"); vm.addItem()
        vm.onKodeChange("A"); vm.submitKode()
        waitFor { vm.state.selectedBarang != null }
        vm.onSatuanChange("DUS"); vm.addItem() // 1 DUS = 10 PCS
        // Quantities are held in base units, so one DUS of A is stored as 10.
        assertEquals(listOf(4.0, 10.0), vm.state.items.map { it.qty })
        vm.save()
        waitFor { vm.state.items.isEmpty() && !vm.state.isProcessing }
        // Every unit moves out of TK into GD: A goes 10 → 0 at TK and 0 → 10 at GD, and B goes 4 →
        // 0 at TK and 0 → 4 at GD.
        assertEquals(listOf(0.0, 10.0, 0.0, 4.0), listOf(stok("A", "TK"), stok("A", "GD"), stok("B", "TK"), stok("B", "GD")))
        // The transfer moves variant v1 along with B, so its total stays at 4.
        assertEquals(4.0, db.stockDao().stokVarian("v1"), 0.0)
    }
}
