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
import snr.keikopos.feature.transaksi.pembelian.PembelianViewModel
import snr.keikopos.feature.transaksi.pembelian.historyRange
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.shared.repository.RepositorySwitcher

class StockJobsTest {
    @get:Rule val tmp = TemporaryFolder()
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
        repeat(200) { if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun stok(kode: String, lokasi: String) = db.stockDao().stokAt(kode, lokasi)

    @Test fun pembelianRaisesStockAndHppOwesTheRestThenDeleteAndUndelete() {
        val vm = PembelianViewModel(rs, SessionManager.getInstance())
        waitFor { vm.state.listSupplier.isNotEmpty() }
        vm.saveTransaction()
        assertEquals("Pilih supplier dulu", vm.state.toastMessage)
        vm.onSupplierChange("S1")
        vm.onLokasiChange("GD")
        vm.onKodeInputChange("A"); vm.checkBarang()
        waitFor { vm.state.input != null }
        vm.onSatuanChange("DUS") // 1 DUS = 10 PCS at HPP 10000
        vm.onHargaChange("13.000")
        vm.addItem()
        vm.onKodeInputChange("B-M"); vm.checkBarang() // variant barcode picks the variant
        waitFor { vm.state.input != null }
        vm.onQtyChange("3"); vm.onHargaChange("5000")
        vm.addItem()
        vm.onBayarChange("20000")
        vm.saveTransaction()
        waitFor { vm.state.cartItems.isEmpty() && !vm.state.isProcessing }
        assertEquals(10.0, stok("A", "GD"), 0.0)
        assertEquals(3.0, db.barangVarianDao().selectByBarang("B")[0].stok, 0.0)
        assertEquals(1150.0, db.barangDao().selectByKode("A")!!.hpp!!, 0.001) // (10 x 1000 + 10 x 1300) / 20
        val range = historyRange("Hari Ini")
        val head = runBlocking { rs.beliRepository.getHistory("", range.from, range.to) }.single()
        assertEquals(8000.0, head.hutang, 0.0) // 13000 + 3 x 5000 - 20000

        vm.deleteHistory(head)
        waitFor { !vm.state.isLoading && stok("A", "GD") == 0.0 }
        assertEquals(0.0, db.barangVarianDao().selectByBarang("B")[0].stok, 0.0)
        vm.restoreHistory(head)
        waitFor { !vm.state.isLoading && stok("A", "GD") == 10.0 }
        assertTrue(vm.state.history.none { it.isDeleted })
    }
}
