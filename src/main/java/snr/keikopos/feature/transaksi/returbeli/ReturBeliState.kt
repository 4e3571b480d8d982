/*
 * Holds, as one immutable value, everything the purchase-return screen draws: the header and cart
 * of the return being entered, the item-entry inputs, dialog flags and pending toast or focus
 * requests, and the history filter, page and expanded details. All fields are vals, so every
 * change to the screen replaces the whole value with a new instance.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.ReturPage
import snr.keikopos.models.SupplierModel

data class ReturBeliState(
    val showList: Boolean = false,
    val isProcessing: Boolean = false,
    val isLoadingHistory: Boolean = false,
    val isLoading: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val ppnRate: Double = 0.0,
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "TK",
    val returHead: ReturBeliHeadModel = ReturBeliHeadModel(),
    val cartItems: List<ReturBeliModel> = emptyList(),
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String = "",
    val focusTarget: FocusTarget? = null,
    val showVarianPicker: Boolean = false,
    val listVarian: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showFindBarang: Boolean = false,
    val isSupplierInfoExpanded: Boolean = false,
    val isCardPayment: Boolean = false,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historyPage: ReturPage<ReturBeliHeadModel>? = null,
    /** Total of the history page's returns that are not deleted. */
    val totalBayar: Double = 0.0,
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),
    val authState: AuthState = AuthState()
) {
    // Recomputed on every read by summing the line subtotals, with null counted as 0. For example,
    // subtotals 5,000, null and 2,500 give 7,500, and an empty cart gives 0.
    val grandTotal: Double get() = cartItems.sumOf { it.subtotal ?: 0.0 }

    // The screen maps Barcode, Satuan and Qty to its focus requesters. None requests nothing, the
    // same as null.
    enum class FocusTarget { None, Barcode, Satuan, Qty }
}
