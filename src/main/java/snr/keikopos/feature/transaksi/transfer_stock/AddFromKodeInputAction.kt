/*
 * Turns a typed or scanned code into the pending transfer line in the view model's state. A
 * variant barcode is first mapped to its item code. The item is then looked up at the state's
 * source location, its price units are gathered and its variants are loaded. One state copy then
 * fills the form and picks the next focus target, while a missing item or any exception ends in a
 * toast.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel

internal class AddFromKodeInputAction(
    private val kode: String,
    private val viewModel: TransferStockViewModel
) {
    suspend operator fun invoke() {
        try {
            var finalKode = kode
            // A failed barcode lookup counts as no match, so the input is used as an item code.
            val varianByBarcode = try {
                DatabaseHelper.database.barangVarianDao().selectByBarcode(kode)
            } catch (e: Exception) {
                null
            }
            if (varianByBarcode != null) {
                // A variant without kodeBarang keeps the typed code.
                finalKode = varianByBarcode.kodeBarang ?: kode
            }

            val barang = viewModel.barangRepository.getVBarangByKodeAndLokasi(finalKode, viewModel.state.lokasiAsal)
            // The state is left unchanged when the item is absent at this location.
            if (barang == null) {
                viewModel.notify("Barang tidak ditemukan", ToastLevel.Warning)
                return
            }

            // Uses the code resolved from a variant barcode, so such a scan gets the item's units too.
            val barangDetail = viewModel.barangRepository.getBarangByKode(finalKode)
            val multiPrices = if (barangDetail != null) {
                val base = barangDetail.multiPrices ?: emptyList()
                val baseUnit = barangDetail.satuan ?: ""
                val finalPrices = base.toMutableList()
                // Make sure the item's base unit is always selectable as a price entry
                if (baseUnit.isNotBlank() && finalPrices.none { it.satuan == baseUnit }) {
                    // Example: with units BOX and base unit PCS the list becomes PCS, BOX, so
                    // focus goes to Satuan; if PCS is already listed nothing is added.
                    finalPrices.add(0, BarangMultiPriceModel("BASE-$finalKode", baseUnit, finalKode, 1.0, barangDetail.harga, barangDetail.harga, ""))
                }
                finalPrices
            } else {
                emptyList()
            }

            // Lookup errors give an empty list, which skips variant selection.
            val varianList = try {
                DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode)
            } catch (e: Exception) {
                emptyList()
            }

            // Variant choice comes before unit choice; the quantity field gets focus only when
            // neither is pending (a variant barcode already chose the variant).
            val focusTarget = when {
                varianList.isNotEmpty() && varianByBarcode == null -> FocusTarget.Kode
                multiPrices.size > 1 -> FocusTarget.Satuan
                else -> FocusTarget.Qty
            }

            // The variant label joins nilai1 and nilai2 with " / ", or is empty without a barcode
            // variant.
            viewModel.state = viewModel.state.copy(
                kodeBarang = barang.kode,
                qtyInput = "1",
                selectedBarang = barang,
                selectedBarangDetail = barangDetail,
                multiPrices = multiPrices,
                selectedSatuan = barang.satuan ?: "",
                hargaInput = 1.0,
                focusTarget = focusTarget,
                needVarianSelection = varianList.isNotEmpty() && varianByBarcode == null,
                availableVarian = if (varianList.isNotEmpty()) varianList else emptyList(),
                selectedVarianIds = varianByBarcode?.id,
                varianLabel = "${varianByBarcode?.nilai1 ?: ""}${if (varianByBarcode?.nilai2 != null) " / ${varianByBarcode.nilai2}" else ""}"
            )
        } catch (e: Exception) {
            // Every state change happens in the single copy above, so an exception thrown earlier
            // leaves the previous form intact.
            viewModel.notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}
