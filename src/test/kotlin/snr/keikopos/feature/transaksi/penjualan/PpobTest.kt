/*
 * Runs PPOB through PenjualanViewModel against a local PpobServer started on a free port before
 * each test and stopped after it. The tests cover balance checks, prepaid lists chosen by number
 * prefix, a purchase polled to its final status, a status lookup by refId, postpaid inquiry and
 * payment, and the short-number check. A successful purchase or bill payment must add a cart line
 * and lower the balance by the same amount. The await helper allows eight seconds.
 */
package snr.keikopos.feature.transaksi.penjualan

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.RepositorySwitcher
import stubs.PpobServer

/** PPOB through the view model against the provider's stand-in, run here on a free port. */
class PpobTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: HttpServer

    @Before fun start() {
        DatabaseHelper.open(tmp.newFile("t.db"))
        server = startPpobStandIn()
    }
    @After fun stop() = stopPpobStandIn(server)

    /**
     * Each view model gets its own settings file and waits for the initial load before it is used.
     */
    private fun vm() = PenjualanViewModel(RepositorySwitcher(), SessionManager(tmp.newFile("s.properties")), ReceiptService())
        .also { v -> await { !v.state.isLoading } }
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!what()) { check(System.currentTimeMillis() < end) { "timeout" }; Thread.sleep(20) }
    }

    @Test fun prepaidIsListedByPrefixBoughtAddedAndPolledToSuccessLoweringTheBalance() {
        val vm = vm()
        vm.checkMopulSaldo()
        await { vm.state.iakBalance == 1_000_000.0 }
        // Spaces are removed, as the later tujuan of 085712345678 shows, and the prefix 0857
        // limits the list to INDOSAT.
        vm.onNoHpChange("0857 1234 5678")
        vm.openPrepaidList()
        await { vm.state.prepaidList.isNotEmpty() }
        assertTrue(vm.state.prepaidList.all { it.operator == "INDOSAT" })
        val item = vm.state.prepaidList.first { it.nama == "Indosat 10.000" }
        // Selecting buys at once, and the state is polled until SUKSES with a non-blank serial
        // number.
        vm.selectPrepaidItem(item)
        await { vm.state.status == "SUKSES" }
        assertTrue(vm.state.sn.isNotBlank())
        assertEquals("085712345678", vm.state.tujuan)
        assertEquals(item.harga, vm.state.cartItems.single().subTotal!!, 0.0)
        // The balance drops by exactly the item's harga, which is also the cart line's subTotal.
        assertEquals(1_000_000.0 - item.harga, vm.state.iakBalance, 0.0)
        await { vm.mopulStatusJobs.isEmpty() } // the poll ends after it has shown the final status
    }

    @Test fun statusOfATransactionIsCheckedByItsRefId() {
        val vm = vm()
        // Buys through the repository directly, so the view model learns only the refId entered
        // next.
        val refId = kotlinx.coroutines.runBlocking { vm.mopulPrepaidRepository.topUp("R1", "081212345678", "TSEL5") }.refId
        vm.onMopulRefIdChange(refId)
        // Waits one second before the status check is opened.
        Thread.sleep(1_000)
        vm.openMopulStatusCheck()
        await { vm.state.status == "SUKSES" }
        assertEquals("081212345678", vm.state.tujuan)
    }

    @Test fun postpaidBillIsInquiredPaidAddedToTheSaleAndThenRefusedAsPaid() {
        val vm = vm()
        // Pascabayar is selected first so the postpaid list is used, and PLNPOSTPAID is picked
        // from that list.
        vm.onServiceSelect("Pascabayar"); vm.onNoHpChange("532100112233")
        vm.openPostpaidList()
        await { vm.state.postpaidList.isNotEmpty() }
        vm.onPostpaidSelected(vm.state.postpaidList.first { it.kode == "PLNPOSTPAID" })
        vm.checkPostpaidStatus()
        // The inquiry fills trId on the selected item.
        await { vm.state.selectedPostpaidItem!!.trId.isNotEmpty() }
        val bill = vm.state.selectedPostpaidItem!!
        assertTrue(bill.nominal > 0)
        vm.payPostpaid()
        await { vm.state.cartItems.isNotEmpty() }
        // The cart line and the balance both use nominal plus admin.
        assertEquals(bill.nominal + bill.admin, vm.state.cartItems.single().subTotal!!, 0.0)
        assertEquals(1_000_000.0 - bill.nominal - bill.admin, vm.state.iakBalance, 0.0)
        // Inquiring the same bill again reports it as already paid.
        vm.checkPostpaidStatus()
        await { vm.state.toastMessage?.contains("sudah lunas") == true }
    }

    @Test fun tooShortNumberIsRefusedBeforeAskingTheProvider() {
        val vm = vm()
        vm.onNoHpChange("0812345")
        // The assertions run without waiting, so the toast is set and the list stays closed before
        // the provider is asked.
        vm.openPrepaidList()
        assertEquals("Nomor HP minimal 10 digit", vm.state.toastMessage)
        assertTrue(!vm.state.isPrepaidListVisible)
    }

    @Test fun operatorComesFromTheFourDigitPrefix() {
        val vm = vm()
        // Spaces and a +62 code are normalised to a leading 0, then the first four digits pick the
        // operator; 0800 matches none and gives null.
        assertEquals("TELKOMSEL", vm.detectOperator("081234567890"))
        assertEquals("XL", vm.detectOperator("+62 878 1234 5678"))
        assertEquals("THREE", vm.detectOperator("0895123456789"))
        assertEquals("AXIS", vm.detectOperator("0838123456789"))
        assertNull(vm.detectOperator("0800123456789"))
    }
}

/** Starts the provider's stand-in on a free port and points the session's PPOB settings at it. */
internal fun startPpobStandIn(): HttpServer = PpobServer("k9").start(0).also { s ->
    SessionManager.getInstance().apply { setIakApiKey("k9"); setPpobBaseUrl("http://127.0.0.1:${s.address.port}/") }
}

/** Stops [server] and puts the session's PPOB settings back. */
internal fun stopPpobStandIn(server: HttpServer) {
    // stop(0) shuts the server down without a grace delay.
    server.stop(0)
    // Resets the key to empty and the base URL to its fixed local address, so later tests start
    // from the same settings.
    SessionManager.getInstance().apply { setIakApiKey(""); setPpobBaseUrl("http://127.0.0.1:8788/") }
}
