/*
 * Prepares the sales screen's edit-item dialog for one sale line. It loads the product at the
 * selected location and its unit prices, converts the stored quantity and price into the line's
 * unit, and publishes everything in one state copy. A failure before that copy is shown as a
 * danger toast instead.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel

suspend fun openEditItemBody(vm: PenjualanViewModel, item: JualDetailModel, index: Int) {

    try {
        val barang = vm.barangRepository.getVBarangByKodeAndLokasi(item.kodeBarang ?: "", vm.state.selectedLokasi)
        val multiPrices = vm.barangRepository.getMultiPriceByBarang(item.kodeBarang ?: "").toMutableList()

        // Make sure the item's base unit is selectable as a price option
        if (barang != null) {
            val baseUnit = barang.satuan ?: ""
            if (baseUnit.isNotBlank()) {
                if (multiPrices.none { it.satuan == baseUnit }) {
                    // A synthetic entry with conversion 1.0 and the product's own price goes
                    // first, so the base unit is offered even when no multi-price row has it.
                    multiPrices.add(0, BarangMultiPriceModel("BASE-${item.kodeBarang}", baseUnit, item.kodeBarang ?: "", 1.0, barang.harga, barang.harga, ""))
                }
            }
        }

        // A null conversion counts as 1.0. For example, qty 24 with konversi 12 and harga 1000
        // shows as quantity 2 at 12000.
        val convM = item.konversi ?: 1.0
        val editQty = formatInputNumber((item.qty ?: 0.0) / convM)
        val editHarga = formatInputNumber((item.harga ?: 0.0) * convM)
        val editDisc = formatInputNumber(item.subDiscount ?: 0.0)

        vm.state = vm.state.copy(
            isEditItemVisible = true,
            editItemIndex = index,
            editQtyInput = editQty,
            editHargaInput = editHarga,
            editDiscountInput = editDisc,
            editSatuanInput = item.satuan ?: "",
            editLokasiInput = item.lokasi ?: "",
            editVarianId = item.varianId,
            availableSatuan = multiPrices,
            // Variants are optional; a failed lookup leaves the list empty
            editVarianList = try {
                DatabaseHelper.getDatabase().barangVarianDao().selectByBarang(item.kodeBarang ?: "")
            } catch (e: Exception) {
                emptyList()
            }
        )
    } catch (e: Exception) {
        notify(vm, "Error: ${e.message}", ToastLevel.Danger)
    }

}
