/*
 * Holds the whole UI state of the sales-return screen as one immutable value: the return header
 * and cart lines, the item-entry inputs (code, quantity, price, unit conversion, variant), picker
 * and dialog flags, customer and location lists, the history query with its paged result and
 * expanded rows, and the pending toast. Callers replace it with copy(). The totals are computed
 * from cartItems on every read rather than stored, so they always match the lines.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.ReturPage
import snr.keikopos.models.v_BarangModel

data class ReturJualState(
    val showList: Boolean = false,
    val isProcessing: Boolean = false,
    val isLoading: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val ppnRate: Double = 0.0,
    val listCustomer: List<CustomerModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "TK",
    val returHead: ReturJualHeadModel = ReturJualHeadModel(),
    val cartItems: List<ReturJualModel> = emptyList(),
    val inputKodeBrg: String = "",
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val selectedBarang: v_BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String = "",
    val focusTarget: FocusTarget? = null,
    val showVarianPicker: Boolean = false,
    val varianList: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showFindBarang: Boolean = false,
    val isCustomerInfoExpanded: Boolean = false,
    val cardPaymentEnabled: Boolean = false,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historyResult: ReturPage<ReturJualHeadModel>? = null,
    val historyTotal: Double = 0.0,
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),
    val authState: AuthState = AuthState()
) {
    // A line with a null subTotal counts as zero. For example, subtotals 10000, null and 2500 give
    // 12500. The sum is recomputed on every access, so it follows any copy that changes cartItems.
    val grandTotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }

    /** What is paid back: the returned goods' total (no PPN is added on a return). */
    val totalBayar: Double get() = grandTotal

    // Names the entry control that should take focus next. The focusTarget field can also be null,
    // which is its default.
    enum class FocusTarget { None, Barcode, Satuan, Qty }
}
