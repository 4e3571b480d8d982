/*
 * Owns the purchase screen's state and every change to it. Small handlers copy a new
 * PembelianState, while lookups, saves and history loads run as coroutines in the model's own
 * main-thread scope and write their results back. An item enters through checkBarang, which loads
 * it with its units and variants; onSatuanChange and the inputs adjust it, and addItem turns it
 * into a cart line and clears it. saveTransaction builds the header and numbered lines from the
 * cart. The history calls reload through loadHistory with the current search term and period.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.findForInput
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import java.util.UUID

/** The history's period labels, as [mapLabelToDateFilter] reads them. */
val HISTORY_FILTERS = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu")

/** The history's date range ("yyyy-MM-dd" both ends) for a period label. */
fun historyRange(label: String) =
    resolveDateRange(mapLabelToDateFilter(label), LocalDate.parse(DateTimeUtils.getCurrentDateTimeString().take(10)), "", "")

/** Variant label "nilai1 / nilai2". */
fun BarangVarianEntity.label(): String = listOfNotNull(nilai1, nilai2).joinToString(" / ")

class PembelianViewModel(private val repositorySwitcher: RepositorySwitcher, private val sessionManager: SessionManager) {
    // The state is written on the UI thread only (the repositories do their I/O off it), also by the first load,
    // which must come after the composition that creates this model has applied.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Read through the switcher on every access rather than cached.
    internal val beliRepository get() = repositorySwitcher.getBeliRepository()

    var state: PembelianState by mutableStateOf(PembelianState())
        internal set

    init {
        scope.launch {
            val lokasi = repositorySwitcher.getLokasiRepository().getLokasiList()
            val suppliers = repositorySwitcher.getSupplierRepository().getSupplierList()
            // The location defaults to the first loaded one, or "TK" when the list is empty.
            state = state.copy(listLokasi = lokasi, lokasi = lokasi.firstOrNull()?.kode ?: "TK", listSupplier = suppliers)
        }
    }

    // Only sets the message and level; ToastHost shows it and calls consumeToast to clear it.
    private fun toast(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }

    fun consumeToast() { state = state.copy(toastMessage = null) }

    fun onSupplierChange(kode: String) { state = state.copy(supplierKode = kode) }

    fun onLokasiChange(kode: String) { state = state.copy(lokasi = kode) }

    fun toggleAddSupplier() { state = state.copy(showAddSupplier = !state.showAddSupplier) }

    // After adding, the supplier list is reloaded, the new supplier is selected and the panel
    // closes. A failure keeps the panel open and shows the error.
    fun addSupplier(kode: String, nama: String) = scope.launch {
        try {
            val s = repositorySwitcher.getSupplierRepository().addSupplier(kode, nama)
            val list = repositorySwitcher.getSupplierRepository().getSupplierList()
            state = state.copy(listSupplier = list, supplierKode = s.kode, showAddSupplier = false)
        } catch (e: Exception) {
            toast("Gagal menambah supplier: ${e.message}", ToastLevel.Danger)
        }
    }

    fun onKodeInputChange(kode: String) { state = state.copy(kodeInput = kode) }

    fun openFindBarang() { state = state.copy(showFindBarang = true) }

