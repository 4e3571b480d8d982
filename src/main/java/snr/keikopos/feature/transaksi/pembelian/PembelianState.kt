/*
 * Holds every value the purchase screen shows as one immutable snapshot, which the view model
 * replaces with copy on each change. The form, cart, payment, supplier panel, pickers, toast and
 * history each keep their fields here. konversi is the number of base units in the chosen unit
 * satuan2, and is 1.0 for the base unit.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.BarangInput

data class PembelianState(
    val showList: Boolean = false,
    val isLoading: Boolean = false,
    val isProcessing: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val listSupplier: List<SupplierModel> = emptyList(),
    val supplierKode: String = "",
    val showAddSupplier: Boolean = false,
    val listLokasi: List<LokasiModel> = emptyList(),
    val lokasi: String = "TK",
    val kodeInput: String = "",
    val input: BarangInput? = null,
    val satuan2: String = "",
    val konversi: Double = 1.0,
    val qtyInput: String = "1",
    val hargaInput: String = "",
    val selectedVarian: BarangVarianEntity? = null,
    val showVarianPicker: Boolean = false,
    val showFindBarang: Boolean = false,
    val cartItems: List<BeliDetailModel> = emptyList(),
    val bayarInput: String = "",
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val history: List<BeliHeadModel> = emptyList(),
    val expandedNoTrx: String? = null,
    val expandedDetails: List<BeliDetailModel> = emptyList()
) {
    /**
     * Computed on each read from the cart, so it can never disagree with the lines; an empty cart
     * gives 0.0.
     */
    val grandTotal: Double get() = cartItems.sumOf { it.subTotal }
}
