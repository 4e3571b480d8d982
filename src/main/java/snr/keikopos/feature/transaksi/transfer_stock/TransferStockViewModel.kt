/*
 * Holds the stock-transfer form in one immutable TransferStockState and replaces it with a
 * modified copy on every user event, so Compose redraws from each new snapshot. The user picks a
 * source and a destination, then enters a code or uses the item search. submitKode runs
 * ResetQtyMatchAction and then AddFromKodeInputAction on the model's own scope, after which the
 * user picks a variant and a unit and types a qty. addItem converts that qty to base units, checks
 * it against the source's stock and appends a line. save writes every line through the transfer
 * repository and clears the form; changing the source empties the list.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.pembelian.label
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.TransferItemModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Names the input that focus should move to next: Kode after the input is cleared, Satuan or Qty
 * after a variant pick, and Qty after a unit change.
 */
enum class FocusTarget { None, Kode, Satuan, Qty }

/**
 * Defaults describe a blank form with qty "1". Once the locations load, the source becomes the
 * first location and the destination the second, so save refuses until a destination exists.
 */
data class TransferStockState(
    val listLokasi: List<LokasiModel> = emptyList(),
    val lokasiAsal: String = "TK",
    val lokasiTujuan: String = "",
    val kodeBarang: String = "",
    val qtyInput: String = "1",
    /** The item with its stock at [lokasiAsal]. */
    val selectedBarang: v_BarangModel? = null,
    val selectedBarangDetail: BarangModel? = null,
    val multiPrices: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val hargaInput: Double = 0.0,
    val focusTarget: FocusTarget = FocusTarget.Kode,
    val needVarianSelection: Boolean = false,
    val availableVarian: List<BarangVarianEntity> = emptyList(),
    val selectedVarianIds: String? = null,
    val varianLabel: String = "",
    /** The qty typed moves all of the item's stock at the source. */
    val isExactQtyMatch: Boolean = false,
    /** The next qty keystroke replaces the preset "1" instead of adding to it. */
    val isFirstQtyInputAfterOpen: Boolean = true,
    val items: List<TransferItemModel> = emptyList(),
    val showFindBarang: Boolean = false,
    val isProcessing: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info
)

class TransferStockViewModel(private val repositorySwitcher: RepositorySwitcher, private val sessionManager: SessionManager) {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope, so later submissions still
     * run. limitedParallelism(1) never runs two launched blocks in parallel, although they can
     * still interleave at suspension points.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Resolved again on every read, so callers always get whatever repository the switcher returns
     * at that moment.
     */
    internal val barangRepository get() = repositorySwitcher.getBarangRepository()

    /**
     * The setter is internal so the action classes in this module can write the state. Every
     * assignment notifies Compose.
     */
    var state: TransferStockState by mutableStateOf(TransferStockState())
        internal set

    init {
        // On the UI thread, after the composition that creates this model has applied its new state.
        scope.launch(Dispatchers.Main) {
            val lokasi = repositorySwitcher.getLokasiRepository().getLokasiList()
            // Example: locations [A, B, C] give source A and destination B. With one location the
            // destination is "", and with none the source keeps the default.
            state = state.copy(listLokasi = lokasi, lokasiAsal = lokasi.firstOrNull()?.kode ?: "TK", lokasiTujuan = lokasi.getOrNull(1)?.kode ?: "")
        }
    }

    /**
     * Changes only the toast fields. The message stays set until consumeToast clears it.
     */
    internal fun notify(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }

    fun consumeToast() { state = state.copy(toastMessage = null) }

    /**
     * Returns a copy without assigning it, so callers can add their own changes. The locations,
     * lines, hargaInput, the qty-match flags, the search flag and the toast carry over unchanged.
     */
    private fun clearInput() = state.copy(
        kodeBarang = "", qtyInput = "1", selectedBarang = null, selectedBarangDetail = null, multiPrices = emptyList(), selectedSatuan = "",
        needVarianSelection = false, availableVarian = emptyList(), selectedVarianIds = null, varianLabel = "", focusTarget = FocusTarget.Kode
    )

    /** The lines were checked against the source's stock, so a new source starts an empty list. */
    fun onLokasiAsalChange(kode: String) { state = clearInput().copy(lokasiAsal = kode, items = emptyList()) }

    /**
     * The lines are kept, because only the source's stock constrains them.
     */
    fun onLokasiTujuanChange(kode: String) { state = state.copy(lokasiTujuan = kode) }

    fun onKodeChange(kode: String) { state = state.copy(kodeBarang = kode) }

    fun openFindBarang() { state = state.copy(showFindBarang = true) }

    fun closeFindBarang() { state = state.copy(showFindBarang = false) }

