/*
 * Drives PenjualanViewModel directly, with no screen, against a fresh database holding K1 Kopi at
 * 5000 and T1 Teh at 150000, with ten of each in stock. The view model works asynchronously, so
 * each action is followed by await, which polls the state until a condition holds or five seconds
 * pass. The scan and pay helpers replay what the screen does. scan sets the quantity and code,
 * then submits. pay sets the cash, then opens and confirms the pending save. Stock, sale heads,
 * void logs and the printer file are checked through the database or the repositories, not only
 * through state.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher

class PenjualanViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val db get() = DatabaseHelper.database
    /**
     * The settings file is shared by every view model in a test, and the printing test reads the
     * printer port back from a second SessionManager over the same file.
     */
    private lateinit var settings: java.io.File

    @Before fun openTempDb() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        settings = tmp.newFile("settings.properties")
        item("K1", "Kopi", 5000.0, 10.0)
        item("T1", "Teh", 150000.0, 10.0)
    }

    private fun item(kode: String, nama: String, harga: Double, stok: Double) {
        // The stock row added here is what stok sums, so each item starts at the given amount.
        db.barangDao().insert(BarangModel("id-$kode", kode, nama, "MN", "PCS", 1000.0, harga, 0.0, null, 1, 1, 1), 0)
        db.stockDao().addStok(kode, "TK", stok, 0)
    }
    /**
     * Sums every stock row of the item, so the result is its total across all of its rows.
     */
    private fun stok(kode: String) = db.stockDao().selectByKode(kode).sumOf { it.stok }
    private fun count(sql: String) = db.query(sql) { it.getInt(1) }.first()

    /**
     * Construction loads data in the background, and waiting for isLoading to clear keeps the
     * first actions from racing that load.
     */
    private fun vm() = PenjualanViewModel(RepositorySwitcher(), SessionManager(settings), ReceiptService()).also { v -> await { !v.state.isLoading } }
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms and throws IllegalStateException with the message timeout once the
        // deadline passes.
        while (!what()) { check(System.currentTimeMillis() < end) { "timeout" }; Thread.sleep(20) }
    }
    private fun PenjualanViewModel.scan(kode: String, qty: String = "1") {
        // The quantity sum is compared rather than the line count, because scanning an item
        // already in the cart merges into its line and leaves the count unchanged.
        val before = state.cartItems.sumOf { it.qty ?: 0.0 }
        onQtyInputChange(qty); onInputKodeBarcodeChange(kode); onBarangInputSubmit()
        await { state.cartItems.sumOf { it.qty ?: 0.0 } > before }
    }
    /** Pays in cash as the screen does (cash follows the total) and saves. */
    private fun PenjualanViewModel.pay(cash: Double = state.totalBayar) {
        // Cash defaults to totalBayar read at call time, which gives an exact payment with zero
        // change.
        onCashInputChange(cash.toString()); openPendingSaveConfirm(); confirmPendingSave()
    }

    @Test fun scanMergesSaveStoresSaleLowersStockAndShowsChange() {
        val vm = vm()
        val noTrx = vm.state.noTrx
        // 1 + 2 of K1 merge into one line of 3, and 3 × 5000 = 15000.
        vm.scan("K1"); vm.scan("K1", "2")
        assertEquals(1, vm.state.cartItems.size)
        assertEquals(15000.0, vm.state.totalBayar, 0.0)
        // 20000 - 15000 = 5000 change.
        vm.pay(20000.0)
        await { vm.state.showChangeModal }
        assertEquals(5000.0, vm.state.lastChange, 0.0)
        assertTrue(vm.state.cartItems.isEmpty())
        // After the save the cart clears and a new noTrx is issued for the next sale, while the
        // old noTrx still reads back its details.
        assertTrue(vm.state.noTrx != noTrx)
        // 10 - 3 = 7.
        assertEquals(7.0, stok("K1"), 0.0)
        val head = runBlocking { vm.jualRepository.getHistory("2000-01-01", "2999-01-01", "", false) }.single()
        // tunai holds 15000, the amount applied to the sale, not the 20000 handed over.
        assertEquals(15000.0, head.tunai, 0.0)
        assertEquals(3.0, runBlocking { vm.jualRepository.getDetails(noTrx) }.single().qty!!, 0.0)
    }

    @Test fun unitBarcodeAddsALineOfThatUnitAtItsPrice() {
        // Gives K1 a DUS unit with konversi 12, a price of 45000 and a barcode of its own.
        db.barangMultiPriceDao().upsert(BarangMultiPriceModel("m1", "DUS", "K1", 12.0, 45000.0, 45000.0, "8990002012"))
        val vm = vm()
        vm.scan("8990002012")
        val line = vm.state.cartItems.single()
        // qty carries the 12 from konversi, while subTotal is the single DUS price of 45000.
        assertEquals(listOf("DUS", 12.0, 12.0, 45000.0), listOf(line.satuan, line.konversi, line.qty, line.subTotal))
        assertEquals(45000.0, vm.state.totalBayar, 0.0)
    }

    @Test fun changingALinesVariantTakesThatVariantsPrice() {
        item("B3", "Kaos", 35000.0, 10.0)
        // v1 has a null price and must sell at the item's 35000, while v2 carries its own 36000.
        db.barangVarianDao().upsert(BarangVarianEntity("v1", "B3", "Warna", "Biru", "Ukuran", "M", "777002", null, 5.0))
        db.barangVarianDao().upsert(BarangVarianEntity("v2", "B3", "Warna", "Merah", "Ukuran", "L", "777001", 36000.0, 5.0))
        val vm = vm()
        // Scanning a variant's barcode adds the item with that variant chosen.
        vm.scan("777002")
        fun pick(id: String, label: String) {
            // Each pick goes through the edit dialog and waits for it to open before choosing the
            // variant and saving.
            vm.openEditItem(vm.state.cartItems[0], 0)
            await { vm.state.isEditItemVisible }
            vm.onEditVarianChange(id, label); vm.saveEditItem()
        }
        pick("v2", "Merah / L")
        // the variant's own price is the line's list price too, so no override is logged
        assertEquals(listOf("Kaos (Merah / L)", 36000.0, 36000.0), vm.state.cartItems[0].let { listOf(it.namaBarang, it.subTotal, it.hargaAsli) })
        pick("v1", "Biru / M")
        // Back on v1, the null price falls back to the item's 35000.
        assertEquals(35000.0, vm.state.cartItems[0].subTotal!!, 0.0)
    }

    @Test fun customerOfATypeBuysAtTheTypesPrice() {
        val customers = snr.keikopos.shared.repository.CustomerRepository()
        val grosir = runBlocking { customers.addCustomerType("Grosir") }
        // Sets a price of 3500 for K1 under the Grosir type.
        db.barangHargaCustomerDao().upsert(BarangHargaCustomerEntity("K1", grosir.id, 3500.0, 0), 0)
        // The customer is created plain and then updated with the type, so the price can only come
        // through the type link.
        runBlocking { customers.updateCustomer(customers.addCustomer(CustomerModel(kode = "C01", nama = "Budi")).copy(customerTypeId = grosir.id)) }
        val vm = vm()
        // The lookup is asynchronous, so the scan waits until customerKode is set.
        vm.findCustomerById("C01")
        await { vm.state.customerKode == "C01" }
        vm.scan("K1")
        // 3500 from the type rather than the item's 5000.
        assertEquals(3500.0, vm.state.cartItems.single().harga!!, 0.0)
    }

    @Test fun unknownCodeWarnsAndOpensTheItemSearch() {
        val vm = vm()
        // Submits directly instead of through scan, because scan would wait for a cart change that
        // never comes.
        vm.onInputKodeBarcodeChange("NOPE"); vm.onBarangInputSubmit()
        await { vm.state.isFindBarangVisible }
        assertTrue(vm.state.toastMessage!!.contains("tidak ditemukan"))
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test fun totalsTakeItemAndEndDiscountsOnceAndAddPpnOnTheTaxBase() {
        val lines = listOf(
            JualDetailModel(qty = 2.0, harga = 50000.0, subTotal = 100000.0, subDiscount = 10000.0, bkp = 1),
            JualDetailModel(qty = 1.0, harga = 20000.0, subTotal = 20000.0, subDiscount = 0.0, bkp = 0)
        )
        val st = PenjualanState(cartItems = lines, discAkhirInput = "5000", ppnRate = 11.0, cashInput = "120000")
        // 100000 - 10000 + 20000 - 5000 = 105000.
        assertEquals(105000.0, st.grandTotal, 0.0)
        // dpp is the net of the bkp = 1 lines only, 100000 - 10000 = 90000, and the end discount
        // is not taken from it.
        assertEquals(90000.0, st.dpp, 0.0)
        // 11% of 90000 = 9900.
        assertEquals(9900.0, st.ppnAmount, 0.001)
        // 105000 + 9900 = 114900.
        assertEquals(114900.0, st.totalBayar, 0.001)
        // 120000 - 114900 = 5100.
        assertEquals(5100.0, st.kembali, 0.001)
    }

    @Test fun editLineChangesQtyAndDiscount() {
        val vm = vm()
        vm.scan("K1")
        vm.openEditItem(vm.state.cartItems[0], 0)
        await { vm.state.isEditItemVisible }
        // 4 × 5000 = 20000, less the 2000 line discount.
        vm.onEditQtyChange("4"); vm.onEditDiscountChange("2000"); vm.saveEditItem()
        assertEquals(18000.0, vm.state.totalBayar, 0.0)
        // 4 + 1 - 1 - 1 = 3.
        vm.incrementQty(0); vm.decrementQty(0); vm.decrementQty(0)
        assertEquals(3.0, vm.state.cartItems[0].qty!!, 0.0)
    }

    @Test fun underpaidSaleAnsweredNoIsStoredAsReceivable() {
        val vm = vm()
        // A customer with code 000, named UMUM, is picked explicitly.
        vm.addSelectedCustomer(snr.keikopos.models.CustomerModel("000", "000", "UMUM"))
        vm.scan("K1", "2")
        // 4000 against a total of 2 × 5000 = 10000 raises the underpaid prompt instead of saving.
        vm.pay(4000.0)
        assertTrue(vm.state.showUnderpaidConfirmation)
        // Answering no stores the shortfall as piutang, 10000 - 4000 = 6000, with tunai set to the
        // 4000 paid.
        vm.handleUnderpaidNo()
        await { vm.state.showChangeModal }
        val head = runBlocking { vm.jualRepository.getHistory("2000-01-01", "2999-01-01", "", false) }.single()
        assertEquals(6000.0, head.piutang, 0.0)
        assertEquals(4000.0, head.tunai, 0.0)
    }

    @Test fun holdAndResume() {
        val vm = vm()
        // The customer is added through the repository first, so it exists when the held sale is
        // read back.
        vm.addSelectedCustomer(runBlocking { vm.customerRepository.addCustomer(CustomerModel(kode = "C01", nama = "Budi")) })
        vm.scan("K1")
        val noTrx = vm.state.noTrx
        // Holding clears the cart but keeps the noTrx for the resumed sale.
        vm.savePendingTransaction()
        await { vm.state.pendingList.size == 1 }
        assertTrue(vm.state.cartItems.isEmpty())
        // Resuming brings back the same noTrx and customer, then drops the entry from the pending
        // list.
        vm.applyPending(vm.state.pendingList.single())
        await { vm.state.cartItems.size == 1 }
        assertEquals(noTrx, vm.state.noTrx)
        assertEquals("Budi", vm.state.selectedCustomer?.nama) // the header's customer
        await { vm.state.pendingList.isEmpty() }
        // Holding a sale leaves stock alone, so K1 is still 10.
        assertEquals(10.0, stok("K1"), 0.0)
    }

    @Test fun historyDeleteGivesStockBackAndUndeleteTakesItAgain() {
        val vm = vm()
        // pay with no argument pays exactly, 3 × 5000 = 15000.
        vm.scan("K1", "3"); vm.pay()
        await { vm.state.showChangeModal }
        vm.toggleHistory()
        await { vm.state.historyList.size == 1 }
        val sale = vm.state.historyList.single()
        // Deleting a sold transaction puts its 3 back, 7 to 10, and keeps it in history flagged
        // with isDeleted = 1.
        vm.deleteHistory(sale)
        await { vm.state.historyList.singleOrNull()?.isDeleted == 1 }
        assertEquals(10.0, stok("K1"), 0.0)
        // Restoring takes the 3 out again.
        vm.restoreHistory(vm.state.historyList.single())
        await { vm.state.historyList.singleOrNull()?.isDeleted == 0 }
        assertEquals(7.0, stok("K1"), 0.0)
        // After loading, the history panel must be closed by the callback.
        vm.loadDraftTransaction(sale.noTrx) { vm.toggleHistory() } // the screens close the history this way
        await { vm.state.cartItems.isNotEmpty() }
        assertFalse(vm.state.showHistory)
        // Saving the reloaded sale replaces it, so stock stays at 7 instead of dropping to 4.
        vm.pay()
        await { vm.state.cartItems.isEmpty() }
        assertEquals(7.0, stok("K1"), 0.0)
    }

    @Test fun voidNeedsAReasonOfThreeCharactersAndIsLogged() {
        val vm = vm()
        vm.scan("K1")
        // confirmCancel(true) followed by showVoidReason opens the reason dialog.
        vm.confirmCancel(true); vm.showVoidReason()
        // Two characters are refused: the dialog stays open and no void_log row is written.
        vm.onVoidReasonChange("ab"); vm.confirmVoidTransaction()
        assertTrue(vm.state.showVoidReasonDialog)
        assertEquals(0, count("SELECT COUNT(*) FROM void_log"))
        vm.onVoidReasonChange("salah input"); vm.confirmVoidTransaction()
        // A valid reason empties the cart and sets leaveAfterVoid.
        await { vm.state.cartItems.isEmpty() }
        assertTrue(vm.state.leaveAfterVoid)
        // There is one detail row for the one cart line, and stock stays at 10 because the sale
        // was never saved.
        assertEquals(1, count("SELECT COUNT(*) FROM void_log_detail"))
        assertEquals(10.0, stok("K1"), 0.0)
    }

    @Test fun voidAboveTheLimitNeedsTheSupervisorPin() {
        val vm = vm()
        // 2 × 150000 = 300000 is enough to require the supervisor PIN, while the single K1 line of
        // 5000 in the previous test is not.
        vm.scan("T1", "2")
        vm.showVoidReason(); vm.onVoidReasonChange("batal beli"); vm.confirmVoidTransaction()
        assertTrue(vm.state.showSupervisorPinDialog)
        vm.onSupervisorPinChange("999"); vm.onSupervisorPinConfirm()
        // A wrong PIN sets supervisorPinError and writes no void_log row.
        await { vm.state.supervisorPinError != null }
        assertEquals(0, count("SELECT COUNT(*) FROM void_log"))
        vm.onSupervisorPinChange("1234"); vm.onSupervisorPinConfirm() // the seeded administrator's password, digits as the PIN field takes
        // The void_log row names admin as the supervisor.
        await { count("SELECT COUNT(*) FROM void_log WHERE supervisor = 'admin'") == 1 }
    }

    @Test fun userWithoutEditingNeedsAnotherUsersPasswordToLoadASaleBack() {
        // Removes Editing from every level, so the session user cannot load a sale back on their
        // own.
        db.update("UPDATE hak_akses SET permissions = 'Penjualan'")
        // Only SPV gets Editing, and the spv user added next is its only member.
        db.update("INSERT INTO hak_akses(level, permissions) VALUES ('SPV', 'Editing')")
        db.update("INSERT INTO users(id, userId, userName, password, level, rowVersion, isDeleted, isSynced) VALUES ('s', 'spv', 'Spv', 'rahasia', 'SPV', 0, 0, 0)")
        val vm = vm()
        vm.scan("K1"); vm.pay()
        await { vm.state.cartItems.isEmpty() && !vm.state.isSaving }
        vm.toggleHistory(); await { vm.state.historyList.size == 1 }
        // Loading the first history entry for editing opens the authorisation dialog instead of
        // the sale.
        vm.loadDraftTransactionEdit(0, false) {}
        await { vm.state.authState.isOpen }
        vm.onAuthUserSelected(vm.state.authState.authUsers.single())
        // The listed user carries an empty password, so the list does not expose the stored one.
        assertEquals("", vm.state.authState.authUsers.single().password)
        // A wrong password sets authError.
        vm.onAuthPasswordChange("salah"); vm.confirmAuth()
        await { vm.state.authState.authError != null }
        vm.onAuthPasswordChange("rahasia"); vm.confirmAuth()
        // The right password loads the sale's single line and closes the dialog.
        await { vm.state.cartItems.size == 1 }
        assertFalse(vm.state.authState.isOpen)
    }

    @Test fun printWritesTheReceiptToThePrinterPort() {
        val vm = vm()
        vm.scan("K1", "2"); vm.pay(20000.0)
        await { vm.state.showChangeModal }
        vm.printInvoice()
        // printInvoice writes to the path stored as the receipt printer port, which a second
        // SessionManager over the same settings file reads back.
        val port = java.io.File(SessionManager(settings).getReceiptPrinterPort())
        // Waits until the file is written and contains the Kembali line.
        await { port.isFile && port.readText().contains("Kembali") }
        val text = port.readText()
        // Kopi, the 2 × 5000 = 10.000 total and the 20.000 cash must all appear.
        assertTrue(text.contains("Kopi") && text.contains("10.000") && text.contains("20.000"))
    }
}
