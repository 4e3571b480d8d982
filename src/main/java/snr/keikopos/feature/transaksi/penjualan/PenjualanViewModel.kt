/*
 * Runs the sales (penjualan) screen: it holds one Compose-observed PenjualanState, and every user
 * action replaces that state with an updated copy. Repository work goes through the private launch
 * helper on the main dispatcher, and direct database reads are moved to IO with io, so state is
 * only read and written on one thread. Item codes resolve to products and become cart lines whose
 * qty and harga are kept in base units. The cart plus the payment inputs feed buildHead, and that
 * head with the lines is saved, held pending, printed or voided. Actions behind the "Editing"
 * right go through requireEditing, and PPOB purchases call provider repositories and add untaxed
 * sale lines.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.MopulTrxModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.VoidPreviewItem
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange
import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.MopulPostpaidRepository
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.UserRepository

/**
 * Takes its repositories from repositorySwitcher through getters, so each use asks the switcher
 * again and a switched repository applies from the next call on.
 */
class PenjualanViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
    internal val receiptService: ReceiptService,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Default is only the
     * fallback dispatcher, since the launch helper and the poll jobs ask for Main.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    
    /**
     * Each getter is evaluated on every access, not cached, so no repository reference outlives a
     * switch.
     */
    internal val localJualRepository: JualRepository get() = repositorySwitcher.getLocalJualRepository()
    internal val jualRepository: JualRepository get() = repositorySwitcher.getJualRepository()
    internal val barangRepository: BarangRepository get() = repositorySwitcher.getBarangRepository()
    internal val customerRepository: CustomerRepository get() = repositorySwitcher.getCustomerRepository()
    internal val edcRepository: EDCRepository get() = repositorySwitcher.getEDCRepository()
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.getLokasiRepository()
    internal val mopulPrepaidRepository: MopulPrepaidRepository get() = repositorySwitcher.getMopulPrepaidRepository()
    internal val mopulPostpaidRepository: MopulPostpaidRepository get() = repositorySwitcher.getMopulPostpaidRepository()
    internal val userRepository: UserRepository get() = repositorySwitcher.getUserRepository()
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.getHakAksesRepository()

    /**
     * One running status poll per PPOB ref id: pollMopulStatus cancels any earlier job for the
     * same id, and the job removes itself when it finishes.
     */
    internal val mopulStatusJobs = mutableMapOf<String, Job>()
    /**
     * The one action waiting for another user's authorisation; a new requireEditing call replaces
     * it, confirmAuth runs it and closeAuth drops it.
     */
    internal var pendingAuthAction: (() -> Unit)? = null

    // Phone number prefixes per mobile operator
    internal val indosat = listOf("0814", "0815", "0816", "0855", "0856", "0857", "0858")
    /**
     * Lists are matched by detectOperator against the first four digits of the number after
     * normalizeNoHp, so the prefixes are in the 08 form.
     */
    internal val xl = listOf("0817", "0818", "0819", "0859", "0877", "0878")
    internal val axis = listOf("0838", "0837", "0831", "0832")
    internal val telkomsel = listOf("0812", "0813", "0852", "0853", "0821", "0823", "0822", "0851")
    internal val smartfren = listOf("0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888")
    internal val three = listOf("0896", "0897", "0898", "0899", "0895")

    /**
     * Starts in the loading state with location and cart options read from the session;
     * loadInitialData clears isLoading once its fetches finish.
     */
    var state: PenjualanState by mutableStateOf(
        PenjualanState(
            isLoading = true,
            selectedLokasi = sessionManager.getLokasi(),
            autoQty = sessionManager.getAutoQty(),
            autoDisc = sessionManager.getAutoDisc(),
            manualPrice = sessionManager.getManualPrice(),
            isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded(),
            isPpobExpanded = sessionManager.isPpobExpanded()
        )
    )
        /**
         * Other classes read state but cannot assign it, so every change goes through this view
         * model's methods.
         */
        internal set

    /**
     * Loading begins as soon as the view model is constructed, so the repositories behind the
     * switcher must already be usable here.
     */
    init {
        loadInitialData()
    }

    /**
     * Opening the cash screen is gated by the "Editing" right; the route is parked in state and
     * the cancel confirmation is shown first.
     */
    fun requestKasNavigation(route: String) {
        requireEditing { state = state.copy(pendingKasNavigation = route, isConfirmCancelVisible = true) }
    }

    /**
     * Returns the parked route once and clears it, so a second call returns null and the
     * navigation cannot fire twice.
     */
    fun consumePendingKasNavigation(): String? {
        val route = state.pendingKasNavigation
        state = state.copy(pendingKasNavigation = null)
        return route
    }

    /**
     * The last sale saved by this instance, kept only in memory so printInvoice can reprint it
     * after the cart has been cleared.
     */
    private var lastSaved: Pair<JualHeadModel, List<JualDetailModel>>? = null

    /**
     * A fresh transaction number is drawn at start-up and after every reset.
     */
    private fun newNoTrx() = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)

    /** State is read and written on the UI thread only, so no update is lost; the database work runs on IO. */
    private fun launch(block: suspend () -> Unit) {
        // Any Exception thrown by the block becomes a Danger toast with its message, so callers
        // write straight-line code without their own try.
        scope.launch(Dispatchers.Main) { try { block() } catch (e: Exception) { notify("Error: ${e.message}", ToastLevel.Danger) } }
    }
    /**
     * Runs a blocking block on the IO dispatcher and resumes the caller, which is on Main, with
     * its result.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Fetches locations, banks, the product cache, the PPN rate and the pending list one after
     * another, and writes them to state only in the final copy.
     */
    fun loadInitialData() = launch {
        val lokasi = lokasiRepository.getLokasiList().map { it.kode }
        val banks = edcRepository.getBankList()
        snr.keikopos.global.AppState.cachedBarangList = barangRepository.getVBarangList()
        // PPN applies only when the company record has pkp == 1: with pkp 1 and ppnVal 11 the rate
        // is 11, with pkp 0, a null ppnVal or no record it is 0.
        val ppn = io { DatabaseHelper.database.perusahaanDao().select() }?.let { if (it.pkp == 1) it.ppnVal ?: 0.0 else 0.0 } ?: 0.0
        val pending = jualRepository.getPendingList()
        // If any fetch above throws, the helper shows the error and this copy is never made, so
        // isLoading stays true.
        state = state.copy(isLoading = false, availableLokasi = lokasi, availableBanks = banks, ppnRate = ppn, noTrx = newNoTrx(), pendingList = pending)
    }

    // ── Toast & focus ───────────────────────────────────────────────
    fun notify(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }
    /**
     * An Info-level shortcut for notify.
     */
    fun showToast(message: String) = notify(message, ToastLevel.Info)
    /**
     * The toast is one-shot: the screen clears it after showing it, so the same message can be
     * shown again.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }
    /**
     * Sets both the one-shot request (cleared by consumeFocus) and activeFocus, which remembers
     * the target after the request is consumed.
     */
    fun updateFocusTarget(target: PenjualanState.FocusTarget) { state = state.copy(focusRequesterTarget = target, activeFocus = target) }
    fun consumeFocus() { state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.None) }

    // ── Header ──────────────────────────────────────────────────────
    fun onLokasiChange(lokasi: String) { state = state.copy(selectedLokasi = lokasi) }
    /**
     * The POS flag decides whether saveTransaction also prints a receipt.
     */
    fun onPosToggle(enabled: Boolean) { state = state.copy(isPosEnabled = enabled) }
    fun onCustomKategoriChange(list: List<String>) { state = state.copy(customKategori = list) }
    fun setSelectedPopulerIds(ids: List<String>) { state = state.copy(selectedPopulerIds = ids) }
    /**
     * Changing the category also reloads the history list.
     */
    fun navigateHistoryCategory(category: String) = onHistorySearchCategoryChange(category)

    // ── Item input ──────────────────────────────────────────────────
    fun onInputKodeBarcodeChange(kode: String) { state = state.copy(kodeInput = kode) }
    /**
     * Alias of onInputKodeBarcodeChange, kept for callers that use this name.
     */
    fun onKodeInputChange(kode: String) = onInputKodeBarcodeChange(kode)
    fun onQtyInputChange(qty: String) { state = state.copy(qtyInput = qty) }
    fun onHargaInputChange(harga: String) { state = state.copy(hargaInput = harga) }
    /**
     * Alias of onBarangInputSubmit.
     */
    fun addFromKodeInput() = onBarangInputSubmit()
    fun openFindBarang() { state = state.copy(isFindBarangVisible = true) }
    fun closeFindBarang() { state = state.copy(isFindBarangVisible = false) }

    /** Item code, else variant barcode, else unit (multi-price) barcode; an unknown code opens the item search. */
    fun onBarangInputSubmit() {
        // Only surrounding blanks are trimmed; an empty code opens the item search instead of
        // looking anything up.
        val kode = state.kodeInput.trim()
        if (kode.isEmpty()) return openFindBarang()
        launch {
            // The item-code lookup is limited to the selected location.
            var barang = barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
            // A variant barcode is tried only when the code is not an item code; the variant's
            // kodeBarang then selects the item.
            val varian = if (barang == null) jualRepository.getVarianByBarcode(kode) else null
            if (varian != null) barang = barangRepository.getVBarangByKodeAndLokasi(varian.kodeBarang ?: "", state.selectedLokasi)
            // A unit barcode is tried last, when neither lookup found an item, and the first
            // matching unit is used.
            val unit = if (barang == null) barangRepository.getMultiPriceByBarcode(kode).firstOrNull() else null
            if (unit != null) barang = barangRepository.getVBarangByKodeAndLokasi(unit.kode ?: "", state.selectedLokasi)
            // Branch order matters: a code found as a variant adds that variant at once, a unit
            // code adds in that unit, and a plain item code may still open the variant selector.
            when {
                barang == null -> {
                    notify("Barang $kode tidak ditemukan", ToastLevel.Warning)
                    // The code field is cleared so the next scan starts empty while the search
                    // sheet is open.
                    state = state.copy(isFindBarangVisible = true, kodeInput = "")
                }
                // The variant is known from its barcode, so the selector is skipped.
                varian != null -> addBarang(barang, varian)
                // Example: a unit with qty 12 adds qtyInput × 12 base units at that unit's price
                // divided by 12.
                unit != null -> addBarang(barang, null, unit)
                else -> pickVarianOrAdd(barang)
            }
        }
    }

    /**
     * The search sheet closes before the lookup starts so the variant selector does not open
     * underneath it.
     */
    fun onBarangSelectedFromModal(barang: v_BarangModel) {
        state = state.copy(isFindBarangVisible = false)
        launch { pickVarianOrAdd(barang) }
    }

    private suspend fun pickVarianOrAdd(barang: v_BarangModel) {
        // Variants are read straight from the DAO on IO; an item without variants goes into the
        // cart directly.
        val varians = io { DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode) }
        if (varians.isEmpty()) addBarang(barang, null)
        else state = state.copy(activeBarang = barang, varianOptions = varians, showVarianSelector = true)
    }

    /**
     * Needs the activeBarang stored by pickVarianOrAdd; without it the choice is ignored.
     */
    fun onSelectVarian(varian: BarangVarianEntity) {
        val barang = state.activeBarang ?: return
        state = state.copy(showVarianSelector = false)
        addBarang(barang, varian)
    }
    /**
     * Alias of onSelectVarian.
     */
    fun selectVarian(varian: BarangVarianEntity) = onSelectVarian(varian)
    /**
     * Clearing activeBarang means a later variant choice is ignored until an item is picked again.
     */
    fun dismissVarian() { state = state.copy(showVarianSelector = false, activeBarang = null) }

    /**
     * Joins whichever of nilai1 and nilai2 are non-null with " / ", for example "Merah / XL", and
     * the result is appended to the line name in brackets.
     */
    private fun varianLabel(v: BarangVarianEntity) = listOfNotNull(v.nilai1, v.nilai2).joinToString(" / ")

    /**
     * Recomputes a line for a new qty and price and scales its discount by the same ratio as the
     * subtotal: subtotal 10000 with discount 1000, doubled to 20000, gets discount 2000; an old
     * subtotal of 0 gives discount 0.
     */
    private fun recalc(d: JualDetailModel, qty: Double, harga: Double = d.harga ?: 0.0): JualDetailModel {
        val old = d.subTotal ?: 0.0
        val sub = qty * harga
        val disc = if (old > 0) (d.subDiscount ?: 0.0) * sub / old else 0.0
        return d.copy(qty = qty, harga = harga, subTotal = sub, subDiscount = disc)
    }

    /**
     * Adds qtyInput units of the item (of [unit], a multi-price unit, when given); with autoQty the same item,
     * variant, unit and lokasi adds to its line. Lines keep qty and harga in base units.
     */
    private fun addBarang(barang: v_BarangModel, varian: BarangVarianEntity?, unit: BarangMultiPriceModel? = null) {
        // k is the unit's base-unit count; a missing or non-positive unit qty counts as 1.
        val k = unit?.qty?.takeIf { it > 0 } ?: 1.0
        // A blank, unparsable or non-positive qty input counts as 1; qtyInput "2" with a unit of
        // 12 gives 24 base units.
        val qty = (toDoubleLocale(state.qtyInput).takeIf { it > 0 } ?: 1.0) * k
        // The price for the current customer's price type, if the item has one.
        val customerHarga = barang.hargaCustomer.firstOrNull { it.first == state.customerTipeHarga }?.second
        // A typed price is used only when manualPrice is on and the input is positive, and is
        // divided by k to become a base-unit price.
        val manual = toDoubleLocale(state.hargaInput).takeIf { state.manualPrice && it > 0 }?.div(k)
        // Price order: typed price, unit price ÷ k, variant price, customer price, item price,
        // then 0; a unit priced 60000 with k 12 gives 5000 per base unit.
        val harga = manual ?: unit?.harga?.takeIf { it > 0 }?.div(k) ?: varian?.harga?.takeIf { it > 0 } ?: customerHarga ?: barang.harga ?: 0.0
        val cart = state.cartItems.toMutableList()
        // Lines merge only for the same item, variant, location and conversion, so the same item
        // in another unit gets its own line.
        val idx = cart.indexOfFirst { it.kodeBarang == barang.kode && it.varianId == varian?.id && it.lokasi == state.selectedLokasi && it.konversi == k }
        if (state.autoQty && idx >= 0) {
            // A merge keeps the line's existing price and rescales its discount through recalc;
            // the price found above is not used.
            cart[idx] = recalc(cart[idx], (cart[idx].qty ?: 0.0) + qty)
        } else {
            // With autoDisc the item's disc is a percent of the line subtotal: 24000 at disc 10
            // gives a discount of 2400.
            val sub = qty * harga
            cart += JualDetailModel(
                kodeBarang = barang.kode, namaBarang = barang.nama + (varian?.let { " (${varianLabel(it)})" } ?: ""),
                satuan = unit?.satuan ?: barang.satuan, konversi = k, qty = qty, harga = harga, hargaAsli = harga.takeIf { manual == null } ?: barang.harga,
                subDiscount = if (state.autoDisc) sub * (barang.disc ?: 0.0) / 100.0 else 0.0, subTotal = sub,
                lokasi = state.selectedLokasi, varianId = varian?.id, bkp = barang.bkp, hpp = barang.hpp ?: 0.0
            )
        }
        // Selects the merged line or the new last line, resets the inputs to qty "1" and bumps
        // kodeInputRefresh on every add.
        state = state.copy(
            cartItems = cart, selectedCartIndex = if (idx >= 0 && state.autoQty) idx else cart.lastIndex,
            kodeInput = "", qtyInput = "1", hargaInput = "", kodeInputRefresh = state.kodeInputRefresh + 1, activeBarang = null
        )
        // Focus goes back to the code field for the next scan.
        updateFocusTarget(PenjualanState.FocusTarget.Kode)
    }

    // ── Cart lines ──────────────────────────────────────────────────
    fun selectCartItem(index: Int) { state = state.copy(selectedCartIndex = index) }

    /**
     * Steps by one whole display unit: a line of 24 with konversi 12 becomes 36 or 12.
     */
    private fun changeQty(index: Int, units: Int) {
        val d = state.cartItems.getOrNull(index) ?: return
        val qty = (d.qty ?: 0.0) + units * (d.konversi ?: 1.0)
        // Reaching zero or below removes the line instead of keeping a zero-qty line.
        if (qty <= 0.0) return removeFromCart(index)
        state = state.copy(cartItems = state.cartItems.toMutableList().also { it[index] = recalc(d, qty) })
    }
    fun incrementQty(index: Int) = changeQty(index, 1)
    fun decrementQty(index: Int) = changeQty(index, -1)
    /**
     * Drops the line at index and clears the selection; an index outside the cart leaves the lines
     * as they were.
     */
    fun removeFromCart(index: Int) {
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index }, selectedCartIndex = -1)
    }

    /** Moves the line to the item's next price level (harga, grosir, special, customer prices). */
    fun cycleHarga(index: Int) {
        // The line is read now, but the new price is written after the product is fetched.
        val d = state.cartItems.getOrNull(index) ?: return
        launch {
            // The product is fetched by code alone, without the location, and a missing product
            // ends the cycle silently.
            val b = barangRepository.getVBarangByKode(d.kodeBarang ?: "") ?: return@launch
            val k = d.konversi ?: 1.0
            // Candidate prices are harga, grosir, special, then the customer prices, each divided
            // by the line's conversion, with non-positive values and duplicates dropped in that
            // order.
            val levels = (listOfNotNull(b.harga, b.hargaGrosir, b.hargaSpecial) + b.hargaCustomer.map { it.second })
                .filter { it > 0 }.map { it / k }.distinct()
            if (levels.size < 2) return@launch notify("Barang ini hanya punya satu harga", ToastLevel.Info)
            // Takes the level after the current price and wraps around; with [5000, 4500, 4000]
            // and a current 4000 the next is 5000, and a price not in the list (index -1) starts
            // at the first level.
            val next = levels[(levels.indexOf(d.harga ?: 0.0) + 1) % levels.size]
            state = state.copy(cartItems = state.cartItems.toMutableList().also { it[index] = recalc(d, d.qty ?: 0.0, next) })
        }
    }

    // ── Line edit ───────────────────────────────────────────────────
    fun openEditItem(item: JualDetailModel, index: Int) { launch { openEditItemBody(this, item, index) } }
    /**
     * Edit inputs are held in state as text until saveEditItem parses them.
     */
    fun onEditQtyChange(v: String) { state = state.copy(editQtyInput = v) }
    fun onEditHargaChange(v: String) { state = state.copy(editHargaInput = v) }
    fun onEditDiscountChange(v: String) { state = state.copy(editDiscountInput = v) }
    fun onEditLokasiChange(v: String) { state = state.copy(editLokasiInput = v) }
    /**
     * Picking a unit fills in that unit's price from availableSatuan, in display units; an unknown
     * unit keeps the typed price.
     */
    fun onEditSatuanChange(v: String) {
        val mp = state.availableSatuan.firstOrNull { it.satuan == v }
        state = state.copy(editSatuanInput = v, editHargaInput = mp?.harga?.let { formatInputNumber(it) } ?: state.editHargaInput)
    }
    /**
     * The variant sheet opens only when the item being edited has variants.
     */
    fun openEditItemVarian(index: Int) {
        if (state.editVarianList.isEmpty()) return notify("Barang ini tidak punya varian", ToastLevel.Info)
        state = state.copy(showEditVarian = true, editItemIndex = index)
    }
    /** A blank id only closes the variant sheet; a variant takes its own price, and leaving a priced variant the unit's price. */
    fun onEditVarianChange(id: String, label: String) {
        // A blank id is the sheet's close signal and changes nothing else.
        if (id.isBlank()) { state = state.copy(showEditVarian = false); return }
        // The line being edited is looked up by editItemIndex; it may be null, and then the
        // conversion counts as 1.
        val line = state.cartItems.getOrNull(state.editItemIndex)
        // A priced variant's base price times the line's conversion gives a display price, so 5000
        // with konversi 12 becomes 60000. Otherwise, when the line's current variant had its own
        // price, the chosen unit's price replaces it; in every other case the typed price stays.
        val harga = varianHarga(id)?.times(line?.konversi ?: 1.0)
            ?: state.availableSatuan.firstOrNull { it.satuan == state.editSatuanInput }?.harga?.takeIf { varianHarga(line?.varianId) != null }
        state = state.copy(showEditVarian = false, editVarianId = id, selectedVarianLabel = label,
            editHargaInput = harga?.let(::formatInputNumber) ?: state.editHargaInput)
    }
    /**
     * The positive price of the variant with this id in editVarianList; no match or a non-positive
     * price gives null.
     */
    private fun varianHarga(id: String?) = state.editVarianList.firstOrNull { it.id == id }?.harga?.takeIf { it > 0 }
    fun closeEditItem() { state = state.copy(isEditItemVisible = false, editItemIndex = -1, showEditVarian = false) }

    /** Writes the edit back; a changed price needs the "Editing" right (or the manual-price setting). */
    fun saveEditItem() {
        // Without a line at editItemIndex the edit just closes.
        val d = state.cartItems.getOrNull(state.editItemIndex) ?: return closeEditItem()
        val mp: BarangMultiPriceModel? = state.availableSatuan.firstOrNull { it.satuan == state.editSatuanInput }
        // Conversion comes from the chosen unit, else the line's own, else 1.
        val k = mp?.qty?.takeIf { it > 0 } ?: d.konversi ?: 1.0
        // Inputs are in display units and are converted to base units: qty "2" and harga "60000"
        // with k 12 give qty 24 and harga 5000.
        val qty = toDoubleLocale(state.editQtyInput) * k
        if (qty <= 0) return notify("Qty harus lebih dari 0", ToastLevel.Warning)
        val harga = toDoubleLocale(state.editHargaInput) / k
        // The write is wrapped in a closure so it can run at once or later, after authorisation.
        val apply = {
            val base = d.namaBarang?.substringBefore(" (") ?: ""
            val label = state.editVarianList.firstOrNull { it.id == state.editVarianId }?.let { " (${varianLabel(it)})" } ?: ""
            val line = d.copy(
                qty = qty, harga = harga, konversi = k, satuan = state.editSatuanInput.ifBlank { d.satuan },
                lokasi = state.editLokasiInput.ifBlank { d.lokasi }, varianId = state.editVarianId,
                namaBarang = base + label, subTotal = qty * harga, subDiscount = toDoubleLocale(state.editDiscountInput),
                hargaAsli = varianHarga(state.editVarianId) ?: if (mp != null) (mp.harga ?: 0.0) / k else d.hargaAsli
            )
            state = state.copy(cartItems = state.cartItems.toMutableList().also { it[state.editItemIndex] = line })
            closeEditItem()
        }
        // No authorisation is needed when the price is unchanged, manual price is on, the price is
        // the chosen unit's own price (-1 stands for no unit, so it never matches) or the
        // variant's price; any other change needs the "Editing" right.
        if (harga != d.harga && !state.manualPrice && !(harga * k == (mp?.harga ?: -1.0)) && harga != varianHarga(state.editVarianId)) requireEditing(apply)
        else apply()
    }

    // ── Customer ────────────────────────────────────────────────────
    fun openFindCustomer() { state = state.copy(isFindCustomerVisible = true) }
    /**
     * Closing the search sheet keeps the current customer.
     */
    fun closeFindCustomer() { state = state.copy(isFindCustomerVisible = false) }
    fun dismissCustomerSheet() = closeFindCustomer()
    fun openAddCustomer() { state = state.copy(isAddCustomerVisible = true) }
    fun closeAddCustomer() { state = state.copy(isAddCustomerVisible = false) }
    /**
     * The customer's price type is used by addBarang for lines added afterwards; lines already in
     * the cart keep their prices.
     */
    fun addSelectedCustomer(c: CustomerModel) {
        state = state.copy(
            customerKode = c.kode, customerNama = c.nama, customerModel = c, customerSaldo = c.saldo ?: 0.0,
            customerTipeHarga = c.customerTypeNama, isFindCustomerVisible = false, customerIdInput = ""
        )
    }
    fun onCustomerIdChange(id: String) { state = state.copy(customerIdInput = id) }
    fun onCustomerKodeChange(kode: String) = onCustomerIdChange(kode)
    fun addCustomerFromKodeInput() = findCustomerById(state.customerIdInput)
    /**
     * A blank id opens the customer search instead of looking anything up.
     */
    fun findCustomerById(id: String) {
        if (id.isBlank()) return openFindCustomer()
        launch {
            // Loads the whole customer list and matches the trimmed input against kode, ignoring
            // case, or against id exactly.
            val c = customerRepository.getCustomerList().firstOrNull { it.kode.equals(id.trim(), true) || it.id == id.trim() }
            if (c != null) addSelectedCustomer(c)
            else { notify("Customer $id tidak ditemukan", ToastLevel.Warning); openFindCustomer() }
        }
    }
    /**
     * Only the two validation exception types become warnings with the repository's message; any
     * other failure reaches the launch helper's error toast.
     */
    fun addNewCustomer(kode: String, nama: String, alamat: String, tlp: String) = launch {
        try {
            // The saved customer returned by the repository becomes the current customer before
            // the add sheet closes.
            addSelectedCustomer(customerRepository.addCustomer(CustomerModel(kode = kode, nama = nama, alamat = alamat, tlp = tlp)))
            closeAddCustomer()
            notify("Customer $nama ditambahkan", ToastLevel.Success)
        } catch (e: IllegalStateException) { notify(e.message ?: "", ToastLevel.Warning) }
        catch (e: IllegalArgumentException) { notify(e.message ?: "", ToastLevel.Warning) }
    }

    // ── Payment ─────────────────────────────────────────────────────
    fun onCashInputChange(v: String) { state = state.copy(cashInput = v) }
    /**
     * Alias for numpad input.
     */
    fun onCashInputNumpadChange(v: String) = onCashInputChange(v)
    fun onCardInputChange(v: String) { state = state.copy(cardInput = v) }
    fun onDiscAkhirChange(v: String) { state = state.copy(discAkhirInput = v) }
    fun onPaymentBankChange(bank: String) { state = state.copy(selectedBank = bank) }
    fun onNoKartuChange(no: String) { state = state.copy(nomorKartu = no) }
    /**
     * Only the exact string "Kartu" selects card; the whole totalBayar moves to the chosen side
     * and the other side is set to "0".
     */
    fun setPaymentMethod(method: String) {
        val card = method == "Kartu"
        state = state.copy(
            isCardPayment = card, cardInput = if (card) formatInputNumber(state.totalBayar) else "0",
            cashInput = if (card) "0" else formatInputNumber(state.totalBayar)
        )
    }
    fun setPaymentTab(tab: String) = setPaymentMethod(tab)
    /**
     * Focuses the bank field for card payment and the cash field otherwise.
     */
    fun openPaymentModal() = updateFocusTarget(if (state.isCardPayment) PenjualanState.FocusTarget.Bank else PenjualanState.FocusTarget.Cash)
    /**
     * Clears the upgrade dialog and its message together.
     */
    fun clearUpgradeDialog() { state = state.copy(showUpgradeDialog = false, upgradeMessage = null) }

    // ── Save ────────────────────────────────────────────────────────
    fun openPendingSaveConfirm() {
        // An empty cart cannot be saved.
        if (state.cartItems.isEmpty()) return notify("Keranjang masih kosong", ToastLevel.Warning)
        state = state.copy(isPendingSaveVisible = true)
    }
    fun closePendingSave() { state = state.copy(isPendingSaveVisible = false) }
    /**
     * The dialog is closed first, so each branch starts with it hidden.
     */
    fun confirmPendingSave() {
        state = state.copy(isPendingSaveVisible = false)
        when {
            // A card amount without a bank stops the save, and focus goes to the bank field.
            state.isCardPayment && toDoubleLocale(state.cardInput) > 0 && state.selectedBank.isBlank() -> {
                notify("Pilih bank untuk pembayaran kartu", ToastLevel.Warning)
                updateFocusTarget(PenjualanState.FocusTarget.Bank)
            }
            // Change below -0.005 counts as underpaid; smaller negatives are treated as rounding
            // and the sale saves.
            state.kembali < -0.005 -> state = state.copy(showUnderpaidConfirmation = true)
            else -> saveTransaction()
        }
    }
    /** The rest goes on a card. */
    fun handleUnderpaidYes() {
        // kembali is negative here, so subtracting it adds the shortfall to the card: card 0 with
        // kembali -20000 becomes card 20000.
        state = state.copy(
            showUnderpaidConfirmation = false, isCardPayment = true,
            cardInput = formatInputNumber(toDoubleLocale(state.cardInput) - state.kembali)
        )
        // Without a bank the user has to pick one and save again; with a bank the sale saves at
        // once.
        if (state.selectedBank.isBlank()) {
            notify("Pilih bank dan isi no. kartu untuk sisa pembayaran, lalu simpan", ToastLevel.Info)
            updateFocusTarget(PenjualanState.FocusTarget.Bank)
        } else saveTransaction()
    }
    /** Saved as is: the unpaid part becomes the customer's receivable. */
    fun handleUnderpaidNo() { state = state.copy(showUnderpaidConfirmation = false); saveTransaction() }
    /**
     * Cancelling keeps the cart and the payment inputs for correction.
     */
    fun handleUnderpaidCancel() { state = state.copy(showUnderpaidConfirmation = false) }

    /**
     * Builds the sale header as a snapshot of the current state, so later edits do not change a
     * head already handed off.
     */
    private fun buildHead(): JualHeadModel {
        val s = state
        // Negative change is not paid out: with kembali -20000 the head stores kembali 0 and
        // piutang 20000.
        val kembali = s.kembali.coerceAtLeast(0.0)
        // The card amount counts when card payment is chosen or any card amount was typed, so a
        // split cash and card payment keeps both parts.
        val card = if (s.isCardPayment || toDoubleLocale(s.cardInput) > 0) toDoubleLocale(s.cardInput) else 0.0
        // tunai is the cash kept after change: cash 150000 with kembali 50000 gives tunai 100000;
        // bank and card number are stored only when a card amount exists.
        return JualHeadModel(
            noTrx = s.noTrx, tanggal = DateTimeUtils.getCurrentDateTimeString(), kodeCustomer = s.customerKode,
            namaCustomer = s.customerNama, userId = sessionManager.getUserId(), lokasi = s.selectedLokasi,
            subtotal = s.subtotal, diskonItem = s.discountTotal, diskonAkhir = toDoubleLocale(s.discAkhirInput),
            grandTotal = s.grandTotal, ppn = s.ppnAmount, totalBayar = s.totalBayar,
            tunai = toDoubleLocale(s.cashInput) - kembali, nonTunai = card,
            bank = s.selectedBank.takeIf { card > 0 }, noKartu = s.nomorKartu.takeIf { card > 0 },
            kembali = kembali, piutang = (-s.kembali).coerceAtLeast(0.0)
        )
    }

    /**
     * isSaving stops a second save while one is running; the head and lines are taken before the
     * coroutine starts.
     */
    fun saveTransaction() {
        if (state.isSaving) return
        val head = buildHead()
        val lines = state.cartItems
        state = state.copy(isSaving = true)
        launch {
            // If the repository save throws, the steps after it are skipped, the cart stays for
            // another try, and the finally still clears isSaving.
            try {
                jualRepository.saveTransaction(head, lines)
                // Kept so an empty cart can reprint this sale.
                lastSaved = head to lines
                // Cash drawer failures are swallowed so hardware trouble cannot stop the steps
                // after a save that already succeeded.
                try { io { PeripheralManager.openCashDrawerIfConfigured(head.tunai, sessionManager) } } catch (_: Exception) {}
                // Printing runs before the reset, while the cart still holds the saved lines, so
                // printInvoice prints from the cart.
                if (state.isPosEnabled) printInvoice()
                resetTransaction()
                // The change shown comes from the saved head, already clamped at 0.
                state = state.copy(showChangeModal = true, lastChange = head.kembali)
                notify("Transaksi ${head.noTrx} tersimpan", ToastLevel.Success)
            } finally { state = state.copy(isSaving = false) }
        }
    }
    /**
     * Closing the change dialog puts focus back on the code field for the next sale.
     */
    fun closeChangeModal() { state = state.copy(showChangeModal = false); updateFocusTarget(PenjualanState.FocusTarget.Kode) }

    /** Prints the cart (a bill) when it has lines, else the last saved sale. */
    fun printInvoice() {
        // A non-empty cart prints as a bill built from current state; otherwise the last saved
        // sale prints, and with neither only a warning is shown.
        val (head, lines) = if (state.cartItems.isNotEmpty()) buildHead() to state.cartItems
            else lastSaved ?: return notify("Belum ada transaksi untuk dicetak", ToastLevel.Warning)
        launch {
            // The shop name comes from the company record, empty when missing, and the value
            // returned by print is shown as the port in the toast.
            val port = io {
                val toko = DatabaseHelper.database.perusahaanDao().select()?.naPer ?: ""
                receiptService.print(receiptService.formatReceipt(toko, head, lines), sessionManager)
            }
            notify("Struk ${head.noTrx} dicetak ke $port", ToastLevel.Info)
        }
    }

    /**
     * Starts a new sale with the default customer "000" / "UMUM"; the location, the pending list,
     * the history and lastSaved stay as they are.
     */
    fun resetTransaction() {
        state = state.copy(
            cartItems = emptyList(), selectedCartIndex = -1, noTrx = newNoTrx(), customerKode = "000", customerNama = "UMUM",
            customerModel = null, customerSaldo = 0.0, customerTipeHarga = null, cashInput = "0", cardInput = "0",
            pointPayInput = "0", discAkhirInput = "0", isCardPayment = false, selectedBank = "", nomorKartu = "",
            kodeInput = "", qtyInput = "1", hargaInput = ""
        )
    }

    // ── Pending ─────────────────────────────────────────────────────
    fun savePendingTransaction() {
        // Holding needs a non-empty cart; the head is built just as for a real sale.
        if (state.cartItems.isEmpty()) return notify("Keranjang masih kosong", ToastLevel.Warning)
        val head = buildHead()
        val lines = state.cartItems
        launch {
            // If the repository call throws, the cart is kept; the reset and the list refresh run
            // only after it returns.
            jualRepository.savePending(head, lines)
            resetTransaction()
            val pending = jualRepository.getPendingList()
            state = state.copy(pendingList = pending)
            notify("Transaksi ${head.noTrx} di-pending", ToastLevel.Success)
        }
    }
    fun openPendingList() = launch {
        // Refreshes the list before showing it so the sheet opens with current entries.
        val pending = jualRepository.getPendingList()
        state = state.copy(pendingList = pending, isPendingVisible = true)
    }
    fun closePendingList() { state = state.copy(isPendingVisible = false) }
    fun applyPending(head: JualHeadModel) {
        // Refuses while the cart has lines, so a held sale never overwrites the cart.
        if (state.cartItems.isNotEmpty()) return notify("Simpan atau pending keranjang sekarang dulu", ToastLevel.Warning)
        launch {
            // The lines are fetched by the held sale's number and loaded, and the pending list is
            // then read again.
            val lines = jualRepository.takePending(head.noTrx)
            loadIntoCart(head, lines)
            val pending = jualRepository.getPendingList()
            state = state.copy(isPendingVisible = false, pendingList = pending)
        }
    }

    /**
     * Restores lines, number, customer code and name, end discount and card data from the head;
     * cash and card amounts are not restored.
     */
    private suspend fun loadIntoCart(head: JualHeadModel, lines: List<JualDetailModel>) {
        val customer = customerRepository.getCustomerList().firstOrNull { it.kode == head.kodeCustomer }
        state = state.copy(
            cartItems = lines, noTrx = head.noTrx, customerKode = head.kodeCustomer ?: "000", customerNama = head.namaCustomer ?: "UMUM",
            discAkhirInput = formatInputNumber(head.diskonAkhir), selectedBank = head.bank ?: "", nomorKartu = head.noKartu ?: ""
        )
        // When the customer still exists, its full record and price type replace the head's code
        // and name; otherwise those stay without a model.
        customer?.let(::addSelectedCustomer)
    }

    // ── History ─────────────────────────────────────────────────────
    fun toggleHistory() {
        // History is loaded and focused only when the panel opens, not when it closes.
        state = state.copy(showHistory = !state.showHistory)
        if (state.showHistory) { loadTransactions(); updateFocusTarget(PenjualanState.FocusTarget.History) }
    }
    fun loadTransactions() = launch {
        val s = state
        // Today's date is passed from java.time to kotlinx.datetime through its ISO text.
        val today = kotlinx.datetime.LocalDate.parse(java.time.LocalDate.now().toString())
        // The range comes from the filter label, with the custom start and end dates used by the
        // filter that needs them.
        val range = resolveDateRange(mapLabelToDateFilter(s.historyDateFilter), today, s.historyStartDate, s.historyEndDate)
        state = state.copy(isHistoryLoading = true)
        // Searching by the "Customer" category searches customers; any other category searches the
        // default way.
        val list = jualRepository.getHistory(range.from, range.to, s.historySearchQuery.trim(), s.historySearchCategory == "Customer")
        state = state.copy(historyList = list, isHistoryLoading = false)
    }
    /**
     * Every filter or search change reloads the list straight away.
     */
    fun onHistoryDateFilterChange(v: String) { state = state.copy(historyDateFilter = v); loadTransactions() }
    fun onHistoryStartDateChange(v: String) { state = state.copy(historyStartDate = v); loadTransactions() }
    fun onHistoryEndDateChange(v: String) { state = state.copy(historyEndDate = v); loadTransactions() }
    fun onHistorySearchQueryChange(v: String) { state = state.copy(historySearchQuery = v); loadTransactions() }
    fun onHistorySearchCategoryChange(v: String) { state = state.copy(historySearchCategory = v); loadTransactions() }
    /**
     * Aliases of the change handlers above.
     */
    fun setHistoryDateFilter(v: String) = onHistoryDateFilterChange(v)
    fun setHistoryStartRange(v: String) = onHistoryStartDateChange(v)
    fun setHistoryEndRange(v: String) = onHistoryEndDateChange(v)
    fun setHistorySearchCategory(v: String) = onHistorySearchCategoryChange(v)
    /** The server is not rebuilt: the history is this machine's, so search and "more" read it again. */
    fun searchServerHistory(query: String) = onHistorySearchQueryChange(query)
    /**
     * The page number is ignored; the list is just read again.
     */
    fun loadMoreServerHistory(@Suppress("UNUSED_PARAMETER") page: Int) { loadTransactions() }
    /**
     * The list argument is ignored; both calls only reload the history.
     */
    fun resyncPending(@Suppress("UNUSED_PARAMETER") list: List<JualHeadModel>) { loadTransactions() }
    fun unsettleAllCards(@Suppress("UNUSED_PARAMETER") list: List<JualHeadModel>) { loadTransactions() }

    /** Shows or hides a sale's lines in the history. */
    fun loadHistoryTransactionDetails(noTrx: String) {
        // Toggles: loaded details are removed to hide them; otherwise they are fetched and stored
        // under the sale number.
        if (noTrx in state.historyDetails) state = state.copy(historyDetails = state.historyDetails - noTrx)
        else launch {
            val details = jualRepository.getDetails(noTrx)
            state = state.copy(historyDetails = state.historyDetails + (noTrx to details))
        }
    }

    /** Loads a saved sale back into the cart to edit it (saving replaces it); needs the "Editing" right. */
    fun loadDraftTransaction(noTrx: String, onLoaded: () -> Unit) {
        // Refuses while the cart has lines, so the loaded sale cannot mix with a current one.
        if (state.cartItems.isNotEmpty()) return notify("Simpan atau pending keranjang sekarang dulu", ToastLevel.Warning)
        // The sale must be in the loaded history list; an unknown number does nothing.
        val head = state.historyList.firstOrNull { it.noTrx == noTrx } ?: return
        // isDeleted 1 marks a deleted sale, which cannot be edited.
        if (head.isDeleted == 1) return notify("Transaksi ini sudah dihapus", ToastLevel.Warning)
        requireEditing {
            launch {
                loadIntoCart(head, jualRepository.getDetails(noTrx))
                // The screens' onLoaded closes the history by toggling it, so it runs while the history is still open.
                onLoaded()
                // Makes sure the history ends closed whatever onLoaded did.
                state = state.copy(showHistory = false)
            }
        }
    }
    fun loadDraftTransactionEdit(index: Int, isMobile: Boolean, onLoaded: (JualHeadModel) -> Unit) {
        // An index outside the history list does nothing; the callback gets the head found at that
        // index.
        val head = state.historyList.getOrNull(index) ?: return
        loadDraftTransaction(head.noTrx) { onLoaded(head) }
    }
    /**
     * Both load the sale at index for editing, with no callback.
     */
    fun applyHistory(index: Int) = loadDraftTransactionEdit(index, false) {}
    fun editHistory(index: Int) = loadDraftTransactionEdit(index, false) {}

    /**
     * Deleting needs the "Editing" right; the list reloads afterwards so the change shows.
     */
    fun deleteHistory(item: JualHeadModel) = requireEditing {
        launch {
            jualRepository.deleteTransaction(item.noTrx)
            notify("Transaksi ${item.noTrx} dihapus", ToastLevel.Success)
            loadTransactions()
        }
    }
    /**
     * Runs on the main dispatcher directly, not through the launch helper.
     */
    fun restoreHistory(item: JualHeadModel) { scope.launch(Dispatchers.Main) { undeleteHistory(item) } }

    // ── Cancel, void, PIN ───────────────────────────────────────────
    fun confirmCancel(shouldClose: Boolean) { state = state.copy(isConfirmCancelVisible = true, confirmCancelShouldClose = shouldClose) }
    /**
     * Closes the cancel confirmation without changing the cart.
     */
    fun closeConfirmCancel() { state = state.copy(isConfirmCancelVisible = false) }
    fun showVoidReason() {
        // The preview shows the first five lines in display units (qty 24 with konversi 12 shows
        // as 2), plus the line count, the total base qty and totalBayar.
        val cart = state.cartItems
        state = state.copy(
            showVoidReasonDialog = true, voidReason = "", supervisorPinVerified = false,
            voidPreview = VoidPreviewData(
                state.noTrx, "VOID", state.customerNama,
                cart.take(5).map { VoidPreviewItem(it.namaBarang ?: "", formatInputNumber((it.qty ?: 0.0) / (it.konversi ?: 1.0)), it.satuan ?: "") },
                cart.size, formatInputNumber(cart.sumOf { it.qty ?: 0.0 }), state.totalBayar
            )
        )
    }
    fun onVoidReasonChange(reason: String) { state = state.copy(voidReason = reason) }
    fun onVoidReasonChanged(reason: String) = onVoidReasonChange(reason)
    /**
     * Clearing confirmCancelShouldClose means a later void will not leave the screen.
     */
    fun closeVoidReason() { state = state.copy(showVoidReasonDialog = false, voidReason = "", confirmCancelShouldClose = false) }
    /**
     * Alias of closeVoidReason.
     */
    fun dismissVoidDialog() = closeVoidReason()

    /** A reason of 3+ characters; above [VOID_PIN_LIMIT] a supervisor PIN first. */
    fun confirmVoidTransaction() {
        // The reason is trimmed before its length is checked, so padding spaces do not count.
        if (state.voidReason.trim().length < 3) return notify("Keterangan pembatalan minimal 3 karakter", ToastLevel.Warning)
        // A total of 250000 is above the 200000 limit, so the PIN dialog opens; the accepted PIN
        // writes the void itself.
        if (state.totalBayar > VOID_PIN_LIMIT && !state.supervisorPinVerified) {
            state = state.copy(showSupervisorPinDialog = true, supervisorPinInput = "", supervisorPinError = null)
            return
        }
        // Within the limit the void is logged without a supervisor.
        writeVoid(null)
    }
    /**
     * Alias of confirmVoidTransaction.
     */
    fun confirmVoid() = confirmVoidTransaction()

    private fun writeVoid(supervisor: String?) {
        // The state is captured before the coroutine, so the log records the cart as it was when
        // the void was confirmed.
        val s = state
        launch {
            jualRepository.insertVoidLog(s.noTrx, DateTimeUtils.getCurrentDateTimeString(), sessionManager.getUserId(), supervisor, s.voidReason.trim(), s.totalBayar, s.cartItems)
            resetTransaction()
            // leaveAfterVoid carries the cancel dialog's close request to the screen, which clears
            // it with consumeLeaveAfterVoid.
            state = state.copy(showVoidReasonDialog = false, voidReason = "", voidPreview = null, leaveAfterVoid = s.confirmCancelShouldClose, confirmCancelShouldClose = false)
            notify("Transaksi dibatalkan dan dicatat di void log", ToastLevel.Success)
        }
    }
    fun consumeLeaveAfterVoid() { state = state.copy(leaveAfterVoid = false) }

    /**
     * Typing clears the previous PIN error.
     */
    fun onSupervisorPinChange(pin: String) { state = state.copy(supervisorPinInput = pin, supervisorPinError = null) }
    /** The PIN is the password of a user holding the "Editing" right. */
    fun onSupervisorPinConfirm() = launch {
        val pin = state.supervisorPinInput
        // The PIN is checked as each "Editing" user's password in turn and the first match wins;
        // an empty PIN matches no one.
        val user = editingUsers().firstOrNull { pin.isNotEmpty() && userRepository.checkPassword(it.id, pin) }
        if (user == null) { state = state.copy(supervisorPinError = "PIN salah"); return@launch }
        state = state.copy(showSupervisorPinDialog = false, supervisorPinVerified = true)
        // The matching user's userId is logged as the supervisor.
        writeVoid(user.userId)
    }
    /**
     * Both run onSupervisorPinConfirm and drop its Job.
     */
    fun confirmSupervisorPin() { onSupervisorPinConfirm() }
    fun processVoidConfirmWithPin() { onSupervisorPinConfirm() }
    /**
     * Closing clears the typed PIN and the error, so the dialog reopens empty.
     */
    fun closeSupervisorPin() { state = state.copy(showSupervisorPinDialog = false, supervisorPinInput = "", supervisorPinError = null) }
    fun processCloseAction() = closeSupervisorPin()

    // ── Authorization ───────────────────────────────────────────────
    private suspend fun editingUsers(): List<UserEntity> {
        // Levels whose access rights include "Editing", then the non-deleted users at those
        // levels.
        val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
        return userRepository.getAllUsers().filter { it.level in levels && it.isDeleted == 0 }
    }

    /** Runs [action] at once for a user with the "Editing" right, else after another such user authorises it. */
    fun requireEditing(action: () -> Unit) {
        // A current user with the right runs the action at once, synchronously.
        if (sessionManager.getCurrentHakAkses()?.hasPermission("Editing") == true) return action()
        // Otherwise the action is parked and the authorisation dialog opens once the candidate
        // users are loaded.
        pendingAuthAction = action
        launch { state = state.copy(authState = snr.keikopos.feature.shared.AuthState(isOpen = true, authUsers = editingUsers())) }
    }
    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user, authError = null)) }
    fun onAuthPasswordChange(v: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = v, authError = null)) }
    /**
     * A missing user or a wrong password keeps the dialog open with an error.
     */
    fun confirmAuth() = launch {
        val a = state.authState
        if (a.selectedAuthUser == null || !userRepository.checkPassword(a.selectedAuthUser.id, a.authPasswordInput)) {
            state = state.copy(authState = a.copy(authError = "Password salah"))
            return@launch
        }
        // The action is read before closeAuth, because closeAuth sets pendingAuthAction to null.
        val action = pendingAuthAction
        closeAuth()
        action?.invoke()
    }
    /**
     * Resets the dialog to a fresh AuthState and drops any parked action, so cancelling discards
     * it.
     */
    fun closeAuth() { state = state.copy(authState = snr.keikopos.feature.shared.AuthState()); pendingAuthAction = null }

    // ── PPOB (Mopul) ────────────────────────────────────────────────
    fun onServiceSelect(service: String) { state = state.copy(selectedService = service, isPostpaidCategory = service == "Pascabayar", mopulResponseText = "") }
    /**
     * Only the digits of this input are used for postpaid customer numbers; prepaid numbers go
     * through normalizeNoHp.
     */
    fun onNoHpChange(no: String) { state = state.copy(noHpInput = no) }
    fun onMopulRefIdChange(refId: String) { state = state.copy(mopulRefId = refId) }

    /** PPOB messages show in the PPOB panel as well, as its sheet covers the snackbar. */
    private fun ppobMessage(message: String, level: ToastLevel) { state = state.copy(mopulResponseText = message); notify(message, level) }

    /** A provider call: its refusal (or an unreachable provider) becomes a warning with the provider's message. */
    private fun ppob(block: suspend () -> Unit) = launch {
        // Only IllegalStateException becomes a PPOB warning; other exceptions reach the launch
        // helper's error toast, and isMopulProcessing is cleared in every case.
        state = state.copy(isMopulProcessing = true, mopulResponseText = "")
        try { block() } catch (e: IllegalStateException) { ppobMessage(e.message ?: "", ToastLevel.Warning) }
        finally { state = state.copy(isMopulProcessing = false) }
    }

    /** The number as digits, a leading 62 read as 0. */
    internal fun normalizeNoHp(no: String): String = no.filter(Char::isDigit).let { if (it.startsWith("62")) "0" + it.drop(2) else it }

    /** The operator of a phone number, from its 4-digit prefix; null when no operator has it. */
    internal fun detectOperator(no: String): String? {
        // "+62 812 3456 7890" normalizes to "081234567890", its prefix "0812" is in the telkomsel
        // list, and the result is "TELKOMSEL".
        val prefix = normalizeNoHp(no).take(4)
        return listOf("TELKOMSEL" to telkomsel, "INDOSAT" to indosat, "XL" to xl, "AXIS" to axis, "SMARTFREN" to smartfren, "THREE" to three)
            .firstOrNull { prefix in it.second }?.first
    }

    fun checkMopulSaldo() = ppob {
        // The balance flag is cleared even when the request fails.
        state = state.copy(isCheckingSaldo = true)
        try { val balance = mopulPrepaidRepository.getBalance(); state = state.copy(iakBalance = balance) } finally { state = state.copy(isCheckingSaldo = false) }
    }

    /**
     * Returns the normalized number when it has at least MIN_NO_HP digits; otherwise it warns,
     * focuses the number field and returns null.
     */
    private fun checkNoHp(): String? = normalizeNoHp(state.noHpInput).takeIf { it.length >= MIN_NO_HP }
        ?: null.also { ppobMessage("Nomor HP minimal $MIN_NO_HP digit", ToastLevel.Warning); updateFocusTarget(PenjualanState.FocusTarget.NoHp) }

    /** Prepaid: the number's operator (by prefix) and that operator's products. */
    fun openPrepaidList() {
        // Stops here when the number is too short.
        val no = checkNoHp() ?: return
        val op = detectOperator(no) ?: return ppobMessage("Operator nomor $no tidak dikenali", ToastLevel.Warning)
        // The list opens empty in its loading state, before the provider answers.
        state = state.copy(selectedServiceCode = op, prepaidList = emptyList(), isPrepaidListVisible = true, isFetchingPrepaidList = true)
        // The list is filled only on success, and the fetching flag is cleared either way.
        ppob { try { val list = mopulPrepaidRepository.getPriceList(op); state = state.copy(prepaidList = list) } finally { state = state.copy(isFetchingPrepaidList = false) } }
    }
    fun closePrepaidList() { state = state.copy(isPrepaidListVisible = false) }
    fun openFindMopul() { state = state.copy(isFindMopulVisible = true) }
    fun closeFindMopul() { state = state.copy(isFindMopulVisible = false) }
    /**
     * The search sheet closes before the purchase starts.
     */
    fun onMopulSelectedFromModal(item: MopulPrepaidModel) { closeFindMopul(); selectPrepaidItem(item) }

    /** A PPOB sale line: one transaction at the provider's price, untaxed. */
    private fun addPpobLine(kode: String, nama: String, harga: Double) {
        // Tax-free (bkp 0) with hpp equal to the price; the unit is "TRX" and the conversion 1.
        val line = JualDetailModel(kodeBarang = kode, namaBarang = nama, satuan = "TRX", konversi = 1.0, qty = 1.0, harga = harga, hargaAsli = harga,
            subDiscount = 0.0, subTotal = harga, lokasi = state.selectedLokasi, bkp = 0, hpp = harga)
        // The old cart size is the new line's index, so the new line is selected.
        state = state.copy(cartItems = state.cartItems + line, selectedCartIndex = state.cartItems.size)
    }

    /** Buys the product for the typed number; once the provider takes it, it is a sale line and its status is polled. */
    fun selectPrepaidItem(item: MopulPrepaidModel) {
        // The item is stored and the list closed before the number check, so a bad number leaves
        // the item selected.
        state = state.copy(selectedPrepaidItem = item, isPrepaidListVisible = false)
        val no = checkNoHp() ?: return
        ppob {
            // The reference id is "PPOB" plus the current epoch milliseconds.
            val t = mopulPrepaidRepository.topUp("PPOB${System.currentTimeMillis()}", no, item.kode)
            // The line is added only after the provider accepts the request, even when its status
            // is still pending.
            addPpobLine(item.kode, "${item.nama} $no", item.harga)
            showPrepaidTrx(t)
            pollMopulStatus(t.refId)
        }
    }

    /**
     * Copies the provider's result into the PPOB panel fields and the balance.
     */
    private fun showPrepaidTrx(t: MopulTrxModel) {
        state = state.copy(mopulRefId = t.refId, tujuan = t.tujuan, kodePulsaInput = t.kode, status = t.status, sn = t.sn, tglTrx = t.tanggal, iakBalance = t.saldo, mopulResponseText = t.message)
    }

    /** Asks the provider for the transaction's status every [MOPUL_POLL_MS] until it is final. */
    private fun pollMopulStatus(refId: String) {
        // An earlier poll for the same ref id is cancelled so only one runs.
        mopulStatusJobs.remove(refId)?.cancel()
        mopulStatusJobs[refId] = scope.launch(Dispatchers.Main) {
            try {
                // The loop waits before each check and repeats while the status is "PENDING".
                do {
                    delay(MOPUL_POLL_MS)
                    val t = mopulPrepaidRepository.checkStatus(refId)
                    showPrepaidTrx(t)
                } while (t.status == "PENDING")
                // Only "SUKSES" counts as success; any other final status gives a warning, with
                // the serial number when there is one.
                ppobMessage("PPOB ${state.tujuan}: ${state.status}" + if (state.sn.isNotBlank()) ", SN ${state.sn}" else "", if (state.status == "SUKSES") ToastLevel.Success else ToastLevel.Warning)
            } catch (e: IllegalStateException) { ppobMessage(e.message ?: "", ToastLevel.Warning) }
            finally { mopulStatusJobs.remove(refId) }
        }
    }

    /** The status of the prepaid transaction whose ref id is in the PPOB panel (the last one bought). */
    fun openMopulStatusCheck() {
        // The ref id is trimmed, and an empty one warns instead of calling the provider.
        val refId = state.mopulRefId.trim()
        if (refId.isEmpty()) return ppobMessage("Isi Ref ID transaksi PPOB", ToastLevel.Warning)
        ppob {
            val t = mopulPrepaidRepository.checkStatus(refId)
            showPrepaidTrx(t)
            ppobMessage("Status $refId: ${t.status}" + if (t.sn.isNotBlank()) ", SN ${t.sn}" else "", ToastLevel.Info)
        }
    }

    /** Postpaid: the provider's billers. */
    fun openPostpaidList() {
        // The sheet opens in its loading state, before the billers arrive.
        state = state.copy(isPostpaidListVisible = true, isFetchingPostpaidList = true)
        ppob { try { val list = mopulPostpaidRepository.getBillers(); state = state.copy(postpaidList = list) } finally { state = state.copy(isFetchingPostpaidList = false) } }
    }
    /**
     * Closes the biller list without changing the selection.
     */
    fun closePostpaidList() { state = state.copy(isPostpaidListVisible = false) }
    fun onPostpaidSelected(item: MopulPostpaidModel) {
        // The chosen biller is kept with the typed digits as its customer number, and the detail
        // sheet opens.
        state = state.copy(selectedPostpaidItem = item.copy(noPelanggan = state.noHpInput.filter(Char::isDigit)), isPostpaidListVisible = false, isPostpaidDetailVisible = true)
    }

    /** Inquiry: the bill of the typed customer number at the chosen biller. */
    fun checkPostpaidStatus() {
        // Nothing happens until a biller has been chosen.
        val biller = state.selectedPostpaidItem ?: return
        val no = state.noHpInput.filter(Char::isDigit)
        if (no.isEmpty()) return ppobMessage("Isi nomor pelanggan", ToastLevel.Warning)
        // The inquiry result replaces the selected item, which gives it the trId payment needs.
        ppob { val bill = mopulPostpaidRepository.inquiry(biller.kode, no); state = state.copy(selectedPostpaidItem = bill) }
    }

    /** Pays the inquired bill; once paid it is a sale line (bill plus admin). */
    fun payPostpaid() {
        val bill = state.selectedPostpaidItem
        // A blank trId means the bill has not been inquired yet.
        if (bill == null || bill.trId.isBlank()) return ppobMessage("Cek tagihan dulu sebelum membayar", ToastLevel.Warning)
        // A bill with status "SUKSES" is already paid and is not paid again.
        if (bill.status == "SUKSES") return ppobMessage("Tagihan ini sudah dibayar", ToastLevel.Warning)
        ppob {
            val p = mopulPostpaidRepository.pay(bill.trId)
            // The sale line is the bill plus the admin fee: 150000 + 2500 gives 152500.
            addPpobLine(p.kode, "${p.nama} ${p.noPelanggan} ${p.namaPelanggan} ${p.periode}", p.nominal + p.admin)
            state = state.copy(selectedPostpaidItem = p, iakBalance = p.saldo, sn = p.sn, status = p.status)
            ppobMessage("Tagihan ${p.noPelanggan} lunas, SN ${p.sn}", ToastLevel.Success)
        }
    }
    /**
     * Closes the detail sheet and keeps the inquired bill.
     */
    fun closePostpaidDetail() { state = state.copy(isPostpaidDetailVisible = false) }

    /**
     * Limits and timings used by the void, phone number and polling code above.
     */
    companion object {
        /** A void above this total needs a supervisor PIN. */
        const val VOID_PIN_LIMIT = 200_000.0
        /**
         * The fewest digits a normalized phone number may have.
         */
        const val MIN_NO_HP = 10
        /**
         * The wait before each prepaid status check.
         */
        const val MOPUL_POLL_MS = 1_000L
    }
}

// Top-level `x(viewModel, …)` forms of the view model's members.
fun closeSupervisorPin(vm: PenjualanViewModel) = vm.closeSupervisorPin()
/**
 * Each top-level form only forwards to the view model member of the same name.
 */
fun closeVoidReason(vm: PenjualanViewModel) = vm.closeVoidReason()
fun onSupervisorPinChange(vm: PenjualanViewModel, pin: String) = vm.onSupervisorPinChange(pin)
fun onVoidReasonChange(vm: PenjualanViewModel, reason: String) = vm.onVoidReasonChange(reason)
fun confirmVoid(vm: PenjualanViewModel) = vm.confirmVoidTransaction()
fun toggleHistory(vm: PenjualanViewModel) = vm.toggleHistory()
/**
 * The flag is passed on as confirmCancel's shouldClose.
 */
fun confirmCancel(vm: PenjualanViewModel, show: Boolean) = vm.confirmCancel(show)
fun resetTransaction(vm: PenjualanViewModel) = vm.resetTransaction()
fun notify(vm: PenjualanViewModel, message: String, level: snr.keikopos.global.ToastLevel) = vm.notify(message, level)
