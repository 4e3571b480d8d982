/*
 * Runs the stock-opname workflow behind StockOpnameScreen. It keeps one StockOpnameState in
 * Compose state and replaces it by copy on every change. A typed code is resolved to a BarangInput
 * for the current lokasi. If the item has variants, a variant must be chosen before the system
 * stock is loaded, and save is allowed only once that stock is known. Saving stores a
 * StockOpnameModel with a new transaction number and the parsed physical count, then clears the
 * entry and reloads the history. Deleting or restoring a history row goes through the repository
 * and then reloads both the history and the current stock.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.pembelian.historyRange
import snr.keikopos.feature.transaksi.pembelian.label
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangInput
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.findForInput
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

data class StockOpnameState(
    val isLoading: Boolean = false,
    val isProcessing: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val listLokasi: List<LokasiModel> = emptyList(),
    val lokasi: String = "TK",
    val kodeInput: String = "",
    val input: BarangInput? = null,
    val selectedVarian: BarangVarianEntity? = null,
    val showVarianPicker: Boolean = false,
    val showFindBarang: Boolean = false,
    val showScanner: Boolean = false,
    /** Null until the item (and its variant, if it has variants) is known. */
    val stokSistem: Double? = null,
    val fisikInput: String = "",
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val history: List<StockOpnameModel> = emptyList(),
    val showDiscrepancy: Boolean = false
)

class StockOpnameViewModel(private val repositorySwitcher: RepositorySwitcher, private val sessionManager: SessionManager) {
    // The state is written on the UI thread only (the repositories do their I/O off it), also by the first load,
    // which must come after the composition that creates this model has applied.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The repository is fetched from the switcher on every use, so the next call picks up a
     * switch.
     */
    private val repository get() = repositorySwitcher.getStockOpnameRepository()

    var state: StockOpnameState by mutableStateOf(StockOpnameState())
        private set

    init {
        scope.launch {
            val lokasi = repositorySwitcher.getLokasiRepository().getLokasiList()
            // If the lokasi list is empty, the code falls back to "TK", the same value as the
            // state's default. The history is loaded only after the lokasi is set.
            state = state.copy(listLokasi = lokasi, lokasi = lokasi.firstOrNull()?.kode ?: "TK")
            loadHistory()
        }
    }

    private fun toast(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }

    fun consumeToast() { state = state.copy(toastMessage = null) }

    fun onLokasiChange(kode: String) {
        state = state.copy(lokasi = kode)
        // If no item is entered, loadStokSistem returns without doing anything.
        scope.launch { loadStokSistem() }
    }

    fun onKodeInputChange(kode: String) { state = state.copy(kodeInput = kode) }

    fun openFindBarang() { state = state.copy(showFindBarang = true) }

    fun closeFindBarang() { state = state.copy(showFindBarang = false) }

    fun showScanner(show: Boolean) { state = state.copy(showScanner = show) }

