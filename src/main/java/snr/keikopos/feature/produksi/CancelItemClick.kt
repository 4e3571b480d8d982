/*
 * Click handler that marks one production order as the one to cancel and then raises the flag that
 * opens the cancel dialog.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.entities.ProductionOrderEntity

class CancelItemClick(
    private val item: ProductionOrderEntity,
    private val cancelItem: androidx.compose.runtime.MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        cancelItem.value = item
        showCancelDialog.value = true
    }
}
