/*
 * Click handler that marks one production order as the one to complete and then raises the flag
 * that opens the completion dialog.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.entities.ProductionOrderEntity

class CompleteItemClick(
    private val item: ProductionOrderEntity,
    private val completeItem: androidx.compose.runtime.MutableState<ProductionOrderEntity?>,
    private val showCompleteDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        completeItem.value = item
        showCompleteDialog.value = true
    }
}