    /**
     * Closes the search and puts the chosen code into the field, then takes the same lookup path
     * as a typed code.
     */
    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarang = false, kodeBarang = barang.kode)
        submitKode()
    }

    /** Finds the typed code or variant barcode at the source; a blank code opens the item search. */
    fun submitKode() {
        val kode = state.kodeBarang.trim()
        if (kode.isEmpty()) return openFindBarang()
        // Both actions run in order inside one coroutine, so the second starts only after the
        // first returns.
        scope.launch {
            ResetQtyMatchAction(this@TransferStockViewModel)()
            AddFromKodeInputAction(kode, this@TransferStockViewModel)()
        }
    }

    /**
     * Focus goes to the unit picker only when the item has more than one unit price; otherwise it
     * goes straight to qty.
     */
    fun selectVarian(varian: BarangVarianEntity) {
        state = state.copy(
            selectedVarianIds = varian.id, varianLabel = varian.label(), needVarianSelection = false,
            focusTarget = if (state.multiPrices.size > 1) FocusTarget.Satuan else FocusTarget.Qty
        )
    }

    /**
     * Leaves selectedVarianIds null, so addItem asks for a variant again if the item has any.
     */
    fun dismissVarian() { state = state.copy(needVarianSelection = false) }

    fun onSatuanChange(satuan: String) { state = state.copy(selectedSatuan = satuan, focusTarget = FocusTarget.Qty) }

    /**
     * Returns the base units per selected unit, or 1.0 when no listed unit matches (for example,
     * an empty selection). Example: a unit with qty 12 and input 2 gives 24 base units.
     */
    private fun konversi() = state.multiPrices.firstOrNull { it.satuan == state.selectedSatuan }?.qty ?: 1.0

    /** The field selects its text on focus, so the first keystroke already replaces the opening qty: the text is taken as typed. */
    fun onQtyChange(text: String) {
        // Example: stock 24, unit factor 12, typed "2" gives 2 × 12 = 24, so the flag is true.
        // With no item selected it is false.
        val stok = state.selectedBarang?.stok
        state = state.copy(
            qtyInput = text, isFirstQtyInputAfterOpen = false, isExactQtyMatch = stok != null && toDoubleLocale(text) * konversi() == stok
        )
    }

    /** Adds the input as a line in base units; refused when the source has less stock than the list then moves. */
    fun addItem() {
        val barang = state.selectedBarang ?: return notify("Pilih barang dulu", ToastLevel.Warning)
        // A variant is required only when the item has variants.
        if (state.availableVarian.isNotEmpty() && state.selectedVarianIds == null) {
            state = state.copy(needVarianSelection = true)
            return notify("Pilih varian dulu", ToastLevel.Warning)
        }
        // Example: "3" in a unit of 6 gives 18 base units.
        val qty = toDoubleLocale(state.qtyInput) * konversi()
        if (qty <= 0.0) return notify("Qty harus lebih dari 0", ToastLevel.Warning)
        // Lines already added for the same item code count too, across all its variants. Example:
        // stock 20 with 15 already listed means 6 is refused (21 > 20) and 5 is allowed.
        if (qty + state.items.filter { it.kodeBarang == barang.kode }.sumOf { it.qty } > barang.stok) {
            return notify("Stok ${barang.nama} di ${state.lokasiAsal} hanya ${barang.stok.formatThousandSeparator()}", ToastLevel.Warning)
        }
        // The line stores the qty in base units and the item's base unit, using "" when that unit
        // is null. The variant label is appended to the name in parentheses.
        val line = TransferItemModel(
            barang.kode, barang.nama + (if (state.varianLabel.isNotEmpty()) " (${state.varianLabel})" else ""), state.selectedVarianIds, qty,
            barang.satuan ?: ""
        )
        state = clearInput().copy(items = state.items + line)
    }

    /**
     * An index outside the list leaves the list unchanged.
     */
    fun removeItem(index: Int) { state = state.copy(items = state.items.filterIndexed { i, _ -> i != index }) }

    fun save() {
        // Both checks run before any work starts. The destination must be set and must differ from
        // the source, and at least one line must exist.
        if (state.lokasiTujuan.isEmpty() || state.lokasiTujuan == state.lokasiAsal) return notify("Pilih lokasi tujuan yang lain dari asal", ToastLevel.Warning)
        if (state.items.isEmpty()) return notify("Belum ada barang", ToastLevel.Warning)
        // The flag is set before the coroutine starts; the finally block clears it on both success
        // and failure.
        state = state.copy(isProcessing = true)
        scope.launch {
            try {
                // The number is generated inside try, so a failure here also reaches the catch.
                val noTrx = IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK)
                repositorySwitcher.getTransferStockRepository().saveTransfer(
                    noTrx, DateTimeUtils.getCurrentDateTimeString(), state.lokasiAsal, state.lokasiTujuan, sessionManager.getUserId(), state.items
                )
                // Only a successful save clears the lines. After a failure they stay, so the user
                // can save again.
                state = clearInput().copy(items = emptyList())
                ResetQtyMatchAction(this@TransferStockViewModel)()
                notify("Transfer $noTrx tersimpan", ToastLevel.Success)
            } catch (e: Exception) {
                // The exception's message is appended to the danger toast.
                notify("Gagal menyimpan: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isProcessing = false)
            }
        }
    }
}
