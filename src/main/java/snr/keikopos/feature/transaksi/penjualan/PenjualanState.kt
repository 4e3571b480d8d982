package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

data class PenjualanState(
    // ── Input Barang ───────────────────────────────────────────────
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "",
    
    // ── Toggle Panels ───────────────────────────────────────────────
    val isFindBarangVisible: Boolean = false,
    val isFindCustomerVisible: Boolean = false,
    val isAddCustomerVisible: Boolean = false,
    val isFindMopulVisible: Boolean = false,
    val isEditItemVisible: Boolean = false,
    val isPrepaidListVisible: Boolean = false,
    val prepaidList: List<snr.keikopos.models.MopulPrepaidModel> = emptyList(),
    val isFetchingPrepaidList: Boolean = false,
    val isPostpaidListVisible: Boolean = false,
    val postpaidList: List<snr.keikopos.models.MopulPostpaidModel> = emptyList(),
    val isFetchingPostpaidList: Boolean = false,
    val selectedPostpaidItem: snr.keikopos.models.MopulPostpaidModel? = null,
    val selectedPrepaidItem: snr.keikopos.models.MopulPrepaidModel? = null,
    val isPostpaidDetailVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "1",
    val editHargaInput: String = "",
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianId: String? = null,

    // ── Transaction Status ──────────────────────────────────────────
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: snr.keikopos.global.ToastLevel = snr.keikopos.global.ToastLevel.Info,

    // ── Cart & Session ──────────────────────────────────────────────
    val cartItems: List<JualDetailModel> = emptyList(),
    val isPendingVisible: Boolean = false,
    val isLoading: Boolean = false,
    val pendingList: List<JualHeadModel> = emptyList(),
    val historyList: List<JualHeadModel> = emptyList(),
    val customerKode: String = "000",
    val customerNama: String = "UMUM",
    val customerSaldo: Double = 0.0,
    val customerModel: snr.keikopos.models.CustomerModel? = null,
    val customerTipeHarga: String? = null,
    val noTrx: String = "",
    
    // ── History & Filters ──────────────────────────────────────────
    val showHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "No. Transaksi",
    val historySearchCategories: List<String> = listOf("No. Transaksi", "Customer"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,

    // ── Settings & Data ─────────────────────────────────────────────
    val selectedLokasi: String = "",
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<snr.keikopos.models.BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val isCardPayment: Boolean = false,
    val cashInput: String = "0",
    val cardInput: String = "0", // Input Nominal Kartu
    val pointPayInput: String = "0", // Point Pay
    val discAkhirInput: String = "0",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(),
    val nomorKartu: String = "",
    
    // ── IAK / PPOB ──────────────────────────────────────────────────
    val iakBalance: Double = 0.0,
    val isIakProcessing: Boolean = false,
    val ppobRefId: String = "",
    val tujuan: String = "",
    val sn: String = "",
    val status: String = "",
    val tglTrx: String = "",

    // ── Confirmation Dialogs ────────────────────────────────────────
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null,

    // Modal kembalian
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,

    // Underpaid confirmation
    val showUnderpaidConfirmation: Boolean = false,
    val isPendingSaveVisible: Boolean = false,

    // ── Mopul (MobilePulsa) ─────────────────────────────────────────
    val mopulSaldo: String = "",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val mopulRefId: String = "",
    val selectedService: String = "Prabayar",
    val selectedServiceCode: String = "",
    val selectedCategory: String = "Prabayar",
    val availableServices: List<Pair<String, String>> = emptyList(),
    val isPostpaidCategory: Boolean = false,
    val itemDiscInput: String = "0",
    
    // ── Barang aktif, varian & mode input ───────────────────────────
    val activeBarang: snr.keikopos.models.v_BarangModel? = null,
    val activeKonversi: Double? = null,
    val showVarianSelector: Boolean = false,
    val varianOptions: List<snr.keikopos.db.entities.BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val isScanProcessing: Boolean = false,
    val autoQty: Boolean = true,      // Auto increment qty saat scan
    val autoDisc: Boolean = true,     // Auto apply grosir disc
    val manualPrice: Boolean = false, // Manual override price mode
    val ppnRate: Double = 0.0,        // Tarif PPN (persen)
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val activeFocus: FocusTarget = FocusTarget.None,
    val isCustomerInfoExpanded: Boolean = false,
    val isPpobExpanded: Boolean = true,
    val authState: snr.keikopos.feature.shared.AuthState = snr.keikopos.feature.shared.AuthState(),
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,

    // ── Void & Edit Varian ──────────────────────────────────────────
    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "VOID",
    val voidTargetNoTrx: String = "",
    val voidPreview: snr.keikopos.models.VoidPreviewData? = null,
    val showEditVarian: Boolean = false,
    val editVarianList: List<snr.keikopos.db.entities.BarangVarianEntity> = emptyList(),
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPinError: String? = null,
    val supervisorPinVerified: Boolean = false,
    val leaveAfterVoid: Boolean = false,
    val customerIdInput: String = "",
    val isPosEnabled: Boolean = false,
    val customKategori: List<String> = emptyList(),
    val selectedPopulerIds: List<String> = emptyList(),
    val selectedCartIndex: Int = -1
) {
    val namaPos: String get() = noTrx
    val selectedCustomer: snr.keikopos.models.CustomerModel? get() = customerModel
    val paymentTab: String get() = if (isCardPayment) "Kartu" else "Tunai"
    val paymentMethod: String get() = paymentTab
    val paymentBank: String get() = selectedBank
    val noKartu: String get() = nomorKartu
    val supervisorPin: String get() = supervisorPinInput
    val showVoidConfirmationPinDialog: Boolean get() = showSupervisorPinDialog

    // 💡 LOGIC: Ringkasan Total Pembayaran
    val subtotal: Double get() = cartItems.sumOf { it.SubTotal ?: 0.0 }
    
    // grandTotal starts from subtotal and takes off the item discounts and the final discount typed
    // in discAkhirInput. A null SubTotal, SubDiscount or
    // Bkp counts as zero, and a null Bkp marks the item as not taxable, so it stays out of dpp.
    // Worked example: subtotal 100000 with discAkhirInput "5000" gives grandTotal 95000. If the
    // taxable items come to 60000 with no item discount and ppnRate is 11, then dpp is 60000,
    // ppnAmount is 6600 and totalBayar is 101600. Paying 100000 in cash and 5000 by card gives
    // kembali 3400. A negative kembali means the payment is short of totalBayar. A ppnRate of zero
    // or below always yields no tax.
    val discountTotal: Double get() = cartItems.sumOf { it.SubDiscount ?: 0.0 }
    
    // DPP = total barang kena pajak setelah diskon item
    val dpp: Double get() = cartItems.filter { (it.Bkp ?: 0) == 1 }.sumOf { (it.SubTotal ?: 0.0) - (it.SubDiscount ?: 0.0) }
    
    // PPN = DPP × ppnRate / 100
    val ppnAmount: Double get() = if (ppnRate > 0) (dpp * ppnRate) / 100.0 else 0.0
    
    // Grand total sebelum PPN, dikurangi diskon akhir manual
    val grandTotal: Double get() = subtotal - discountTotal - toDoubleLocale(discAkhirInput)
    
    // Total Bayar = Grand total + PPN
    val totalBayar: Double get() = grandTotal + ppnAmount
    
    // Kembalian = tunai + kartu + point - Total Bayar
    val kembali: Double get() = toDoubleLocale(cashInput) + toDoubleLocale(cardInput) + toDoubleLocale(pointPayInput) - totalBayar

    // 🎯 FOCUS TARGETS
    enum class FocusTarget {
        /**
         * Names the input that should take focus next (focusRequesterTarget) or that holds it now
         * (activeFocus). None is the default for both and means no focus target is set.
         */
        None, Kode, Qty, Harga, Satuan, Disc, Cash, Card, Customer, DiscAkhir, NoHp, Bank, NoKartu, History, Simpan, Cetak, Pending
    }
}