    fun onScan(code: String) {
        state = state.copy(showScanner = false, kodeInput = code)
        checkBarang()
    }

    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarang = false, kodeInput = barang.kode)
        // Both a scan and a pick from the search write the code into kodeInput and reuse the
        // lookup in checkBarang.
        checkBarang()
    }

    /**
     * Resets the whole entry. The null input makes the screen move focus back to the code field.
     */
    fun clearInput() { state = state.copy(kodeInput = "", input = null, selectedVarian = null, stokSistem = null, fisikInput = "") }

    /** Finds the typed code (item code or variant barcode); a blank code opens the item search. */
    fun checkBarang() {
        val code = state.kodeInput.trim()
        if (code.isEmpty()) return openFindBarang()
        scope.launch {
            // The lookup uses the lokasi that is current when the coroutine starts.
            val input = repositorySwitcher.getBarangRepository().findForInput(code, state.lokasi)
            if (input == null) {
                toast("Barang tidak ditemukan", ToastLevel.Warning)
                openFindBarang()
                return@launch
            }
            // The item's own code replaces whatever was typed. The variant picker opens only when
            // the item has variants and the lookup did not already return one.
            state = state.copy(
                input = input, kodeInput = input.barang.kode, selectedVarian = input.varian, fisikInput = "",
                showVarianPicker = input.varianList.isNotEmpty() && input.varian == null
            )
            // This runs after the state update, so loadStokSistem sees the new input and variant.
            loadStokSistem()
        }
    }

    fun selectVarian(varian: BarangVarianEntity) {
        state = state.copy(selectedVarian = varian, showVarianPicker = false)
        scope.launch { loadStokSistem() }
    }

    fun dismissVarian() { state = state.copy(showVarianPicker = false) }

    /** An item with variants is counted per variant: its system stock is the variant's. */
    private suspend fun loadStokSistem() {
        val input = state.input ?: return
        val varian = state.selectedVarian
        // A null stock here marks an item that has variants but no chosen variant. Save relies on
        // this null to ask for a variant. For items without variants, a null variant id is passed.
        val stok = if (input.varianList.isNotEmpty() && varian == null) null
            else repository.getStokSistem(input.barang.kode, state.lokasi, varian?.id)
        state = state.copy(stokSistem = stok)
    }

    fun onFisikChange(text: String) { state = state.copy(fisikInput = text) }

    fun save() {
        val input = state.input ?: return toast("Pilih barang dulu", ToastLevel.Warning)
        // At this point input is set, so a null stock means no variant has been chosen yet. The
        // picker is reopened.
        if (state.stokSistem == null) {
            state = state.copy(showVarianPicker = true)
            return toast("Pilih varian dulu", ToastLevel.Warning)
        }
        if (state.fisikInput.isBlank()) return toast("Isi stok fisik dulu", ToastLevel.Warning)
        val varian = state.selectedVarian
        // isProcessing is set before the launch, so the button is disabled at once.
        state = state.copy(isProcessing = true)
        scope.launch {
            try {
                val row = repository.save(
                    StockOpnameModel(
                        IdGenerator.generateTrxNo(TransactionType.STOCK_OPNAME), DateTimeUtils.getCurrentDateTimeString(), input.barang.kode,
                        input.barang.nama + (varian?.let { " (${it.label()})" } ?: ""), varian?.id, state.lokasi,
                        stokFisik = toDoubleLocale(state.fisikInput), userId = sessionManager.getUserId()
                    )
                )
                // The entry is cleared only on success. If saving fails, the code, variant and
                // count stay in place for another try.
                clearInput()
                toast("Stok ${row.namaBarang} disesuaikan, selisih ${row.selisih.formatThousandSeparator()}", ToastLevel.Success)
                loadHistory()
            } catch (e: Exception) {
                toast("Gagal menyimpan: ${e.message}", ToastLevel.Danger)
            } finally {
                // Runs on success and on failure, so the Simpan button is always enabled again.
                state = state.copy(isProcessing = false)
            }
        }
    }

    private suspend fun loadHistory() {
        state = state.copy(isLoading = true)
        try {
            // historyRange turns the period label into the from/to bounds for the query. If the
            // query fails, the previous history list is kept and the error is shown.
            val range = historyRange(state.historyDateFilter)
            val history = repository.getHistory(state.searchTerm, range.from, range.to)
            state = state.copy(history = history)
        } catch (e: Exception) {
            toast("Gagal memuat riwayat: ${e.message}", ToastLevel.Danger)
        } finally {
            state = state.copy(isLoading = false)
        }
    }

    fun onSearchTermChange(text: String) { state = state.copy(searchTerm = text) }

    /**
     * Each call starts its own load and returns the launched Job.
     */
    fun search() = scope.launch { loadHistory() }

    fun onDateFilterChange(label: String) {
        state = state.copy(historyDateFilter = label)
        search()
    }

    /** Deleting takes the count's difference back out of the stock; undeleting books it again. */
    fun setDeleted(row: StockOpnameModel, deleted: Boolean) = scope.launch {
        try {
            repository.setDeleted(row, deleted)
            toast(if (deleted) "Penyesuaian dihapus" else "Penyesuaian dipulihkan", ToastLevel.Success)
            loadHistory()
            // The stock is reloaded because the row's difference is taken out of, or booked back
            // into, the stock that may be on screen.
            loadStokSistem()
        } catch (e: Exception) {
            toast("Gagal: ${e.message}", ToastLevel.Danger)
        }
    }

    fun toggleDiscrepancy() { state = state.copy(showDiscrepancy = !state.showDiscrepancy) }
}
