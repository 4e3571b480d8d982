/*
 * Renders one production order as a full-width card in a lazy list, forwarding the order and every
 * shared dialog and selection state holder to SpkItemContent, which draws the row's content.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionMaterialEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.CommonSurfaceCard

/**
 * One instance holds a single set of MutableState holders and hands the same ones to every row, so
 * all rows share one set of dialog flags and selected-order state.
 */
class SPKListItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val startItem: MutableState<ProductionOrderEntity?>,
    private val showStartDialog: MutableState<Boolean>,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>,
    private val materialItems: MutableState<List<ProductionMaterialEntity>>,
    private val editMaterialItem: MutableState<ProductionOrderEntity?>,
    private val showMaterialDialog: MutableState<Boolean>,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showOverheadDialog: MutableState<Boolean>,
    private val completeItem: MutableState<ProductionOrderEntity?>,
    private val showCompleteDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be in range for items, and that element must be a non-null
        // ProductionOrderEntity, or the cast throws.
        val item = items[index] as ProductionOrderEntity
        // Padding of 4dp above and below each card leaves 8dp between adjacent cards.
        CommonSurfaceCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            SpkItemContent(item, scope, overheadDao, startItem, showStartDialog, cancelItem, showCancelDialog, materialItems, editMaterialItem, showMaterialDialog, overheadItems, editOverheadItem, showOverheadDialog, completeItem, showCompleteDialog)
        }
    }
}
