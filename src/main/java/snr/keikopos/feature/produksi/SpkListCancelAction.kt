/*
 * Function object for a list row's cancel action: invoking it stores that row's order as the
 * cancel target, then sets the cancel dialog flag to true.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

class SpkListCancelAction(
    private val item: ProductionOrderEntity,
    private val cancelItemState: MutableState<ProductionOrderEntity?>,
    private val showCancelDialogState: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        setCancelItem(cancelItemState, item)
        setShowCancelDialog(showCancelDialogState, true)
    }
}
