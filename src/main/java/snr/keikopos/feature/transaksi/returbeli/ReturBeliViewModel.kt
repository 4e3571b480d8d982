/*
 * Drives a transaction-entry screen and its history list through one immutable ReturBeliState,
 * which every method replaces with a copied value so Compose recomposes on each write. A typed or
 * scanned code goes through checkBarang, which resolves the item, its unit, price and variants
 * into the input fields. addItem moves those fields into cartItems, and refreshPaymentFields keeps
 * the header's nominal, tunai and nonTunai in step with grandTotal. saveTransaction passes the
 * header and lines to the repository and then switches to the history list, which loadHistory
 * fills page by page for the chosen date range. Deleting and restoring history rows run only after
 * checkAuthorization passes at once, or after confirmAuth checks a password and releases the
 * stored pendingAuthAction.
 */
package snr.keikopos.feature.transaksi.returbeli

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
import snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Gets its repositories from repositorySwitcher, and the user id and access rights from
 * sessionManager.
 */
class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    /**
     * All background work runs here. limitedParallelism(1) lets only one of these coroutines run
     * at a time, though they still interleave at suspension points. SupervisorJob keeps one failed
     * job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Each repository is a getter rather than a stored value, so every use asks the switcher again
     * and follows whichever repository it returns at that moment.
     */
    private val localReturBeliRepository    get() = repositorySwitcher.getLocalReturBeliRepository()
    internal val returBeliRepository        get() = repositorySwitcher.getReturBeliRepository()
    private val lokasiRepository            get() = repositorySwitcher.getLokasiRepository()
    private val barangRepository            get() = repositorySwitcher.getBarangRepository()
    private val userRepository              get() = repositorySwitcher.getUserRepository()
    private val hakAksesRepository          get() = repositorySwitcher.getHakAksesRepository()
    private val supplierRepository          get() = repositorySwitcher.getSupplierRepository()

    /**
     * Compose observes this through mutableStateOf, so only a whole-object replacement via copy
     * triggers recomposition; mutating a field in place would not.
     */
    var state: ReturBeliState by mutableStateOf(ReturBeliState())
        internal set

    /**
     * Holds labels of the form 'kodeAkun - nama', filled by loadBankList; onBankChange keeps only
     * the part before ' - '.
     */
    var availableBanks: List<String> by mutableStateOf(emptyList())
        private set

    /**
     * These calls only start coroutines and return at once. Nothing waits for the lookups, so
     * listSupplier, listLokasi and ppnRate may still be empty or default when the screen first
     * reads state.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    /**
     * Runs the three loads one after another in a single coroutine. Each load catches its own
     * errors, so a failure in one does not stop the next.
     */
    private fun loadInitialData() {
        scope.launch {
            loadSuppliers()
            loadLokasi()
            loadPpnRate()
        }
    }

    /**
     * ppnRate equals ppnVal only when pkp is 1. A missing company, any other pkp value or a null
     * ppnVal gives 0.0. Errors are only printed, which leaves the rate at its previous value.
     */
    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.getPerusahaanRepository().getPerusahaan()
            val rate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = rate)
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
        }
    }

    /**
     * Suspending, so callers either await it or launch it on scope. The date range comes from the
     * historyDateFilter label through mapLabelToDateFilter and resolveDateRange, with
     * historyStartDate and historyEndDate as inputs. The query fetches page currentPage with 15
     * rows per page.
     */
    suspend fun loadHistory() {
        state = state.copy(isLoadingHistory = true)
        try {
            val tz       = TimeZone.currentSystemDefault()
            val today    = Clock.System.now().toLocalDateTime(tz).date
            val todayStr = today.toString()

            val filter  = mapLabelToDateFilter(state.historyDateFilter)
            val range   = resolveDateRange(filter, today, state.historyStartDate, state.historyEndDate)
            val (f, t)  = range.from to range.to

            val data    = localReturBeliRepository.getPagedHistory(state.searchTerm, state.currentPage, 15, f, t)

            // totalBayar sums nominal over the rows of this page only, skipping deleted rows and
            // counting a null nominal as 0. For example, rows of 100, 50 (deleted) and null give
            // 100. A null page gives 0.0.
            state = state.copy(
                isLoadingHistory = false,
                historyPage = data,
                totalBayar = data?.items?.filter { !it.isDeleted }?.sumOf { it.nominal ?: 0.0 } ?: 0.0
            )
        } catch (e: Exception) {
            // On failure historyPage keeps its old value; only the loading flag is cleared and a
            // toast is set.
            state = state.copy(isLoadingHistory = false, toastMessage = "Gagal memuat riwayat: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    /**
     * Takes only the first emission of the flow, so later supplier changes are not picked up until
     * this runs again.
     */
    private suspend fun loadSuppliers() {
        try {
            val list = supplierRepository.getSupplierFlow().first()
            state = state.copy(listSupplier = list)
        } catch (e: Exception) { println("Error load suppliers: ${e.message}") }
    }

    /**
     * An empty list leaves listLokasi and selectedLokasi untouched. Otherwise the first location's
     * kode becomes the default, or 'TK' when that kode is null.
     */
    private suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()
            if (list.isNotEmpty()) state = state.copy(listLokasi = list, selectedLokasi = list.first()?.kode ?: "TK")
        } catch (e: Exception) { println("Error load lokasi: ${e.message}") }
    }

    /**
     * Reads showList after flipping it. Switching to the list reloads history; switching back
     * starts a fresh transaction and discards the current cart.
     */
    fun toggleView() {
        state = state.copy(showList = !state.showList)
        if (state.showList) scope.launch { loadHistory() }
        else newTransaction()
    }

    /**
     * Replaces the header with a new id and transaction number, the placeholder supplier
     * '000'/'RESERVED' and zero amounts, and clears the cart and input fields. selectedVarianId,
     * selectedVarianLabel, satuan2 and konversi are not reset here.
     */
    fun newTransaction() {
        scope.launch {
            val nextId        = UUID.randomUUID().toString()
            val nextNoTrx     = IdGenerator.generateTrxNo(TransactionType.RETUR_PEMBELIAN)
            val currentUserId = sessionManager.getUserId()

            state = state.copy(
                returHead = ReturBeliHeadModel(
                    id           = nextId,
                    noTrx        = nextNoTrx,
                    supplierKode = "000",
                    supplierNama = "RESERVED",
                    nominal      = 0.0,
                    tunai        = 0.0,
                    nonTunai     = 0.0,
                    userId       = currentUserId
                ),
                cartItems     = emptyList(),
                isCardPayment = false,
                inputKodeBrg  = "",
                inputQty      = 1.0,
                inputHarga    = 0.0,
                selectedBarang = null
            )
            // Runs inside the coroutine, so focus moves to the barcode field only after the new
            // header is in place.
            updateFocusTarget(FocusTarget.Barcode)
        }
    }

    /**
     * Only stores the term; it takes effect on the next loadHistory call.
     */
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    /**
     * A filter change resets to page 1 and reloads at once. The date edits below also reset the
     * page, but they reload only while the filter label is 'Custom'.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }
    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }
    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onKodeInputChange(value: String) { state = state.copy(inputKodeBrg = value) }

    /**
     * Resolves the code in up to three steps, each tried only when the previous one found nothing.
     * First it is tried as an item code at the selected location, then as a multi-price unit
     * barcode, which also fixes the unit, then as a variant barcode, which also fixes the variant.
     * A blank code opens the item finder instead of searching.
     */
    fun checkBarang(kode: String? = null) {
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) {
            openFindBarang()
            return
        }
        scope.launch {
            try {
                var barang         = barangRepository.getVBarangByKodeAndLokasi(searchKode, state.selectedLokasi)
                var selectedSatuan = ""

                // Kode bisa berupa barcode satuan multi-harga
                if (barang == null) {
                    // Only the first multi-price match is used. Its kode is looked up again at the
                    // selected location, and its satuan becomes the unit to price by.
                    val multiMatch = barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()
                    if (multiMatch != null) {
                        val kodeMulti  = multiMatch.kode ?: ""
                        barang         = barangRepository.getVBarangByKodeAndLokasi(kodeMulti, state.selectedLokasi)
                        selectedSatuan = multiMatch.satuan ?: ""
                    }
                }

                // Kode bisa berupa barcode varian
                var matchedVarianBarcode: BarangVarianEntity? = null
                if (barang == null) {
                    matchedVarianBarcode = try {
                        // Reaches the variant DAO directly through DatabaseHelper rather than the
                        // switcher; any exception is treated as no match.
                        DatabaseHelper.database.barangVarianDao().selectByBarcode(searchKode)
                    } catch (e: Exception) { null }
                    if (matchedVarianBarcode != null) {
                        barang = matchedVarianBarcode.kodeBarang?.let {
                            barangRepository.getVBarangByKodeAndLokasi(it, state.selectedLokasi)
                        }
                    }
                }

                // Nothing matched, so the user gets a warning and the finder opens for picking the
                // item by hand.
                if (barang == null) {
                    state = state.copy(toastMessage = "Barang tidak ditemukan", toastLevel = ToastLevel.Warning)
                    openFindBarang()
                    return@launch
                }

                val listMp       = barangRepository.getMultiPriceByBarang(barang.kode)
                val vBarangModel = barang.toModel()
                // Price is hpp per base unit times the unit's qty factor. For example, hpp 2,000
                // and a unit with qty 12 give conv 12 and price 24,000. When the target unit is
                // not the base unit and has no multi-price row, conv stays 1 and price stays hpp.
                val targetSatuan = if (selectedSatuan.isBlank()) barang.satuan ?: "" else selectedSatuan
                var conv         = 1.0
                var price        = barang.hpp ?: 0.0
                if (targetSatuan != barang.satuan) {
                    val mp = listMp.find { it.satuan == targetSatuan }
                    if (mp != null) {
                        conv  = mp.qty ?: 1.0
                        price = (barang.hpp ?: 0.0) * conv
                    }
                }

                // Loads all variants of the item, which decide below whether the user must still
                // pick one.
                val varianList = try {
                    DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode)
                } catch (e: Exception) { emptyList() }

                // With variants present but no variant barcode match, the picker opens and focus
                // stays on Barcode. Otherwise focus goes to Satuan when multi-price units exist,
                // else to Qty. A variant barcode match fills selectedVarianId and its label
                // directly; no match sets selectedVarianId to null, which clears any earlier
                // choice.
                state = state.copy(
                    inputKodeBrg        = barang.kode,
                    inputQty            = 1.0,
                    inputHarga          = price,
                    selectedBarang      = vBarangModel,
                    listMultiPrice      = listMp,
                    konversi            = conv,
                    satuan2             = targetSatuan,
                    focusTarget         = if (varianList.isNotEmpty() && matchedVarianBarcode == null) FocusTarget.Barcode
                                          else if (listMp.isNotEmpty()) FocusTarget.Satuan
                                          else FocusTarget.Qty,
                    showVarianPicker    = varianList.isNotEmpty() && matchedVarianBarcode == null,
                    listVarian          = if (varianList.isNotEmpty()) varianList else emptyList(),
                    selectedVarianId    = matchedVarianBarcode?.id,
                    selectedVarianLabel = matchedVarianBarcode?.let { v ->
                        buildString {
                            append(v.nilai1 ?: "")
                            if (v.nilai2 != null) append(" / ${v.nilai2}")
                        }
                    } ?: ""
                )
            } catch (e: Exception) {
                // Any lookup error leaves the previous input fields as they were.
                state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Closes the picker and moves focus on to Satuan or Qty, as checkBarang does for an item
     * without variants.
     */
    fun selectVarian(varian: BarangVarianEntity) {
        // Builds the same 'nilai1 / nilai2' label as checkBarang. A null nilai2 leaves just
        // nilai1, and a null nilai1 starts the label empty.
        val label = buildString {
            append(varian.nilai1 ?: "")
            if (varian.nilai2 != null) append(" / ${varian.nilai2}")
        }
        state = state.copy(
            focusTarget         = if (state.listMultiPrice.isNotEmpty()) FocusTarget.Satuan else FocusTarget.Qty,
            showVarianPicker    = false,
            selectedVarianId    = varian.id,
            selectedVarianLabel = label
        )
    }

    /**
     * Clears the variant choice completely, so the next addItem records no varianId and no label
     * suffix in the name.
     */
    fun dismissVarian() {
        state = state.copy(showVarianPicker = false, listVarian = emptyList(), selectedVarianId = null, selectedVarianLabel = "")
    }

    /**
     * Closes the finder, then reruns the full lookup with the chosen code, so price and unit come
     * from checkBarang rather than from the passed model.
     */
    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarang = false)
        checkBarang(barang.kode)
    }

    /**
     * Does nothing until checkBarang has set selectedBarang. Choosing the base unit resets
     * konversi to 1 and the price to hpp. Any other unit must appear in listMultiPrice; otherwise
     * the call changes nothing.
     */
    fun onSatuanChange(satuan: String) {
        val barang = state.selectedBarang ?: return
        if (satuan == barang.satuan) {
            state = state.copy(satuan2 = satuan, konversi = 1.0, inputHarga = barang.hpp ?: 0.0)
        } else {
            val listMp = state.listMultiPrice
            val m      = listMp.find { it.satuan == satuan }
            if (m != null) {
                val conv  = m.qty ?: 1.0
                val price = (barang.hpp ?: 0.0) * conv
                state = state.copy(satuan2 = satuan, konversi = conv, inputHarga = price)
            }
        }
    }

    fun onQtyChange(value: Double) { state = state.copy(inputQty = value) }
    fun onHargaChange(value: Double) { state = state.copy(inputHarga = value) }

    fun onSupplierChange(kode: String) {
        // An unknown kode is still stored, but the name becomes 'RESERVED'.
        val nama = state.listSupplier.find { it.kode == kode }?.nama ?: "RESERVED"
        state = state.copy(returHead = state.returHead.copy(supplierKode = kode, supplierNama = nama))
    }

    fun onLokasiChange(kode: String) { state = state.copy(selectedLokasi = kode) }

    /**
     * The cart stores quantities in base units, inputQty times konversi. A line with the same
     * code, unit and variant is merged by adding to its qty; otherwise a new line is appended.
     */
    fun addItem() {
        val barang      = state.selectedBarang ?: return
        val existingIdx = state.cartItems.indexOfFirst {
            it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 && it.varianId == state.selectedVarianId
        }

        if (existingIdx >= 0) {
            val existing   = state.cartItems[existingIdx]
            // Worked merge: a line with qty 12 at harga 2,000, plus 2 of a unit with konversi 6,
            // becomes qty 24 with subtotal 48,000. The line's existing harga is kept even if
            // inputHarga differs.
            val newQty     = (existing.qty ?: 0.0) + (state.inputQty * state.konversi)
            val updatedList = state.cartItems.toMutableList().apply {
                this[existingIdx] = existing.copy(qty = newQty, subtotal = newQty * (existing.harga ?: 0.0))
            }
            state = state.copy(cartItems = updatedList)
        } else {
            val timestampStr = DateTimeUtils.getCurrentDateTimeString()
            val noTrx        = state.returHead.noTrx
            val newItem      = ReturBeliModel(
                id                  = UUID.randomUUID().toString(),
                noTrx               = noTrx,
                tanggal             = timestampStr,
                nomor               = state.cartItems.size + 1,
                kodeBarang          = barang.kode,
                nama                = if (state.selectedVarianLabel.isNotBlank()) "${barang.nama} (${state.selectedVarianLabel})" else barang.nama,
                qty                 = state.inputQty * state.konversi,
                satuan              = barang.satuan,
                harga               = state.inputHarga / state.konversi,
                subtotal            = state.inputHarga * state.inputQty,
                bkp                 = barang.bkp,
                satuan2             = state.satuan2,
                konversi            = state.konversi,
                lokasi              = state.selectedLokasi,
                varianId            = state.selectedVarianId
            )
            state = state.copy(cartItems = state.cartItems + newItem)
        }
        // After either branch the inputs are cleared, the payment amounts are recomputed from the
        // new grandTotal, and focus returns to the barcode field.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(FocusTarget.Barcode)
    }

    /**
     * Clears listMultiPrice along with the item. satuan2, konversi and the variant fields stay
     * until the next checkBarang overwrites them.
     */
    private fun resetInput() {
        state = state.copy(
            inputKodeBrg       = "",
            inputQty           = 1.0,
            inputHarga         = 0.0,
            selectedBarang     = null,
            listMultiPrice     = emptyList()
        )
    }

    /**
     * Clamps the entered amount to the range 0..grandTotal, treating NaN as 0, and sets tunai to
     * the remainder. For example, grandTotal 50,000 and an input of 70,000 give nonTunai 50,000
     * and tunai 0.
     */
    fun onNonTunaiChange(value: Double) {
        val validated = when {
            value.isNaN()              -> 0.0
            value < 0.0               -> 0.0
            value > state.grandTotal   -> state.grandTotal
            else                   -> value
        }
        state = state.copy(
            returHead = state.returHead.copy(
                nominal  = state.grandTotal,
                nonTunai = validated,
                tunai    = state.grandTotal - validated
            )
        )
    }

    /**
     * Keeps the current nonTunai but clamps it to the new total, so removing items cannot leave
     * nonTunai above nominal. For example, nonTunai 80,000 with a new total of 60,000 becomes
     * nonTunai 60,000 and tunai 0.
     */
    private fun refreshPaymentFields() {
        val baru       = state.grandTotal
        val existingNT = state.returHead.nonTunai ?: 0.0
        val nonTunaiFix = when {
            existingNT < 0.0 -> 0.0
            existingNT > baru -> baru
            else              -> existingNT
        }
        state = state.copy(
            returHead = state.returHead.copy(
                nominal  = baru,
                nonTunai = nonTunaiFix,
                tunai    = baru - nonTunaiFix
            )
        )
    }

    /**
     * index must lie within cartItems, otherwise removeAt throws. The remaining lines are
     * renumbered 1..n.
     */
    fun removeItem(index: Int) {
        val mutableItems = state.cartItems.toMutableList()
        mutableItems.removeAt(index)
        state = state.copy(cartItems = mutableItems.mapIndexed { i, item -> item.copy(nomor = i + 1) })
        refreshPaymentFields()
    }

    /**
     * Does nothing for an empty cart. The header and lines are captured before the launch, so
     * edits made during the save do not change what is written, and every line gets the header's
     * noTrx.
     */
    fun saveTransaction() {
        if (state.cartItems.isEmpty()) return
        state        = state.copy(isProcessing = true)
        val timestamp = DateTimeUtils.getCurrentDateTimeString()
        val noTrx     = state.returHead.noTrx
        val finalNon  = state.returHead.nonTunai ?: 0.0

        val headerData = state.returHead.copy(
            tanggal  = timestamp,
            nominal  = state.grandTotal,
            tunai    = state.grandTotal - finalNon,
            nonTunai = finalNon
        )
        val listToSave = state.cartItems.map { it.copy(noTrx = noTrx) }

        scope.launch {
            try {
                // Saves through returBeliRepository, whereas history reads, deletes and restores
                // go through localReturBeliRepository.
                returBeliRepository.saveTransaction(headerData, listToSave)

                scope.launch {
                    println("[ReturBeliVM] ${listToSave.size} item retur tersimpan")
                }

                // Kegagalan laci kas tidak menggagalkan transaksi
                try {
                    // Receives the header's tunai amount, or 0.0 when it is null.
                    PeripheralManager.openCashDrawerIfConfigured(headerData.tunai ?: 0.0, sessionManager)
                } catch (e: Exception) {
                }

                // toggleView below flips showList, so the screen moves to the list only if it was
                // showing the entry form; in that case it launches loadHistory as well.
                scope.launch {
                    loadHistory()
                }

                state = state.copy(toastMessage = "Retur Beli berhasil disimpan", toastLevel = ToastLevel.Success)
                toggleView()
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
            } finally {
                // isProcessing is cleared after both success and failure. On failure the cart is
                // kept, so the user can try again.
                state = state.copy(isProcessing = false)
            }
        }
    }

    /**
     * Holds one action awaiting authorization. checkAuthorization sets it, confirmAuth runs and
     * clears it, and closeAuth drops it; a second request replaces the first.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * Soft-deletes by noTrx with the current timestamp, then reloads history. The whole block runs
     * only once checkAuthorization allows it.
     */
    fun deleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isProcessing = true)
            scope.launch {
                try {
                    val timestamp = DateTimeUtils.getCurrentDateTimeString()
                    localReturBeliRepository.softDeleteTransaction(item.noTrx, timestamp)
                    state = state.copy(toastMessage = "Transaksi retur berhasil dihapus.", toastLevel = ToastLevel.Success)
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Gagal menghapus.", toastLevel = ToastLevel.Danger)
                } finally {
                    state = state.copy(isProcessing = false)
                }
            }
        }
    }

    /**
     * Mirrors deleteHistory, restoring the row by noTrx under the same authorization gate.
     */
    fun undeleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isProcessing = true)
            scope.launch {
                try {
                    localReturBeliRepository.restoreTransaction(item.noTrx, DateTimeUtils.getCurrentDateTimeString())
                    state = state.copy(toastMessage = "Transaksi retur berhasil dipulihkan.", toastLevel = ToastLevel.Success)
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Gagal memulihkan.", toastLevel = ToastLevel.Danger)
                } finally {
                    state = state.copy(isProcessing = false)
                }
            }
        }
    }

    /**
     * Tapping the expanded row collapses it. Tapping another row expands it and fetches its
     * details only once, caching them in expandedDetails by noTrx; null details are cached as an
     * empty list, so they are not fetched again.
     */
    fun onHistoryExpand(noTrx: String) {
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
        } else {
            state = state.copy(expandedNoTrx = noTrx)
            if (!state.expandedDetails.containsKey(noTrx)) {
                scope.launch {
                    try {
                        val details = localReturBeliRepository.getDetails(noTrx)
                        state      = state.copy(expandedDetails = state.expandedDetails + (noTrx to (details ?: emptyList())))
                    } catch (e: Exception) { println("Error loading details: ${e.message}") }
                }
            }
        }
    }

    fun consumeToast()                              { state = state.copy(toastMessage = null) }
    fun resetFocus()                                { state = state.copy(focusTarget = FocusTarget.None) }
    /**
     * Accepts null as well as None; both are stored as given.
     */
    fun updateFocusTarget(target: FocusTarget?)     { state = state.copy(focusTarget = target) }
    fun toggleSupplierInfo()                        { state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded) }
    fun openFindBarang()                            { state = state.copy(showFindBarang = true) }
    fun closeFindBarang()                           { state = state.copy(showFindBarang = false) }
    /**
     * Keeps only the trimmed text before ' - ', which is the kodeAkun part of an availableBanks
     * label. For example, 'A1 - Name' becomes 'A1'.
     */
    fun onBankChange(bank: String)                  { state = state.copy(returHead = state.returHead.copy(bank = bank.substringBefore(" - ").trim())) }
    /**
     * Card mode puts the whole grandTotal into nonTunai and zero into tunai. Turning it off moves
     * everything back to tunai and clears bank.
     */
    fun toggleCardPayment(enabled: Boolean) {
        state          = state.copy(isCardPayment = enabled)
        val total      = state.grandTotal
        val nonTunaiVal = if (enabled) total else 0.0
        val tunaiVal   = total - nonTunaiVal
        state = state.copy(
            returHead = state.returHead.copy(
                nominal  = total,
                nonTunai = nonTunaiVal,
                tunai    = tunaiVal,
                bank     = if (enabled) state.returHead.bank else null
            )
        )
    }

    /**
     * Finds bank accounts in three steps: groups with categoryId 1, then headers in those groups
     * whose name contains 'BANK' in any letter case, then accounts under those headers. Each flow
     * contributes only its first emission.
     */
    private fun loadBankList() {
        scope.launch {
            try {
                val coaRepo   = repositorySwitcher.getCoARepository()
                val groups    = coaRepo.getAllGroups().first()
                val bankGroupIds = groups.filter { it.categoryId == 1 }.map { it.id }.toSet()
                val headers   = coaRepo.getAllHeaders().first()
                val bankHeaderIds = headers.filter { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }.map { it.id }.toSet()
                val akunList  = coaRepo.getAllAkun().first()
                availableBanks = akunList.filter { it.headerId in bankHeaderIds }.map { "${it.kodeAkun} - ${it.nama}" }
            } catch (e: Exception) { println("Error loading banks: ${e.message}") }
        }
    }

    /**
     * Runs the action at once when the session's access rights include 'Editing'. Otherwise it
     * stores the action and opens the authorization dialog, listing users whose level has
     * 'Editing' with the first one preselected.
     */
    fun checkAuthorization(action: () -> Unit) {
        val currentHakAkses = sessionManager.getCurrentHakAkses()
        if (currentHakAkses?.hasPermission("Editing") == true) { action() }
        else {
            pendingAuthAction = action
            scope.launch {
                try {
                    val users      = userRepository.getAllUsers()
                    val hakAksesList = hakAksesRepository.getAllHakAkses()
                    val authorizedLevels = hakAksesList.filter { it.hasPermission("Editing") }.map { it.level }
                    val eligibleUsers    = users.filter { authorizedLevels.contains(it.level ?: "") }
                    state = state.copy(
                        authState = state.authState.copy(
                            isOpen            = true,
                            authUsers         = eligibleUsers.map {
                                // Copies each user into a new UserEntity, field by field, with the
                                // last argument set to 0.
                                UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0)
                            },
                            selectedAuthUser  = eligibleUsers.firstOrNull()?.let {
                                UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0)
                            },
                            authPasswordInput = "",
                            authError         = null
                        )
                    )
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Gagal membuka otorisasi: ${e.message}", toastLevel = ToastLevel.Danger)
                }
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(value: String)  { state = state.copy(authState = state.authState.copy(authPasswordInput = value)) }
    fun closeAuth()                          { state = state.copy(authState = state.authState.copy(isOpen = false)); pendingAuthAction = null }

    /**
     * Checks the current password input for the selected user and does nothing when no user is
     * selected. On success the dialog closes and the stored action runs inside this coroutine.
     * Otherwise authError is set and the dialog stays open.
     */
    fun confirmAuth() {
        val targetUser = state.authState.selectedAuthUser ?: return
        scope.launch {
            val isValid    = userRepository.checkPassword(targetUser.id, state.authState.authPasswordInput)
            if (isValid) {
                val actionToRun  = pendingAuthAction
                state            = state.copy(authState = state.authState.copy(isOpen = false))
                pendingAuthAction = null
                actionToRun?.invoke()
            } else {
                state = state.copy(authState = state.authState.copy(authError = "Password salah"))
            }
        }
    }
}
