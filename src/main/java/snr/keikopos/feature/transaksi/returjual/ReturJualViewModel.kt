/*
 * Runs the sales-return screen. It keeps one immutable ReturJualState snapshot in Compose state
 * and replaces it through copy on every change, and it runs background work on a
 * single-parallelism coroutine scope. An item is looked up by code or barcode in checkBarang,
 * added to the cart by addItem, and the cash and non-cash split is recomputed from
 * state.grandTotal; saveTransaction then writes the header and lines through returJualRepository
 * and switches to the history list, which is read from localReturJualRepository. Deleting or
 * restoring history entries goes through checkAuthorization. That method either runs the action at
 * once or keeps it in pendingAuthAction until confirmAuth verifies another user's password.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.ReturJualRepository
import snr.keikopos.shared.repository.UserRepository
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    /**
     * Limited to one thread at a time, so coroutines launched here never run in parallel with each
     * other, though they can interleave at suspension points; public setters called from the UI
     * write state directly, outside this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // Resolved on every access so the active repository set is always used
    private val localReturJualRepository: ReturJualRepository
        get() = repositorySwitcher.localReturJualRepository
    private val returJualRepository: ReturJualRepository
        get() = repositorySwitcher.returJualRepository
    private val lokasiRepository: LokasiRepository
        get() = repositorySwitcher.lokasiRepository
    private val barangRepository: BarangRepository
        get() = repositorySwitcher.barangRepository
    private val userRepository: UserRepository
        get() = repositorySwitcher.userRepository
    private val hakAksesRepository: HakAksesRepository
        get() = repositorySwitcher.hakAksesRepository
    private val customerRepository: CustomerRepository
        get() = repositorySwitcher.customerRepository

    /**
     * Each entry has the form "kodeAkun - nama", filled by loadBankList; onBankChange relies on
     * the " - " separator to split the code back out.
     */
    var availableBanks: List<String> by mutableStateOf(emptyList())
        private set

    /**
     * Only one action can wait for authorisation; a second checkAuthorization call before
     * confirming replaces the first. It is cleared by closeAuth or by a successful confirmAuth.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * Every update builds a new copy, so Compose sees a changed value; totals such as grandTotal
     * and totalBayar are read from this snapshot.
     */
    var state: ReturJualState by mutableStateOf(ReturJualState())
        private set

    /**
     * Each of these calls only launches a coroutine and returns, so the constructor never waits
     * for data and the screen starts with default state.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadBankList() {
        scope.launch {
            try {
                // Banks are found in three steps: groups with categoryId 1, headers in those
                // groups whose name contains "BANK" in any case, then the accounts under those
                // headers. For example, group 5 with category 1, header "Kas Bank" in group 5, and
                // account 1101 "Rekening A" under it give the entry "1101 - Rekening A".
                val coARepo = repositorySwitcher.coARepository
                // Account groups with category 1
                val allGroups = coARepo.allGroups.first()
                val bankGroupIds = allGroups.filter { 
                    it.categoryId == 1 
                }.map { it.id }.toSet()
                
                // Get Headers in those groups with 'BANK' in their name
                val allHeaders = coARepo.allHeaders.first()
                val bankHeaderIds = allHeaders.filter { 
                    bankGroupIds.contains(it.groupId) && it.nama.contains("BANK", ignoreCase = true)
                }.map { it.id }.toSet()
                
                // Get Akun in those headers
                val allAkun = coARepo.allAkun.first()
                availableBanks = allAkun.filter { 
                    bankHeaderIds.contains(it.headerId) 
                }.map { "${it.kodeAkun} - ${it.nama}" }
            } catch (e: Exception) {
                // On any failure the list keeps its previous value, which is empty at start, and
                // the error is only printed.
                println("Error loading banks: ${e.message}")
            }
        }
    }

    private fun loadInitialData() {
        scope.launch {
            loadCustomers()
            loadLokasi()
            loadPpnRate()
        }
    }

    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // The rate is used only when pkp equals 1; a missing company, any other pkp value or a
            // null ppnVal all give 0.0. For example, pkp 1 with ppnVal 11.0 stores 11.0.
            val ppn = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = ppn)
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
        }
    }

    /**
     * Reads the search term, page and date filter from state and asks for that page, 15 rows at a
     * time, within the resolved date range. isLoading is cleared on both success and failure, and
     * only failures raise a toast.
     */
    suspend fun loadHistory() {
        state = state.copy(isLoading = true)
        try {
            val tz = TimeZone.currentSystemDefault()
            val now = Clock.System.now().toLocalDateTime(tz).date
            
            var filterFrom = now.toString()
            var filterTo = "$now 23:59:59"
            
            val filter = mapLabelToDateFilter(state.historyDateFilter)
            val dateRange = resolveDateRange(filter, now, state.historyStartDate, state.historyEndDate)
            filterFrom = dateRange.from
            filterTo = dateRange.to

            val result = localReturJualRepository.getPagedHistory(
                filter = state.searchTerm,
                page = state.currentPage,
                pageSize = 15,
                fromDate = filterFrom,
                toDate = filterTo
            )
            // The page is published before the total is computed, so the UI briefly shows the new
            // rows with the previous historyTotal.
            state = state.copy(
                isLoading = false,
                historyResult = result
            )
            // Total of the returns that are not deleted
            val total = result?.items?.filter { !it.isDeleted }?.sumOf { it.nominal ?: 0.0 } ?: 0.0
            state = state.copy(historyTotal = total)
        } catch (e: Exception) {
            state = state.copy(
                isLoading = false,
                toastMessage = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
    private suspend fun loadCustomers() {
        try {
            // Takes only the first emission of the flow, so later customer changes are not picked
            // up until this runs again.
            val customers = customerRepository.getCustomerFlow().first()
            state = state.copy(listCustomer = customers)
        } catch (e: Exception) {
            println("Error load customers: ${e.message}")
        }
    }

    private suspend fun loadLokasi() {
        try {
            val locations = lokasiRepository.getLokasiList()
            // An empty result leaves the current list and selection untouched; otherwise the first
            // location becomes the selected one.
            if (locations.isNotEmpty()) {
                state = state.copy(
                    listLokasi = locations,
                    selectedLokasi = locations.firstOrNull()?.kode ?: "TK"
                )
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
        }
    }

    /**
     * Leaving the entry view reloads history, and coming back from the list always starts a fresh
     * transaction, which discards any cart left behind.
     */
    fun toggleView() {
        state = state.copy(
            showList = !state.showList
        )
        if (state.showList) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    fun newTransaction() {
        scope.launch {
            // The id is a random UUID, and noTrx comes from IdGenerator for the return-sale type;
            // the default customer "000"/"RESERVED" matches the name onCustomerChange falls back
            // to.
            val nextId = UUID.randomUUID().toString()
            val nextNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PENJUALAN)
            val userId = sessionManager.getUserId()

            state = state.copy(
                returHead = ReturJualHeadModel(id = nextId, noTrx = nextNo, kodeCustomer = "000", namaCustomer = "RESERVED", nominal = 0.0, tunai = 0.0, nonTunai = 0.0, userId = userId),
                cartItems = emptyList(),
                cardPaymentEnabled = false,
                // Reset Input
                inputKodeBrg = "",
                inputQty = 1.0,
                inputHarga = 0.0,
                selectedBarang = null
            )
            // Runs inside the coroutine, after the reset, so the barcode field gets focus only
            // once the blank head is in place.
            updateFocusTarget(ReturJualState.FocusTarget.Barcode)
        }
    }

    // --- SEARCH & FILTER LOGIC ---
    fun onSearchTermChange(value: String) {
        // Only stores the term; history is not reloaded until loadHistory runs again.
        state = state.copy(searchTerm = value)
    }

    fun onDateFilterChange(filter: String) {
        // Any filter change jumps back to page 1 and reloads.
        state = state.copy(
            historyDateFilter = filter,
            currentPage = 1
        )
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(
            historyStartDate = date,
            currentPage = 1
        )
        // The start and end dates are stored for any filter, but a reload happens only while the
        // filter is "Custom".
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(
            historyEndDate = date,
            currentPage = 1
        )
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    // --- CART & ITEM LOGIC ---
    
    fun onKodeInputChange(value: String) {
        state = state.copy(inputKodeBrg = value)
    }

    fun checkBarang(kode: String? = null) {
        // An explicit code, such as one chosen in FindBarang, takes precedence over what was
        // typed.
        val inputKode = kode ?: state.inputKodeBrg
        // A blank code does no lookup and opens the search dialog instead.
        if (inputKode.isBlank()) {
            // Nothing to look up: open FindBarang
            openFindBarang()
            return 
        }

        scope.launch {
            try {
                // 1. Try to find item by code
                var barang = barangRepository.getVBarangByKodeAndLokasi(inputKode, state.selectedLokasi)
                
                // 2. If not found by code, check multi-price barcodes
                var satuanTarget = ""
                // Second attempt: a multi-price barcode names both the item code and a unit, and
                // that unit becomes the preselected one.
                if (barang == null) {
                    val multiPriceByBarcode = barangRepository.getMultiPriceByBarcode(inputKode).firstOrNull()
                    if (multiPriceByBarcode != null) {
                        barang = multiPriceByBarcode.kode?.let {
                            barangRepository.getVBarangByKodeAndLokasi(it, state.selectedLokasi)
                        }
                        satuanTarget = multiPriceByBarcode.satuan ?: ""
                    }
                }

                // 3. Check variant barcode (BarangVarian)
                var matchedVarian: BarangVarianEntity? = null
                if (barang == null) {
                    // Third attempt: a variant barcode. DAO errors count as no match, so the
                    // lookup falls through to "not found".
                    matchedVarian = try {
                        DatabaseHelper.database.barangVarianDao().selectByBarcode(inputKode)
                    } catch (e: Exception) { null }
                    if (matchedVarian != null) {
                        barang = matchedVarian.kodeBarang?.let {
                            barangRepository.getVBarangByKodeAndLokasi(it, state.selectedLokasi)
                        }
                    }
                }

                if (barang != null) {
                    val multiPrices = barangRepository.getMultiPriceByBarang(barang.kode)
                    
                    // With no unit from a barcode, the item's base unit is used, so the branch
                    // below is skipped.
                    if (satuanTarget.isBlank()) satuanTarget = barang.satuan ?: ""
                    
                    var finalKonversi = 1.0
                    var finalHarga = barang.harga ?: 0.0
                    
                    // For a non-base unit, the conversion and price come from the multi-price row.
                    // For example, base PCS at 2000 and a DUS row with qty 12 and no price give
                    // konversi 12 and harga 24000; a DUS price of 22000 would be used as is.
                    if (satuanTarget != barang.satuan) {
                        val mp = multiPrices.find { it.satuan == satuanTarget }
                        if (mp != null) {
                            finalKonversi = mp.qty ?: 1.0
                            finalHarga = mp.harga ?: ((barang.harga ?: 0.0) * finalKonversi)
                        }
                    }

                    val varianList = try {
                        DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode)
                    } catch (e: Exception) { emptyList() }
                    
                    // The picker opens only when the item has variants and none was already fixed
                    // by a variant barcode; focus stays on the barcode field while it is open.
                    val shouldShowVarianPicker = varianList.isNotEmpty() && matchedVarian == null

                    state = state.copy(
                        inputKodeBrg = barang.kode,
                        inputQty = 1.0,
                        inputHarga = finalHarga,
                        selectedBarang = barang,
                        listMultiPrice = multiPrices,
                        konversi = finalKonversi,
                        satuan2 = satuanTarget,
                        focusTarget = if (shouldShowVarianPicker) ReturJualState.FocusTarget.Barcode 
                                      else if (multiPrices.isNotEmpty()) ReturJualState.FocusTarget.Satuan
                                      else ReturJualState.FocusTarget.Qty,
                        // Varian picker state
                        showVarianPicker = shouldShowVarianPicker,
                        varianList = if (varianList.isNotEmpty()) varianList else emptyList(),
                        selectedVarianId = matchedVarian?.id,
                        selectedVarianLabel = matchedVarian?.let { v ->
                            "${v.nilai1 ?: ""}${if (v.nilai2 != null) " / ${v.nilai2}" else ""}"
                        } ?: ""
                    )
                } else {
                    // Barang not found -> warn and open FindBarang
                    state = state.copy(toastMessage = "Barang tidak ditemukan", toastLevel = ToastLevel.Warning)
                    // The warning toast and the search dialog are both set, so the user can search
                    // right after a miss.
                    openFindBarang()
                }
            } catch (e: Exception) {
                // Errors from the repository calls end in a danger toast; the input fields keep
                // whatever they held.
                state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }
    
    fun onBarangSelected(barang: v_BarangModel) {
        // Closes the dialog first, then runs the same lookup chain with the chosen code, so
        // variant and unit handling stay identical.
        state = state.copy(showFindBarang = false)
        checkBarang(barang.kode)
    }
    
    fun selectVarian(varian: BarangVarianEntity) {
        state = state.copy(
            showVarianPicker = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = "${varian.nilai1 ?: ""}${if (varian.nilai2 != null) " / ${varian.nilai2}" else ""}",
            focusTarget = if (state.listMultiPrice.isNotEmpty()) ReturJualState.FocusTarget.Satuan else ReturJualState.FocusTarget.Qty
        )
    }
    
    fun dismissVarian() {
        // Clears the variant list too, so the item is added without a variant unless it is looked
        // up again.
        state = state.copy(
            showVarianPicker = false,
            varianList = emptyList(),
            selectedVarianId = null,
            selectedVarianLabel = ""
        )
    }

    fun openFindBarang() {
        state = state.copy(showFindBarang = true)
    }

    fun closeFindBarang() {
        state = state.copy(showFindBarang = false)
    }

    fun onSatuanChange(satuan: String) {
        // Does nothing without a selected item.
        val barang = state.selectedBarang ?: return
        // Picking the base unit resets konversi to 1 and restores the base price.
        if (satuan == barang.satuan) {
            state = state.copy(
                satuan2 = satuan,
                konversi = 1.0,
                inputHarga = barang.harga ?: 0.0
            )
            return
        }
        val mp = state.listMultiPrice.find { it.satuan == satuan }
        // A unit with no multi-price row is ignored and changes nothing; otherwise the price falls
        // back to the base price times qty when the row has none.
        if (mp != null) {
            val konv = mp.qty ?: 1.0
            state = state.copy(
                satuan2 = satuan,
                konversi = konv,
                inputHarga = mp.harga ?: ((barang.harga ?: 0.0) * konv)
            )
        }
    }

    fun onQtyChange(value: Double) {
        state = state.copy(inputQty = value)
    }

    fun onHargaChange(value: Double) {
        state = state.copy(inputHarga = value)
    }

    fun onCustomerChange(kode: String) {
        val cust = state.listCustomer.find { it.kode == kode }
        // An unknown code is still stored, with the name "RESERVED".
        state = state.copy(returHead = state.returHead.copy(kodeCustomer = kode, namaCustomer = cust?.nama ?: "RESERVED"))
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun addItem() {
        // Does nothing unless checkBarang has selected an item.
        val barang = state.selectedBarang ?: return

        // Merge with an existing line of the same item, unit and variant
        val existingIndex = state.cartItems.indexOfFirst { 
            // Lines merge only when item, unit and variant all match, so the same item in another
            // unit or variant gets its own line.
            it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 && it.varianId == state.selectedVarianId 
        }

        val now = DateTimeUtils.getCurrentDateTimeString()
        val trxNo = state.returHead.noTrx

        val updatedItems = if (existingIndex != -1) {
            val existing = state.cartItems[existingIndex]
            // Quantities are kept in base units. For example, an existing 24 plus 1 DUS with
            // konversi 12 gives 36, and subTotal becomes 36 × the line's stored harga; the newly
            // entered price is not used for a merged line.
            val newQty = (existing.qty ?: 0.0) + (state.inputQty * state.konversi)
            val updatedItem = existing.copy(
                qty = newQty,
                subTotal = newQty * (existing.harga ?: 0.0),
                hpp = newQty * (barang.hpp ?: 0.0)
            )
            state.cartItems.toMutableList().apply { set(existingIndex, updatedItem) }
        } else {
            // For a new line, qty and harga are converted to base units, while subTotal uses the
            // entered unit price. For example, 2 DUS at 24000 with konversi 12 give qty 24, harga
            // 2000 and subTotal 48000, and hpp is item hpp × 24.
            val newItem = ReturJualModel(
                id = UUID.randomUUID().toString(),
                noTrx = trxNo,
                tanggal = now,
                urutan = state.cartItems.size + 1,
                kodeBarang = barang.kode,
                namaBarang = if (state.selectedVarianLabel.isNotBlank()) "${barang.nama} (${state.selectedVarianLabel})" else barang.nama,
                qty = state.inputQty * state.konversi,
                satuan = barang.satuan,
                harga = state.inputHarga / state.konversi,
                subTotal = state.inputHarga * state.inputQty,
                kodeLokasi = state.selectedLokasi,
                varianId = state.selectedVarianId,
                hpp = (barang.hpp ?: 0.0) * state.inputQty * state.konversi,
                bkp = barang.bkp,
                satuan2 = state.satuan2,
                fkonversi = state.konversi
            )
            state.cartItems + newItem
        }

        state = state.copy(
            cartItems = updatedItems
        )
        // The input is cleared before the payment split is recomputed against the new grandTotal.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    private fun resetInput() {
        state = state.copy(
            inputKodeBrg = "",
            inputQty = 1.0,
            inputHarga = 0.0,
            selectedBarang = null,
            listMultiPrice = emptyList()
        )
    }

    // --- PAYMENT LOGIC ---
    
    fun onNonTunaiChange(value: Double) {
        val grandTotal = state.grandTotal
        // Keeps nonTunai within 0..grandTotal and makes tunai the rest. For example, with a total
        // of 100000, an input of 120000 gives nonTunai 100000 and tunai 0, and 30000 gives tunai
        // 70000.
        val clamped = when {
            value.isNaN() -> 0.0
            value < 0 -> 0.0
            value > grandTotal -> grandTotal
            else -> value
        }
        val tunai = grandTotal - clamped
        state = state.copy(
            returHead = state.returHead.copy(
                nominal = grandTotal,
                nonTunai = clamped,
                tunai = tunai
            )
        )
    }

    /**
     * Applies the same clamp to the existing non-cash amount after the total changes. For example,
     * nonTunai 50000 with a new total of 40000 becomes 40000, and tunai becomes 0.
     */
    private fun refreshPaymentFields() {
        val total = state.grandTotal
        val rawNon = state.returHead.nonTunai ?: 0.0
        val clamped = when {
            rawNon < 0 -> 0.0
            rawNon > total -> total
            else -> rawNon
        }
        val tunai = total - clamped
        state = state.copy(
            returHead = state.returHead.copy(
                nominal = total,
                nonTunai = clamped,
                tunai = tunai
            )
        )
    }

    fun removeItem(index: Int) {
        val newList = state.cartItems.toMutableList()
        // An index outside the cart makes removeAt throw.
        newList.removeAt(index)
        // Renumbers urutan from 1 so the sequence has no gaps after a removal.
        state = state.copy(cartItems = newList.mapIndexed { i, item -> item.copy(urutan = i + 1) })
        refreshPaymentFields()
    }

    fun saveTransaction() {
        // An empty cart returns before isProcessing is set, so nothing changes.
        if (state.cartItems.isEmpty()) return

        state = state.copy(isProcessing = true)
        
        // Final Calculation - Use current timestamp
        val now = DateTimeUtils.getCurrentDateTimeString()
        val trxNo = state.returHead.noTrx
        val nonTunai = state.returHead.nonTunai ?: 0.0
        // The header totals are taken from state when the method is called, not when the coroutine
        // runs.
        val tunai = state.grandTotal - nonTunai
        
        val finalHead = state.returHead.copy(
            tanggal = now,
            nominal = state.grandTotal,
            tunai = tunai,
            nonTunai = nonTunai
        )
        
        // Every line is stamped with the header's noTrx so both are saved under the same number.
        val finalItems = state.cartItems.map { item ->
            item.copy(
                noTrx = trxNo
            )
        }

        // If saving throws, the drawer, reload and view switch are all skipped and a danger toast
        // is shown. isProcessing is cleared in finally in both cases.
        scope.launch {
            try {
                // Save header and details
                returJualRepository.saveTransaction(finalHead, finalItems)

                // Launched on the same single-parallelism scope, so this runs only after this
                // coroutine suspends or finishes.
                scope.launch {
                    saveDetails(finalItems)
                }
                
                // Open the cash drawer if configured
                try {
                    // The drawer gets the cash part of the return. Its errors are swallowed so a
                    // saved return is never reported as a failure.
                    PeripheralManager.openCashDrawerIfConfigured(
                        finalHead.tunai ?: 0.0,
                        sessionManager
                    )
                } catch (e: Exception) {
                }

                // Reloads history separately. toggleView below can launch its own reload as well
                // when it shows the list.
                scope.launch {
                    afterSave()
                }

                state = state.copy(
                    toastMessage = "Retur berhasil disimpan",
                    toastLevel = ToastLevel.Success
                )
                // From the entry view this flips to the list; the fresh transaction is started
                // only when the user toggles back.
                toggleView()
            } catch (e: Exception) {
                state = state.copy(
                    toastMessage = "Error: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            } finally {
                state = state.copy(isProcessing = false)
            }
        }
    }

    // --- HISTORY ACTIONS ---
    fun deleteHistory(item: ReturJualHeadModel) {
        // The action sets isProcessing itself, so it is raised only once the action actually runs,
        // either at once or after confirmAuth.
        checkAuthorization {
            state = state.copy(isProcessing = true)
            scope.launch {
                deleteHistoryItem(item)
            }
        }
    }

    fun undeleteHistory(item: ReturJualHeadModel) {
        checkAuthorization {
            state = state.copy(isProcessing = true)
            scope.launch {
                undeleteHistoryItem(item)
            }
        }
    }

    private fun saveDetails(items: List<ReturJualModel>) {
        // The repository stores the lines with the head; this only logs them
        println("[ReturJualVM] ${items.size} item retur tersimpan")
    }

    private suspend fun afterSave() {
        loadHistory()
    }

    private suspend fun deleteHistoryItem(item: ReturJualHeadModel) {
        try {
            // A soft delete by transaction number with the current timestamp; the reload then
            // shows the flag, and historyTotal leaves the row out.
            localReturJualRepository.softDeleteTransaction(item.noTrx, DateTimeUtils.getCurrentDateTimeString())
            state = state.copy(toastMessage = "Transaksi retur berhasil dihapus.", toastLevel = ToastLevel.Success)
            loadHistory()
        } catch (e: Exception) {
            state = state.copy(toastMessage = "Gagal menghapus.", toastLevel = ToastLevel.Danger)
        } finally {
            // Cleared on both success and failure, ending the isProcessing set in deleteHistory.
            state = state.copy(isProcessing = false)
        }
    }

    private suspend fun undeleteHistoryItem(item: ReturJualHeadModel) {
        try {
            // Restores the soft-deleted return by number, so it counts toward historyTotal again
            // after the reload.
            localReturJualRepository.restoreTransaction(item.noTrx, DateTimeUtils.getCurrentDateTimeString())
            state = state.copy(toastMessage = "Transaksi retur berhasil dipulihkan.", toastLevel = ToastLevel.Success)
            loadHistory()
        } catch (e: Exception) {
            state = state.copy(toastMessage = "Gagal memulihkan.", toastLevel = ToastLevel.Danger)
        } finally {
            // Cleared on both success and failure, ending the isProcessing set in undeleteHistory.
            state = state.copy(isProcessing = false)
        }
    }

    /** Opens the authorisation dialog with the users whose level has "Editing". */
    private suspend fun checkAuthorizationUser() {
        try {
            // When no level has the permission, the user list is empty and nothing is preselected,
            // so confirmAuth returns at once.
            val levels = hakAksesRepository.getAllHakAkses().filter { hasPermission(it, "Editing") }.map { it.level }
            val users = userRepository.getAllUsers().filter { it.level in levels }
            // Opening the dialog also clears the password and any earlier error.
            state = state.copy(
                authState = state.authState.copy(
                    isOpen = true, authUsers = users, selectedAuthUser = users.firstOrNull(),
                    authPasswordInput = "", authError = null, errorMessage = null
                )
            )
        } catch (e: Exception) {
            state = state.copy(toastMessage = "Gagal membuka otorisasi: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    // --- EXPANSION ---
    fun onHistoryExpand(noTrx: String) {
        // Tapping the open row collapses it; the loaded details stay cached.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
        } else {
            state = state.copy(expandedNoTrx = noTrx)
            // Details are fetched once per noTrx; a null result is cached as an empty list, so it
            // is not requested again.
            if (!state.expandedDetails.containsKey(noTrx)) {
                val currentId = noTrx
                scope.launch { 
                    try {
                        val details = localReturJualRepository.getDetails(currentId)
                         state = state.copy(
                             expandedDetails = state.expandedDetails + (currentId to (details ?: emptyList()))
                         )
                    } catch (e: Exception) {
                        println("Error loading details: ${e.message}")
                    }
                }
            }
        }
    }

    fun consumeToast() {
        // Only the message is cleared; the level stays until the next toast replaces it.
        state = state.copy(toastMessage = null)
    }

    fun resetFocus() {
        state = state.copy(focusTarget = ReturJualState.FocusTarget.None)
    }

    fun updateFocusTarget(target: ReturJualState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun toggleCustomerInfo() {
        state = state.copy(isCustomerInfoExpanded = !state.isCustomerInfoExpanded)
    }

    // --- CARD PAYMENT ---
    fun onBankChange(bank: String) {
        // Keep only the account code from "CODE - Name"
        val code = bank.split(" - ").firstOrNull()?.trim() ?: bank
        state = state.copy(
            returHead = state.returHead.copy(bankName = code)
        )
    }

    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(cardPaymentEnabled = enabled)
        // This uses totalBayar, not grandTotal, which the other payment methods use.
        val total = state.totalBayar
        
        // Turning card on puts the whole amount on nonTunai. For example, a total of 50000 gives
        // nonTunai 50000 and tunai 0; turning it off moves everything back to cash and clears the
        // bank.
        if (enabled) {
            // If enabling card payment, set nonTunai to total
            state = state.copy(
                returHead = state.returHead.copy(
                    nominal = total,
                    tunai = 0.0,
                    nonTunai = total
                )
            )
        } else {
            // If disabling card payment, set back to normal tunai
            state = state.copy(
                returHead = state.returHead.copy(
                    nominal = total,
                    tunai = total,
                    nonTunai = 0.0,
                    bankName = null
                )
            )
        }
    }

    // --- AUTHORIZATION ---
    fun checkAuthorization(action: () -> Unit) {
        val currentUser = sessionManager.getCurrentHakAkses()
        // No current access record counts as no permission.
        val canEdit = currentUser?.let { hasPermission(it, "Editing") } ?: false

        if (canEdit) {
            // The allowed path runs the action at once on the caller's thread, while the
            // authorised path runs it inside confirmAuth's coroutine.
            action()
        } else {
            pendingAuthAction = action
            scope.launch { checkAuthorizationUser() }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(isOpen = false))
        // Dropping the pending action means a later confirmation cannot run it.
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // Without a selected user nothing happens.
        val user = state.authState.selectedAuthUser ?: return
        val input = state.authState.authPasswordInput
        
        scope.launch {
            if (userRepository.checkPassword(user.id, input)) {
                val action = pendingAuthAction
                state = state.copy(authState = state.authState.copy(isOpen = false))
                // The action is cleared before it is invoked, so it can call checkAuthorization
                // again without being wiped afterwards.
                pendingAuthAction = null
                action?.invoke()
            } else {
                // A wrong password leaves the dialog open and keeps the pending action for another
                // try.
                state = state.copy(authState = state.authState.copy(errorMessage = "Password salah"))
            }
        }
    }
}
