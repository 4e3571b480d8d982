/*
 * Drives the sales-return and purchase-return view models directly, with no UI, against a seeded
 * temporary database. Their work finishes asynchronously, so every step polls state through await.
 * setUp seeds A001 (hpp 3000, harga 5000) with a DUS unit of 12 priced at 55000 under barcode
 * 8990001. It also seeds V001 with variant VMRED holding 10, and 100 of A001 and 10 of V001 at
 * location TK.
 */
package snr.keikopos.feature.transaksi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.returbeli.ReturBeliViewModel
import snr.keikopos.feature.transaksi.returjual.ReturJualViewModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.shared.repository.RepositorySwitcher

class ReturViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so it always reads whichever database DatabaseHelper has open after setUp.
     */
    private val db get() = DatabaseHelper.database

    @Before fun setUp() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        db.barangDao().insert(BarangModel("a", "A001", "Sabun", satuan = "PCS", hpp = 3000.0, harga = 5000.0), 0)
        db.barangDao().insert(BarangModel("v", "V001", "Kaos", satuan = "PCS", hpp = 20000.0, harga = 35000.0), 0)
        db.barangMultiPriceDao().upsert(BarangMultiPriceModel("mp", "DUS", "A001", 12.0, 55000.0, 55000.0, "8990001"))
        db.barangVarianDao().upsert(BarangVarianEntity("v1", "V001", "Ukuran", "M", null, null, "VMRED", null, 10.0, 0, 0))
        db.stockDao().addStok("A001", "TK", 100.0, 0)
        db.stockDao().addStok("V001", "TK", 10.0, 0)
    }

    /**
     * Polls every 20 ms and fails through check with "timed out" once 5 seconds have passed.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }
    private fun stok(kode: String) = db.stockDao().selectByKode(kode).first { it.lokasi == "TK" }.stok
    private fun varianStok() = db.barangVarianDao().selectByBarang("V001").first().stok
    /**
     * Reads the four selected columns of every row in order and rounds each to a whole number, so
     * tiny floating-point differences cannot break the list equality.
     */
    private fun head(table: String) = db.query("SELECT nominal, tunai, nonTunai, isDeleted FROM $table") {
        listOf(it.getDouble(1), it.getDouble(2), it.getDouble(3), it.getDouble(4)).map { d -> Math.round(d).toDouble() }
    }

    /**
     * Returns only once the return number, the locations and the bank list have loaded, so each
     * test starts from a fully initialised form.
     */
    private fun jualVm() = ReturJualViewModel(RepositorySwitcher(), SessionManager()).also { vm ->
        await { vm.state.returHead.noTrx.isNotEmpty() && vm.state.listLokasi.isNotEmpty() && vm.availableBanks.isNotEmpty() }
    }
    private fun ReturJualViewModel.add(code: String, qty: Double = 1.0) {
        // checkBarang resolves the code asynchronously, so the quantity is set and the item added
        // only once selectedBarang is filled.
        checkBarang(code); await { state.selectedBarang != null }; onQtyChange(qty); addItem()
    }

    @Test fun salesReturnOfTwoItemsComesBackIntoStockAndPaysCashAndBank() {
        val vm = jualVm()
        // Saving with an empty cart must not write any head row.
        vm.saveTransaction()
        assertTrue("an empty cart is not saved", head("retur_jual_head").isEmpty())
        vm.add("A001")
        vm.add("VMRED")
        // VMRED is a variant barcode, so the variant is taken directly and no picker opens.
        assertFalse(vm.state.showVarianPicker)
        vm.add("8990001", 2.0)
        vm.removeItem(0)
        // After the first line (A001) is removed, the remaining lines are renumbered 1 and 2.
        assertEquals(listOf(1, 2), vm.state.cartItems.map { it.urutan })
        vm.add("8990001")
        // The second DUS scan merges into the existing DUS line. 2 + 1 = 3 DUS, and qty is held in
        // base units, so 3 × 12 = 36.
        assertEquals(listOf("V001" to 1.0, "A001" to 36.0), vm.state.cartItems.map { it.kodeBarang to it.qty })
        assertEquals(listOf("PCS", "DUS"), vm.state.cartItems.map { it.satuan2 })
        vm.toggleCardPayment(true)
        vm.onBankChange("1201 - Bank BCA")
        vm.onNonTunaiChange(15000.0)
        val no = vm.state.returHead.noTrx
        // Expected head: nominal 35000 (one V001) + 3 × 55000 = 200000, non-cash 15000, cash
        // 200000 − 15000 = 185000, not deleted.
        vm.saveTransaction()
        await { vm.state.showList && !vm.state.isProcessing && vm.state.historyResult?.items?.size == 1 }
        // a DUS is priced at its own unit price (55.000), not 12 × the PCS price
        assertEquals(listOf(200000.0, 185000.0, 15000.0, 0.0), head("retur_jual_head").single())
        // Only the code part of "1201 - Bank BCA" is stored as the bank.
        assertEquals("1201", vm.state.historyResult!!.items.single().bankName)
        // Returned goods come back into stock: 100 + 36 = 136 for A001, and 10 + 1 = 11 for V001
        // and its variant.
        assertEquals(136.0, stok("A001"), 0.0)
        assertEquals(11.0, stok("V001"), 0.0)
        assertEquals(11.0, varianStok(), 0.0)
        // Switching back from the list is expected to start a new transaction number with card
        // payment off and an empty cart.
        vm.toggleView()
        await { vm.state.returHead.noTrx != no && !vm.state.showList }
        assertFalse(vm.state.cardPaymentEnabled)
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test fun deletingWithoutEditingNeedsASupervisorAndTakesTheGoodsOutAgain() {
        // The UPDATE has no WHERE, so every existing level keeps only ReturJual and none of them
        // has Editing.
        db.update("UPDATE hak_akses SET permissions = 'ReturJual'")
        // SPV becomes the only level with Editing, so user s is the only supervisor the auth
        // dialog should offer.
        db.update("INSERT INTO hak_akses(level, permissions) VALUES ('SPV', 'Editing')")
        db.update("INSERT INTO users(id, userId, userName, password, level, rowVersion, isDeleted, isSynced) VALUES ('s', 's', 'Spv', '1234', 'SPV', 0, 0, 0)")
        val vm = jualVm()
        vm.add("VMRED")
        vm.saveTransaction()
        await { vm.state.historyResult?.items?.size == 1 }
        val saved = vm.state.historyResult!!.items.single()
        vm.deleteHistory(saved)
        await { vm.state.authState.isOpen }
        assertEquals(listOf("s"), vm.state.authState.authUsers.map { it.userId })
        assertEquals("the screen holds no password", listOf(""), vm.state.authState.authUsers.map { it.password })
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        await { vm.state.authState.errorMessage == "Password salah" }
        // A wrong password leaves the return in place, so the variant stays at 11.
        assertEquals(11.0, varianStok(), 0.0)
        vm.onAuthPasswordChange("1234")
        vm.confirmAuth()
        await { vm.state.historyResult!!.items.single().isDeleted && !vm.state.isProcessing }
        // An approved delete takes the returned goods out again: 11 − 1 = 10 for both the item and
        // the variant.
        assertEquals(10.0, stok("V001"), 0.0)
        assertEquals(10.0, varianStok(), 0.0)
        vm.deleteHistory(saved)
        await { vm.state.authState.isOpen }
        vm.onAuthPasswordChange("1234")
        vm.confirmAuth()
        await { !vm.state.isProcessing }
        assertEquals("a second delete moves no stock", 10.0, varianStok(), 0.0)
        // Undeleting, again with supervisor approval, books the return once more, which brings the
        // variant back to 11.
        vm.undeleteHistory(saved)
        await { vm.state.authState.isOpen }
        vm.onAuthPasswordChange("1234")
        vm.confirmAuth()
        await { !vm.state.historyResult!!.items.single().isDeleted }
        assertEquals(11.0, varianStok(), 0.0)

        val beli = ReturBeliViewModel(RepositorySwitcher(), SessionManager())
        var ran = false
        // The purchase-return model gates its action the same way. The block runs only after the
        // correct password, and that model reports a wrong password through authError.
        beli.checkAuthorization { ran = true }
        await { beli.state.authState.isOpen }
        assertEquals(listOf(""), beli.state.authState.authUsers.map { it.password })
        beli.onAuthPasswordChange("salah"); beli.confirmAuth()
        await { beli.state.authState.authError == "Password salah" }
        beli.onAuthPasswordChange("1234"); beli.confirmAuth()
        await { ran }
    }

    @Test fun purchaseReturnLowersStockAndTheCardTakesTheCartTotalNotTheHistoryTotal() {
        val vm = ReturBeliViewModel(RepositorySwitcher(), SessionManager())
        await { vm.state.returHead.noTrx.isNotEmpty() && vm.state.listLokasi.isNotEmpty() }
        fun add(code: String) { vm.checkBarang(code); await { vm.state.selectedBarang != null }; vm.addItem() }
        add("A001")
        vm.saveTransaction()
        await { vm.state.historyPage?.items?.size == 1 && !vm.state.isProcessing }
        // totalBayar is expected to be 3000, the first return's amount, here and again after the
        // second return is deleted. The card amount, in contrast, follows the cart.
        assertEquals(3000.0, vm.state.totalBayar, 0.0)
        vm.toggleView()
        await { !vm.state.showList && vm.state.cartItems.isEmpty() }
        add("VMRED")
        add("8990001")
        // Purchase-return lines are numbered in nomor starting at 1.
        assertEquals(listOf(1, 2), vm.state.cartItems.map { it.nomor })
        vm.toggleCardPayment(true)
        // Non-cash is prefilled with the cart total: V001 at hpp 20000 plus 1 DUS at 12 × 3000 =
        // 36000 gives 56000. Unlike the sales return, the DUS is not priced at its own 55000.
        assertEquals(56000.0, vm.state.returHead.nonTunai!!, 0.0)
        vm.saveTransaction()
        await { vm.state.historyPage?.items?.size == 2 && !vm.state.isProcessing }
        assertEquals(listOf(56000.0, 0.0, 56000.0, 0.0), head("retur_beli_head").first { it[0] == 56000.0 })
        // Purchase returns lower stock: A001 loses 1 PCS from the first return and 12 PCS from the
        // DUS, and the variant drops from 10 to 9.
        assertEquals(100.0 - 1 - 12, stok("A001"), 0.0)
        assertEquals(9.0, varianStok(), 0.0)
        val lines = db.returBeliDao().selectDetails(vm.state.historyPage!!.items.first { it.nominal == 56000.0 }.noTrx)
        assertEquals(listOf(20000.0, 36000.0), lines.map { it.hpp })
        vm.deleteHistory(vm.state.historyPage!!.items.first { it.nominal == 56000.0 })
        await { vm.state.historyPage!!.items.any { it.isDeleted } && !vm.state.isProcessing }
        // Deleting the 56000 return restores its 12 PCS and 1 variant unit, while the first
        // return's 1 PCS stays out: 87 + 12 = 99.
        assertEquals(99.0, stok("A001"), 0.0)
        assertEquals(10.0, varianStok(), 0.0)
        assertEquals(3000.0, vm.state.totalBayar, 0.0)
    }
}
