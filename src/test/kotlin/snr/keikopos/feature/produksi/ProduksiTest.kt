/*
 * Runs a production order end to end against a temporary database: bill of materials, start,
 * overhead costs, then completion with HPP and journals. The helpers seed items with stock at TK,
 * sum stock over all locations and read an account's balance for journals referencing SPK-1. The
 * second test renames the journal detail table so that journal writes fail, then checks that start
 * and completion are taken back and the user is warned.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.BillOfMaterialsRepository
import snr.keikopos.shared.repository.ProductionOrderRepository

class ProduksiTest {
    @get:Rule val tmp = TemporaryFolder()
    private val db get() = DatabaseHelper.database
    private val spkRepo = ProductionOrderRepository()

    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    /**
     * The item's hpp is used as both cost and price, and its opening stock is placed at TK.
     */
    private fun barang(kode: String, hpp: Double, stok: Double) {
        db.barangDao().insert(BarangModel("id-$kode", kode, kode, null, "KG", hpp, hpp), 0)
        db.stockDao().addStok(kode, "TK", stok, 0)
    }
    /**
     * Stock summed over every location.
     */
    private fun stok(kode: String) = db.stockDao().selectByKode(kode).sumOf { it.stok }
    /**
     * Balance of akun over journal lines that reference SPK-1 under type SPK.
     */
    private fun saldo(akun: String) = db.jurnalDetailDao().saldoByRef("SPK", "SPK-1", akun)

    @Test fun startOverheadAndCompleteMoveStockHppAndJournals() = runBlocking {
        barang("ROTI", 0.0, 0.0); barang("TPG", 12000.0, 100.0); barang("GLA", 15000.0, 50.0)
        val bom = BillOfMaterialsRepository()
        bom.save(BillOfMaterialsEntity("b1", "ROTI", "TPG", qty = 0.5))
        bom.save(BillOfMaterialsEntity("b2", "ROTI", "GLA", qty = 0.2))
        val order = ProductionOrderEntity("o1", "SPK-1", "2026-01-01", "ROTI", 10.0, lokasi = "TK")
        spkRepo.create(order)
        val session = SessionManager.getInstance()
        val started = order.copy(status = "IN_PROGRESS")
        spkRepo.save(started)
        // 10 ROTI need 10 × 0.5 = 5 TPG and 10 × 0.2 = 2 GLA.
        processProductionStart("TK", "SPK-1", session, started)
        // One material-use row per BOM line, numbered from 0.
        assertEquals(listOf(0, 1), db.productionMaterialUseDao().selectByNoSpk("SPK-1").map { it.urutan })
        // 5 × 12000 + 2 × 15000 = 90000 is moved into account 1402.
        assertEquals(90000.0, saldo("1402"), 0.001)

        // Overhead typed as 15.000, reopened (plain text) and saved again keeps its amount.
        val items = mutableStateOf(listOf(OverheadItem(nama = "Listrik", biaya = "15000"), OverheadItem(nama = "", biaya = "999")))
        val edit = mutableStateOf<ProductionOrderEntity?>(started)
        val snackbar = SnackbarHostState()
        // showSnackbar waits until the message is dismissed, as a user would.
        val dismisser = launch { while (true) { snackbar.currentSnackbarData?.dismiss(); delay(10) } }
        val save = SaveOverheadCosts(db.productionOverheadCostDao(), spkRepo, {}, snackbar, items, edit, mutableStateOf(true), mutableStateOf(ToastLevel.Info))
        save()
        // Reloads the stored overheads into items; yield lets work launched on this scope run
        // before saving again.
        LaunchLoadOverheads(this, db.productionOverheadCostDao(), started, items, edit, mutableStateOf(false))()
        kotlinx.coroutines.yield()
        save()
        // A single 15000 row remains after two saves, so the second save must not duplicate the
        // first.
        assertEquals(listOf(15000.0), db.productionOverheadCostDao().selectByNoSpk("SPK-1").map { it.biaya })
        assertEquals(15000.0, db.productionOrderDao().selectByNoSpk("SPK-1")!!.totalOverhead, 0.001)
        // The loop never ends by itself, and runBlocking waits for its children, so it must be
        // cancelled.
        dismisser.cancel()

        // Records a result of 9 ROTI before completion.
        db.productionResultDao().upsert(snr.keikopos.db.entities.ProductionResultEntity("r1", "SPK-1", "ROTI", 9.0, 1.0, "TK", "2026-01-01", null, null, 0))
        // 5 TPG and 2 GLA leave stock and the 9 ROTI arrive.
        completeProductionHpp(started, session, 9.0, 1.0)
        assertEquals(95.0, stok("TPG"), 0.001)
        assertEquals(48.0, stok("GLA"), 0.001)
        assertEquals(9.0, stok("ROTI"), 0.001)
        // (5 x 12000 + 2 x 15000 + 15000) / 9
        assertEquals(105000.0 / 9, db.barangDao().selectByKode("ROTI")!!.hpp!!, 0.001)
        assertEquals(0.0, saldo("1402"), 0.001)
        assertEquals(0.0, saldo("6105"), 0.001)
        assertEquals(15000.0, saldo("1401"), 0.001) // materials out 90.000, finished goods in 105.000
    }

    @Test fun aFailingJournalTakesBackTheStartOrTheCompletionAndTheUserIsTold() = runBlocking {
        barang("ROTI", 0.0, 0.0); barang("TPG", 12000.0, 100.0)
        BillOfMaterialsRepository().save(BillOfMaterialsEntity("b1", "ROTI", "TPG", qty = 0.5))
        val order = ProductionOrderEntity("o1", "SPK-1", "2026-01-01", "ROTI", 10.0, lokasi = "TK", status = "IN_PROGRESS")
        spkRepo.create(order)
        val session = SessionManager.getInstance()
        // With the table renamed, every journal write fails with a database error.
        db.update("ALTER TABLE jurnal_detail RENAME TO jurnal_detail_off")
        assertTrue(runCatching { processProductionStart("TK", "SPK-1", session, order) }.isFailure)
        // The failed start leaves no material-use rows.
        assertEquals(0, db.productionMaterialUseDao().selectByNoSpk("SPK-1").size)

        db.update("ALTER TABLE jurnal_detail_off RENAME TO jurnal_detail")
        processProductionStart("TK", "SPK-1", session, order)
        // The start went through; journals break again so that completion is the step that fails.
        db.update("ALTER TABLE jurnal_detail RENAME TO jurnal_detail_off")
        val snackbar = SnackbarHostState()
        val dismisser = launch { while (true) { snackbar.currentSnackbarData?.dismiss(); delay(10) } }
        val toast = mutableStateOf(ToastLevel.Info)
        completeSpk(
            spkRepo, 5.0, 0.0, {}, snackbar, ProductionLabels.get(null), mutableStateOf(order),
            mutableStateOf(listOf(SpkResultItem("ROTI", "5", "0"))), session, mutableStateOf(true), mutableStateOf(""), mutableStateOf(""), toast
        )
        dismisser.cancel()
        // The failure is reported at danger level.
        assertEquals(ToastLevel.Danger, toast.value)
        assertEquals("the materials stay in stock", 100.0, stok("TPG"), 0.001)
    }
}