    fun closeFindBarang() { state = state.copy(showFindBarang = false) }

    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarang = false, kodeInput = barang.kode)
        checkBarang()
    }

    /** Finds the typed code (item code or variant barcode); a blank code opens the item search. */
    fun checkBarang() {
        val code = state.kodeInput.trim()
        if (code.isEmpty()) return openFindBarang()
        scope.launch {
            val input = repositorySwitcher.getBarangRepository().findForInput(code, state.lokasi)
            // An unmatched code warns and also opens the search.
            if (input == null) {
                toast("Barang tidak ditemukan", ToastLevel.Warning)
                openFindBarang()
                return@launch
            }
            // Each found item starts in its base unit: satuan2 is the item's unit, konversi is
            // 1.0, qty is "1" and harga is its HPP. The variant picker opens only when the item
            // has variants and the lookup returned none.
            state = state.copy(
                input = input, kodeInput = input.barang.kode, satuan2 = input.barang.satuan ?: "", konversi = 1.0, qtyInput = "1",
                hargaInput = formatInputNumber(input.barang.hpp ?: 0.0), selectedVarian = input.varian,
                showVarianPicker = input.varianList.isNotEmpty() && input.varian == null
            )
        }
    }

    fun selectVarian(varian: BarangVarianEntity) { state = state.copy(selectedVarian = varian, showVarianPicker = false) }

    fun dismissVarian() { state = state.copy(showVarianPicker = false) }

    /** A unit's cost is the item's HPP times the unit's conversion. */
    fun onSatuanChange(satuan: String) {
        val input = state.input ?: return
        // konversi is the qty of the matching multi-price row, or 1.0 if none matches. HPP 2000
        // with a unit of 12 gives harga 24000.
        val konversi = input.multiPrices.firstOrNull { it.satuan == satuan }?.qty ?: 1.0
        state = state.copy(satuan2 = satuan, konversi = konversi, hargaInput = formatInputNumber((input.barang.hpp ?: 0.0) * konversi))
    }

    fun onQtyChange(text: String) { state = state.copy(qtyInput = text) }

    fun onHargaChange(text: String) { state = state.copy(hargaInput = text) }

    /** Adds the input as a line: qty in base units, harga per base unit. */
    fun addItem() {
        val input = state.input ?: return toast("Pilih barang dulu", ToastLevel.Warning)
        // qty and harga are typed per chosen unit. With qty "2", konversi 12 and harga "24000",
        // the line stores qty 24, harga 2000 per base unit and subTotal 48000.
        val qty = toDoubleLocale(state.qtyInput)
        if (qty <= 0.0) return toast("Qty harus lebih dari 0", ToastLevel.Warning)
        // An item with variants needs one chosen before it can be added; the picker reopens
        // instead.
        if (input.varianList.isNotEmpty() && state.selectedVarian == null) {
            state = state.copy(showVarianPicker = true)
            return toast("Pilih varian dulu", ToastLevel.Warning)
        }
        val harga = toDoubleLocale(state.hargaInput)
        val varian = state.selectedVarian
        val line = BeliDetailModel(
            kodeBarang = input.barang.kode, namaBarang = input.barang.nama + (varian?.let { " (${it.label()})" } ?: ""),
            varianId = varian?.id, qty = qty * state.konversi, satuan = input.barang.satuan ?: "", satuan2 = state.satuan2,
            konversi = state.konversi, harga = harga / state.konversi, subTotal = harga * qty
        )
        // Clears the loaded item. satuan2 and konversi stay, but no line can be added until
        // checkBarang loads a new item and resets them.
        state = state.copy(cartItems = state.cartItems + line, input = null, kodeInput = "", qtyInput = "1", hargaInput = "", selectedVarian = null)
    }

    // Removes by position, so the index must come from the currently shown list.
    fun removeItem(index: Int) { state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index }) }

    fun onBayarChange(text: String) { state = state.copy(bayarInput = text) }

    /** Saves the purchase; what is not paid at once ([PembelianState.bayarInput], at most the total) is owed as hutang. */
    fun saveTransaction() {
        // The supplier must be one in the loaded list; an empty or unknown code stops with a
        // warning before anything is saved.
        val supplier = state.listSupplier.firstOrNull { it.kode == state.supplierKode } ?: return toast("Pilih supplier dulu", ToastLevel.Warning)
        if (state.cartItems.isEmpty()) return toast("Belum ada barang", ToastLevel.Warning)
        // Set before the coroutine starts so the save button disables immediately. The finally
        // block clears it whether the save succeeds or fails.
        state = state.copy(isProcessing = true)
        scope.launch {
            try {
                val noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)
                val total = state.grandTotal
                // Cash paid is clamped to 0..total and the rest is recorded as hutang, so total
                // 100000 with bayar "30000" gives tunai 30000 and hutang 70000.
                val tunai = toDoubleLocale(state.bayarInput).coerceIn(0.0, total)
                val head = BeliHeadModel(
                    noTrx, DateTimeUtils.getCurrentDateTimeString(), supplier.kode, supplier.nama, sessionManager.getUserId(),
                    state.lokasi, total, tunai, total - tunai
                )
                // Every line gets a fresh id, the new noTrx, a 1-based urutan in cart order and
                // the current location.
                val items = state.cartItems.mapIndexed { i, it ->
                    it.copy(id = UUID.randomUUID().toString(), noTrx = noTrx, urutan = i + 1, lokasi = state.lokasi)
                }
                beliRepository.saveTransaction(head, items)
                // The cart, payment and supplier are cleared after a save, while the location
                // stays for the next purchase.
                state = state.copy(cartItems = emptyList(), bayarInput = "", supplierKode = "")
                toast("Pembelian $noTrx tersimpan", ToastLevel.Success)
            } catch (e: Exception) {
                toast("Gagal menyimpan: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isProcessing = false)
            }
        }
    }

    fun toggleView() {
        state = state.copy(showList = !state.showList)
        // History is loaded only when switching into the list view.
        if (state.showList) scope.launch { loadHistory() }
    }

    // Runs on the caller's coroutine and reads the current search term and period. isLoading is
    // cleared in finally, even on failure.
    internal suspend fun loadHistory() {
        state = state.copy(isLoading = true)
        try {
            val range = historyRange(state.historyDateFilter)
            val history = beliRepository.getHistory(state.searchTerm, range.from, range.to)
            state = state.copy(history = history)
        } catch (e: Exception) {
            toast("Gagal memuat riwayat: ${e.message}", ToastLevel.Danger)
        } finally {
            state = state.copy(isLoading = false)
        }
    }

    fun onSearchTermChange(text: String) { state = state.copy(searchTerm = text) }

    fun search() = scope.launch { loadHistory() }

    fun onDateFilterChange(label: String) {
        state = state.copy(historyDateFilter = label)
        // A period change reloads at once, unlike a search term change, which waits for search.
        search()
    }

    // Tapping the expanded row collapses it. Tapping another row loads its details first and then
    // expands it, replacing the previous details.
    fun onHistoryExpand(noTrx: String) {
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        scope.launch {
            val details = beliRepository.getDetails(noTrx)
            state = state.copy(expandedNoTrx = noTrx, expandedDetails = details)
        }
    }

    // Deletes the row, then reloads the history; errors become a danger toast.
    fun deleteHistory(item: BeliHeadModel) {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                beliRepository.deleteTransaction(item.noTrx.orEmpty())
                toast("Transaksi dihapus", ToastLevel.Success)
                loadHistory()
            } catch (e: Exception) {
                toast("Gagal menghapus: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isLoading = false)
            }
        }
    }

    fun restoreHistory(item: BeliHeadModel) {
        state = state.copy(isLoading = true)
        scope.launch { undeleteHistory(item) }
    }
}
